/*
 * Renders chat rows from the session's message list held by PineventApplication: the same list
 * backs the ArrayAdapter and is read again by position in riempiView. getView inflates
 * message_list_item once per row and caches its views in a ViewHolder, then riempiView fills it
 * with text or an image, a relative-date header, the hour, and a left or right balloon depending
 * on who sent it. Tapping an image opens PhotoPage with its URL, using a shared-element transition
 * from Lollipop on.
 */
package com.elnemex.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.PinEventMessage;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PhotoPage;
import com.elnemex.utility.Utils;

public class MessageListViewAdapter extends ArrayAdapter<PinEventMessage> {

    /**
     * Balloon drawables for the user's own messages and for others'; static, so every instance of
     * the adapter uses the same pair.
     */
    public static int cloudMine = R.drawable.balloon_green;
    public static int cloudOther = R.drawable.balloon_blue;
    Activity context;
    Activity activity;
    /**
     * Values of message.getType(): 1 shows an image row, anything else is treated as text.
     */
    public static final int MSG_TXT = 0;
    public static final int MSG_IMG = 1;

    public MessageListViewAdapter(Activity context, int res) {
        // Backed directly by the session list, so changes to it show after notifyDataSetChanged
        // without copying.
        super(context, res, PineventApplication.getInstance().getSession().listaMessaggi);
        this.activity = context;
        this.context = context;
    }



    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView date;
        TextView hour;

        TextView row1;

        RelativeLayout layout_msg_img;
        ImageView msg_img;


        Activity activity;
        Context context;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /**
         * convertView is non-null when the ListView recycles a row layout.
         * In that case only its contents are updated instead of inflating a new row layout.
         */
        ViewHolder holder;
        View rowView;
        if (convertView == null) {
            holder = new ViewHolder();

            PLog.d(context, "rowView=null");
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.message_list_item, null);

