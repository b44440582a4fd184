/*
 * Binds a list of PinEventUser participants to rows of the partecipant_list_item layout and opens
 * a participant profile when a row is tapped. getView inflates a row only when no recycled view is
 * supplied, caches the row's child views in a ViewHolder kept as the row's tag, then hands the
 * holder to riempiView to fill it. riempiView loads the photo through the shared ImageLoader,
 * picks one social or check-in badge, and attaches a click listener that sends the user as JSON,
 * plus optional event data, to ProfiloPartecipante. The rowView field is shared between the two
 * methods, so riempiView must run right after getView has set it.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.PLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class BigliettiDaVisitaListAdapter extends ArrayAdapter<PinEventUser> {

    Activity context;
    /**
     * Row most recently built or reused by getView; riempiView looks up the user_front layout
     * through it, so it points at the right row only during a getView call.
     */
    View rowView;
    public boolean isContact = false;
    int conta = 0;
    /**
     * Event forwarded to the profile screen; when null the event extras are left out of the
     * intent.
     */
    Event event;

    public BigliettiDaVisitaListAdapter(Activity context, int resource, ArrayList<PinEventUser> userList, Event event) {
        super(context, resource, userList);
        this.event = event;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        rowView = convertView;
        // No recycled view: inflate the row and look up its children once, storing them as the tag
        // so later reuse skips findViewById.
        if (rowView == null) {
            holder = new ViewHolder();
            PLog.d(context, "rowView=null");
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.partecipant_list_item, null);

            holder.row1 = (TextView) rowView.findViewById(R.id.user_row1);
            holder.row2 = (TextView) rowView.findViewById(R.id.user_row2);
            holder.row3 = (TextView) rowView.findViewById(R.id.user_row3);

            holder.pic = (CircleImageView) rowView.findViewById(R.id.user_pic);
            holder.userSocial = (CircleImageView) rowView.findViewById(R.id.user_social);
            holder.blurImage = (ImageView) rowView.findViewById(R.id.imagePartecipant);
            holder.layoutView = (RelativeLayout) rowView.findViewById(R.id.user_front);
            rowView.setTag(holder);
        } else {
            // Recycled row: reuse the cached holder and cancel any task still recorded on it
            // before the row is rebound to another position.
            holder = (ViewHolder) rowView.getTag();
            if (holder.task != null) holder.task.cancel(true);
        }
        riempiView(holder, position);
        // Records which position the photo view currently shows.
        holder.pic.setTag(position);
        return rowView;
    }

    public void riempiView(final ViewHolder holder, final int position) {

        final PinEventUser user = getItem(position);
        // A null item takes the else branch, which blanks the texts and shows the placeholder
        // instead.
        if (user != null) {
            // Name and surname go on two separate lines of the first text view.
            holder.row1.setText(user.name + "\n" + user.surname);
            holder.row2.setText(user.company);
            holder.row2.setVisibility(View.VISIBLE);
            holder.row3.setText(user.role);
            holder.row3.setVisibility(View.VISIBLE);
            // Placeholder first, so a recycled row does not keep the previous user's photo while
            // the new one loads.
            holder.pic.setImageResource(R.drawable.placeholder);

            if (holder.pic != null) {
                // Values of ten characters or fewer, including empty strings and null, count as no
                // photo and fall to the placeholder branch.
                if (user.pic != null && user.pic.length() > 10) {
                    // Images are scaled exactly to the view and cached on disk but not in memory;
                    // failed loads and empty URIs also show the placeholder.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .showImageOnFail(R.drawable.placeholder)
                            .showImageForEmptyUri(R.drawable.placeholder)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();
                    ImageLoader.getInstance().displayImage(user.pic, holder.pic, options);
                } else {
                    // A load still running for the row's previous user would paint over it.
                    ImageLoader.getInstance().cancelDisplayTask(holder.pic);
                    holder.pic.setImageResource(R.drawable.placeholder);
                }
                PLog.d(context, "url imageView: " + user.pic);
            } else PLog.d(context, "imageView null");

            PLog.d(context, "nome: " + user.name + " " + user.surname);
            PLog.d(context, "fbid: " + user.fbid);
            PLog.d(context, "lkurl: " + user.lkurl);

            holder.userSocial.setVisibility(View.VISIBLE);
            // Only one badge is shown, in priority order: checked-in, then LinkedIn, Twitter,
            // Facebook, and a value must be longer than one character to count. For example, a
            // user who is not checked and has both lkurl and fbid set gets the LinkedIn icon; with
            // none set the badge is hidden.
            if (user.checked) {
                holder.userSocial.setImageResource(R.drawable.btn_checkin_active);
            } else if (user.lkurl != null && user.lkurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
            } else if (user.twurl != null && user.twurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
            } else if (user.fbid != null && user.fbid.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
            } else {
                holder.userSocial.setVisibility(View.GONE);
            }

        } else {

            PLog.d(getContext(), "user null");

            holder.row1.setText("");
            holder.row2.setText("");
            holder.row3.setText("");

            holder.pic.setImageResource(R.drawable.placeholder);
            PLog.d(context, "u=null");
        }

        ((RelativeLayout) rowView.findViewById(R.id.user_front)).setVisibility(View.VISIBLE);
        // A new listener is set on every bind so the tap opens the user of the current position,
        // not the one the recycled row showed before.
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfiloPartecipante.class);
                Gson gson = new Gson();
                // The user travels as a Gson JSON string under the user key; event_id and
                // io_checked are added only when the adapter has an event.
                intent.putExtra("user", gson.toJson(user));
                if (event != null) {
                    intent.putExtra("event_id", event.id);
                    intent.putExtra("io_checked", event.checked);
                }
                context.startActivity(intent);
                // Called right after startActivity so the slide animation applies to this
                // transition.
                context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Per-row cache of child views, stored as the row's tag.
     */
    class ViewHolder {

        AsyncTask task;
        CircleImageView pic;
        ImageView blurImage;
        CircleImageView userSocial;
        RelativeLayout layoutView;
        TextView row1;
        TextView row2;
        TextView row3;
    }

}
