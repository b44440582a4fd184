/*
 * Lists the participants of one event, read live from event.getListaPartecipanti(), and lets the
 * list be narrowed by a text filter. The filter searches a snapshot of the full list taken on its
 * first run. It publishes its matches by replacing the event's participant list, which binding and
 * the item count then read. Each bound row shows name, company, role, photo and at most one social
 * or check-in icon. With no user logged in, the row is covered by a blurred copy of itself and
 * taps invite a login; logged-in users tap through to the participant's profile screen.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * La classe PartecipantListAdapter gestisce gli elementi relativi ai partecipanti agli eventi e li passa
 * al framework che rappresenta il singolo element
 * */
public class PartecipantListAdapter extends RecyclerView.Adapter<PartecipantListAdapter.ListItemViewHolder> implements Filterable {


    /**
     * Holds the full participant list, captured the first time the filter runs, and every later
     * filter searches it. Widening the constraint therefore brings back rows that an earlier,
     * narrower filter removed. publishResults puts new lists on the event, so this reference keeps
     * the unfiltered one.
     */
    private List<PinEventUser> orig;
    /**
     * The event and activity of this adapter, read by its holders.
     */
    Event event;
    Activity activity;
    /**
     * Static, so it is shared by every adapter instance. It only ever goes from 0 to 1, so the
     * automatic login invitation appears at most once while the class stays loaded, not once per
     * adapter.
     */
    static int conta;