            holder.row1 = (TextView) rowView.findViewById(R.id.msg_row1);
            holder.date = (TextView) rowView.findViewById(R.id.msg_date);
            holder.hour = (TextView) rowView.findViewById(R.id.msg_hour);
            holder.msg_img = (ImageView) rowView.findViewById(R.id.msg_img);
            holder.layout_msg_img = (RelativeLayout) rowView.findViewById(R.id.layout_msg_img);
            // Stored as the tag so a recycled convertView can give back its holder.
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        riempiView(holder, position);
        return rowView;
    }

    /**
     * Binds the message at position to the holder. Visibility, gravity, background and alignment
     * are set in both branches because the row may be recycled from a message of the other kind or
     * sender.
     */
    public void riempiView(ViewHolder holder, int position){
        PinEventMessage message = PineventApplication.getInstance().getSession().listaMessaggi.get(position);
        PLog.d("bind message");
        String relativeTime_prec = null;
        if (message != null) {

            // The first message has no predecessor, so it always gets a date header.
            if (position > 0) {
                PinEventMessage message_prec = PineventApplication.getInstance().getSession().listaMessaggi.get(position - 1);
                // Timestamps are seconds, scaled to milliseconds with a long factor; minute
                // resolution yields strings like "5 minutes ago" that can equal the next
                // message's.
                relativeTime_prec = DateUtils.getRelativeTimeSpanString(message_prec.timestamp * 1000L, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, 0).toString();
            }

            // Image messages carry the image URL in message; text rows hide the image block and
            // image rows hide the text.
            if(message.getType() == MSG_IMG) {
                if(message.message != null)
                    Utils.setSmallRemoteImagePic(holder.msg_img, message.message, R.drawable.placeholder_img, context);
                setTransition(holder);
                holder.row1.setVisibility(View.GONE);
                holder.layout_msg_img.setVisibility(View.VISIBLE);
                setClick(message.message, holder);
            }
            else{
                holder.row1.setText(message.message);
                holder.layout_msg_img.setVisibility(View.GONE);
                holder.row1.setVisibility(View.VISIBLE);
            }
            if (message != null ){
                String relativeTime = DateUtils.getRelativeTimeSpanString(message.timestamp * 1000L, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, 0).toString();
                // The relative date is shown only when it differs from the previous message's
                if (relativeTime_prec == null || !relativeTime_prec.equals(relativeTime)) {

                    // E.g. two consecutive messages both "5 minutes ago": the first shows "5
                    // MINUTES AGO", the second an empty date.
                    holder.date.setText(relativeTime.toUpperCase());

                } else {
                    holder.date.setText("");
                }

                // A timestamp of 0 gets "..." instead of an hour; other values are formatted as
                // 24-hour HH:mm.
                if (message.timestamp != 0) {
                    holder.hour.setText(Utils.getDate(message.timestamp * 1000L, "HH:mm"));
                } else {
                    holder.hour.setText("...");
                }

                PLog.d("timestamp:   " + message.timestamp);
                PLog.d("getRelativeTimeSpanString: " + DateUtils.getRelativeTimeSpanString(message.timestamp * 1000L));
            }

            // These params are edited in place, and the alignment rules set below follow the
            // sender.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.hour.getLayoutParams();
            RelativeLayout.LayoutParams layoutParamsRow = (RelativeLayout.LayoutParams) holder.row1.getLayoutParams();
            RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams) holder.layout_msg_img.getLayoutParams();

            // Own messages go right and others' left; special messages use the grey balloon
            // instead of the colored one.
            if (message.isMine) {
                holder.row1.setGravity(Gravity.RIGHT);
                // The non-special branch takes a new drawable from the constant state, so each
                // view gets its own instance rather than sharing one with other rows.
                if (message.special)
                    holder.row1.setBackgroundResource(R.drawable.balloon_grey_right);
                else
                    holder.row1.setBackgroundDrawable(context.getResources().getDrawable(cloudMine).getConstantState().newDrawable());

                // Padding is set after the background because setting a background applies the
                // drawable's own padding; here the wider 12dp side is on the right.
                holder.row1.setPadding(Utils.dpToPx(context, 6), Utils.dpToPx(context, 5), Utils.dpToPx(context, 12), Utils.dpToPx(context, 5));

                holder.layout_msg_img.setGravity(Gravity.RIGHT);
                if (message.special)
                    holder.msg_img.setBackgroundResource(R.drawable.balloon_grey_right);
                else
                    holder.msg_img.setBackgroundDrawable(context.getResources().getDrawable(cloudMine).getConstantState().newDrawable());

                holder.msg_img.setPadding(Utils.dpToPx(context, 6), Utils.dpToPx(context, 5), Utils.dpToPx(context, 12), Utils.dpToPx(context, 5));



                // Each side rule is paired with clearing the opposite one (0 removes it),
                // otherwise a recycled row could keep both rules from its previous message.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParamsRow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParamsRow.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                holder.hour.setGravity(Gravity.RIGHT);

            } else {

                holder.row1.setGravity(Gravity.LEFT);
                if (message.special)
                    holder.row1.setBackgroundResource(R.drawable.balloon_grey_left);
                else
                    holder.row1.setBackgroundDrawable(context.getResources().getDrawable(cloudOther).getConstantState().newDrawable());

                holder.row1.setPadding(Utils.dpToPx(context, 12), Utils.dpToPx(context, 5), Utils.dpToPx(context, 6), Utils.dpToPx(context, 5));

                holder.layout_msg_img.setGravity(Gravity.LEFT);
                if (message.special)
                    holder.msg_img.setBackgroundResource(R.drawable.balloon_grey_left);
                else
                    holder.msg_img.setBackgroundDrawable(context.getResources().getDrawable(cloudOther).getConstantState().newDrawable());

                holder.msg_img.setPadding(Utils.dpToPx(context, 12), Utils.dpToPx(context, 5), Utils.dpToPx(context, 6), Utils.dpToPx(context, 5));



                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParamsRow.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParamsRow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                holder.hour.setGravity(Gravity.LEFT);
            }

            // Reapplies the hour's params; row1 and the image block were changed through the
            // objects returned by getLayoutParams.
            holder.hour.setLayoutParams(layoutParams);
        }

    }

    /**
     * Opens PhotoPage with the image URL; from Lollipop on, the image is passed as the shared
     * element so it animates into the new screen.
     */
    private void setClick(final String message, final ViewHolder viewHolder) {
        viewHolder.msg_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PhotoPage.class);
                intent.putExtra("url", message);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    viewHolder.msg_img.setTransitionName("transizione_icona");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewHolder.msg_img, viewHolder.msg_img.getTransitionName());
                    context.startActivity(intent, options.toBundle());
                }
                else
                    context.startActivity(intent);
            }
        });
    }

    /**
     * Gives the image its transition name at bind time on Lollipop and later; older versions lack
     * setTransitionName, hence the guard.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTransition(ViewHolder holder) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            holder.msg_img.setTransitionName("transizione_icona");
        }
    }
}
