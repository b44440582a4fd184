/*
 * Lists profile visits. Each row names the visitor with their company, role and a social badge,
 * plus a line saying how the visit happened and how long ago. Rows are recycled through a
 * ViewHolder stored in the view's tag, so view lookups run once per inflated row. Tapping a row
 * that has a user opens that user's profile.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnemex.models.PinEventProfileVisit;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class VisitorListAdapter extends ArrayAdapter<PinEventProfileVisit> {

    /**
     * Kept as an Activity, not just a Context, because the click handler calls
     * overridePendingTransition on it.
     */
    Activity context;

    public VisitorListAdapter(final Activity context, final int resource,
                              final ArrayList<PinEventProfileVisit> values) {
        super(context, resource, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;
        ViewHolder viewHolder;
        // Views are inflated and looked up only for a new row; a recycled row brings its
        // ViewHolder back through the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.partecipant_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.row1 = (TextView) rowView.findViewById(R.id.user_row1);
            viewHolder.row2 = (TextView) rowView.findViewById(R.id.user_row2);
            viewHolder.row3 = (TextView) rowView.findViewById(R.id.user_row3);
            viewHolder.pic = (CircleImageView) rowView
                    .findViewById(R.id.user_pic);
            viewHolder.userSocial = (ImageView) rowView
                    .findViewById(R.id.user_social);
            viewHolder.quandoTiHaVisitato = (TextView) rowView.findViewById(R.id.quando_ti_ha_visitato);
            viewHolder.layoutView = (RelativeLayout)  rowView.findViewById(R.id.user_front);

            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }
            // Network label for visit types 0, 1 and 3. It stays null for any other type, and for
            // those types the visit line is not set here.
            String tipoVisita = null;
        final PinEventProfileVisit visit = getItem(position);

        final PinEventUser u = visit.user;

        if (u != null) {
            viewHolder.row1.setText(u.name + "\n" + u.surname);
            viewHolder.row2.setText(u.company);
            viewHolder.row2.setVisibility(View.VISIBLE);
            viewHolder.row3.setText(u.role);
            viewHolder.row3.setVisibility(View.VISIBLE);
            CharSequence data0 = DateUtils.getRelativeTimeSpanString(visit.getTimestamp() * 1000L);
            PLog.d("data0: "+data0+"data2: "+visit.date);
            PLog.d(getContext(),"Tipo visita: "+visit.tipo);
            if(visit.tipo == 0)
                tipoVisita = "Facebook ";
            else if(visit.tipo == 1)
                tipoVisita = "LinkedIn ";
            else if(visit.tipo == 3)
                tipoVisita = "Twitter ";


            // The timestamp is multiplied by 1000L into the milliseconds DateUtils takes, as a
            // long so the product cannot overflow int. Example: a type 1 visit an hour old reads
            // the visit string, "LinkedIn", then a relative time such as "1 hour ago".
            if(visit.tipo == 3 || visit.tipo == 1  || visit.tipo == 0)
                viewHolder.quandoTiHaVisitato.setText(getContext().getString(R.string.visita) + " "+tipoVisita +" "+ DateUtils.getRelativeTimeSpanString(visit.getTimestamp() * 1000L)+".");
            // type 2 is a chat
            if(visit.tipo == 2)
                viewHolder.quandoTiHaVisitato.setText(getContext().getString(R.string.chat_con_te) + " "+ DateUtils.getRelativeTimeSpanString(visit.getTimestamp() * 1000L)+".");
            Utils.setRemoteImagePic(viewHolder.pic, u.pic, R.drawable.placeholder);

            // Same badge order as the speaker list: check-in, then LinkedIn, Twitter, Facebook,
            // each needing 2 or more characters; if none apply, the badge is hidden.
            viewHolder.userSocial.setVisibility(View.VISIBLE);
            if (u.checked == true)
                viewHolder.userSocial.setImageResource(R.drawable.btn_checkin_active);
            else if (u.lkurl != null && u.lkurl.length() > 1)
                viewHolder.userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
            else if (u.twurl != null && u.twurl.length() > 1)
                viewHolder.userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
            else if (u.fbid != null && u.fbid.length() > 1)
                viewHolder.userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
            else
                viewHolder.userSocial.setVisibility(View.GONE);

            // This is the same view as viewHolder.layoutView, looked up again, and it is made
            // visible on each bind that has a user.
            RelativeLayout layoutView = (RelativeLayout)  rowView.findViewById(R.id.user_front);
            layoutView.setVisibility(View.VISIBLE);

            // The listener is replaced on each bind so a recycled row opens the user it now shows.
            // Only the user's Gson JSON is passed, with no event extras.
            viewHolder.layoutView.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           Intent myIntent = new Intent(context, ProfiloPartecipante.class);
                           Gson gson = new Gson();
                           myIntent.putExtra("user", gson.toJson(u));
                           context.startActivity(myIntent);
                           context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                       }
                   });

        } else {
            // A visit without a user shows a blank row with the placeholder picture, no badge
            // and no profile to open.
            PLog.d(getContext(), "user null");
            viewHolder.row1.setText("");
            viewHolder.row2.setText("");
            viewHolder.row3.setText("");
            viewHolder.quandoTiHaVisitato.setText("");
            viewHolder.pic.setImageResource(R.drawable.placeholder);
            viewHolder.userSocial.setVisibility(View.GONE);
            viewHolder.layoutView.setOnClickListener(null);
        }

        return rowView;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView row1;
        TextView row2;
        TextView row3;
        TextView quandoTiHaVisitato;
        CircleImageView pic;
        ImageView userSocial;
        RelativeLayout layoutView;
    }
}