    public PartecipantListAdapter(Activity activity, Event event) {
        this.event = event;
        this.activity = activity;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Replaces the event's list with the matches, so from here on onBindViewHolder and
                // getItemCount see only the filtered participants.
                event.setListaPartecipanti((ArrayList<PinEventUser>) results.values);
                notifyDataSetChanged();
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                PLog.d(activity, "performFiltering");
                FilterResults results = new FilterResults();

                List<PinEventUser> filtered = new ArrayList<>();

                // Only the first call takes the snapshot. A later change made to the event's list
                // outside the filter is not seen by it.
                if (orig == null)
                    orig = event.getListaPartecipanti();

                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final PinEventUser g : orig) {
                            PLog.d(activity, "nome: " + g.name + ", constraint: " + constraint);
                            // A participant matches when any of name, surname, company or role,
                            // lowercased, contains the constraint as given. For example, the
                            // constraint "sign" keeps role "Designer" because "designer" contains
                            // it.
                            if (       g.name.toLowerCase().contains(constraint.toString())
                                    || g.surname.toLowerCase().contains(constraint.toString())
                                    || g.company.toLowerCase().contains(constraint.toString())
                                    || g.role.toLowerCase().contains(constraint.toString())) {
                                filtered.add(g);
                                PLog.d(activity, "aggiungo: " + g.name);
                            }
                        }
                    }
                    // A non-null constraint always yields a list, which is empty when nothing
                    // matches or orig is empty. A null constraint leaves results.values unset.
                    results.values = filtered;
                }
                return results;
            }
        };
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.partecipant_list_item, null);
        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        holder.bindListItemViewHolder(event.getListaPartecipanti().get(position), position);
    }

    @Override
    public int getItemCount() {
        return event.getListaPartecipanti().size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1;
        TextView row2;
        TextView row3;
        CircleImageView pic;
        CircleImageView userSocial;
        ImageView blurImage;
        Context context;
        RelativeLayout layoutView;
        RelativeLayout layoutViewBlur;

        AsyncTask task;

        public ListItemViewHolder(View view, Context context) {
            super(view);
            this.row1 = (TextView) view.findViewById(R.id.user_row1);
            this.row2 = (TextView) view.findViewById(R.id.user_row2);
            this.row3 = (TextView) view.findViewById(R.id.user_row3);
            this.pic = (CircleImageView) view.findViewById(R.id.user_pic);
            this.userSocial = (CircleImageView) view.findViewById(R.id.user_social);
            this.blurImage = (ImageView) view.findViewById(R.id.imagePartecipant);
            this.layoutView = (RelativeLayout) view.findViewById(R.id.user_front);
            this.layoutViewBlur = (RelativeLayout) view.findViewById(R.id.user_front_blur);
            this.context = context;
        }

        public void bindListItemViewHolder(final PinEventUser u, final int position) {
            PLog.d(context, "bind ");
            if (u != null) {

                // Name and surname go on two lines of the same view.
                row1.setText(u.name + "\n" + u.surname);
                row2.setText(u.company);
                row2.setVisibility(View.VISIBLE);
                row3.setText(u.role);
                row3.setVisibility(View.VISIBLE);
                // The placeholder is set before any load so a recycled row does not show the
                // previous participant's photo while the new one downloads.
                pic.setImageResource(R.drawable.placeholder);

                if (pic != null) {
                    // Only values longer than 10 characters are treated as an image URL; shorter
                    // ones, including empty, fall back to the placeholder. Loaded images are
                    // cached on disk but not in memory.
                    if (u.pic != null && u.pic.length() > 10) {

                        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnFail(R.drawable.placeholder)
                                .showImageForEmptyUri(R.drawable.placeholder)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .build();
                        ImageLoader.getInstance().displayImage(u.pic, pic, imageOptions);

                    } else {
                        // A load still running for the row's previous user would paint over it.
                        ImageLoader.getInstance().cancelDisplayTask(pic);
                        pic.setImageResource(R.drawable.placeholder);
                    }
                    PLog.d("url imageView: " + u.pic);
                } else {
                    PLog.d("imageView null");
                }

                PLog.d("nome: " + u.name + " " + u.surname);
                PLog.d("fbid: " + u.fbid);
                PLog.d("lkurl: " + u.lkurl);

                userSocial.setVisibility(View.VISIBLE);
                // One icon is chosen by priority: check-in first, then LinkedIn, Twitter and
                // Facebook. A link of 0 or 1 characters counts as absent, and with none the icon
                // is removed from the layout.
                if (u.checked) {
                    userSocial.setImageResource(R.drawable.btn_checkin_active);
                } else if (u.lkurl != null && u.lkurl.length() > 1) {
                    userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
                } else if (u.twurl != null && u.twurl.length() > 1) {
                    userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
                } else if (u.fbid != null && u.fbid.length() > 1) {
                    userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
                } else {
                    userSocial.setVisibility(View.GONE);
                }


            } else {
                // Clears the texts so a recycled row does not keep the previous participant's
                // details.
                PLog.d("user null");
                row1.setText("");
                row2.setText("");
                row3.setText("");
                pic.setImageResource(R.drawable.placeholder);
                PLog.d(context, "u=null");
            }

            // When logged out, the real row is hidden behind a blurred image of itself, and
            // touching it asks for a login instead of opening the profile.
            if (!PineventApplication.getInstance().getSession().isLogged()){
                try{
                    // The blurred bitmap is computed once and cached on the user object, so
                    // rebinding does not redo it. It is captured from layoutView while that view
                    // is still visible, so it must come before the GONE below.
                    if(u.blurImage == null)
                        u.blurImage = CommonFunctions.setBlurImage(layoutView, activity);

                    blurImage.setImageBitmap(u.blurImage);
                    blurImage.setVisibility(View.VISIBLE);

                    layoutView.setVisibility(View.GONE);

                    // The width wraps the bitmap and the height fills the row.
                    blurImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                    blurImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));

                        }
                    });
                } catch (Exception e) {
                    //per questa versione di android non supporto le render script
                    PLog.sendException(
                            new RuntimeException("Non supporto renderscript, situazione gestita " + e.getMessage())
                    );
                    // Used when blurring throws: the name is dimmed and the separate blur overlay
                    // is shown, with the same login invitation on tap.
                    row1.setAlpha(0.1f);
                    layoutViewBlur.setVisibility(View.VISIBLE);
                    layoutViewBlur.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));

                        }
                    });
                }

                // Besides the tap handlers, the first logged-out bind also shows the invitation
                // without any tap, guarded by the shared counter.
                if(conta==0){
                    CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    conta++;
                }

            } else {
                // Restores the plain row, undoing any logged-out state this recycled holder was
                // bound with earlier.
                blurImage.setVisibility(View.GONE);
                layoutView.setVisibility(View.VISIBLE);
                layoutViewBlur.setVisibility(View.GONE);
            }

            // This listener can only fire while layoutView is visible, which the successful blur
            // path prevents by setting it GONE.
            layoutView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent profilo = new Intent(context, ProfiloPartecipante.class);
                    // The participant is passed as a Gson JSON string. The event id and the
                    // current user's check-in flag are added only when the adapter has an event.
                    profilo.putExtra("user", new Gson().toJson(u));
                    if(event!=null) {
                        profilo.putExtra("event_id", event.id);
                        profilo.putExtra("io_checked",event.checked);
                    }

                    context.startActivity(profilo);
                    activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });

        }
    }
}
