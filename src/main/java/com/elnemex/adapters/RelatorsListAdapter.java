/*
 * Shows an event's speakers in a RecyclerView, with a text filter and a mode for users who are not
 * logged in. Both the item count and binding read the rows straight from event.getListaRelatori().
 * The filter writes its result back into that same list on the event and then refreshes. Each
 * ListItemViewHolder fills in the name, company, role, picture and a social badge. When the
 * session is not logged in, the row is covered by a blurred bitmap that opens a login invitation,
 * and tapping a row otherwise opens the speaker's profile.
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
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RelatorsListAdapter extends RecyclerView.Adapter<RelatorsListAdapter.ListItemViewHolder> implements Filterable {

    /**
     * The event and activity of this adapter, read by its holders.
     */
    Event event;
    Activity activity;
    /**
     * Unfiltered speaker list, taken from the event on the first filtering pass. Every later pass
     * searches this list rather than the last result, because publishResults replaces the event's
     * list.
     */
    private List<PinEventUser> orig;
    // counts how many times the login invitation has been shown
    static int conta=0;

    /**
     * The activity is used for logging, for building the blurred bitmap and for the row transition
     * animation. The event supplies the rows and the extras passed to the profile screen.
     */
    public RelatorsListAdapter(Activity a, Event e){
        event=e;
        activity = a;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Under the Filter contract, performFiltering runs on
        // a worker thread and publishResults on the UI thread.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the event's list for the result, which is the list getItemCount and
                // onBindViewHolder read, then redraws.
                event.setListaRelatori((ArrayList<PinEventUser>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                PLog.d(activity,"performFiltering");
                FilterResults results = new FilterResults();
                ArrayList<PinEventUser> filtList = new ArrayList<PinEventUser>();

                // Captured before the event's list is first replaced, so later searches always
                // start from the full set.
                if(orig == null)
                    orig = event.getListaRelatori();
                if (constraint != null) {
                    String search = constraint.toString().toLowerCase();
                    if (orig != null && orig.size()>0 ) {
                        for (final PinEventUser g : orig) {

                            PLog.d(activity,"nome: "+g.name+", constraint: "+constraint);

                            // Case-insensitive substring match on name, surname, company or role.
                            // Example: the search "fess" keeps a speaker whose role is
                            // "Professor". An empty constraint matches every speaker, which
                            // restores the full list.
                            if ((g.name.toLowerCase().contains(search)) || g.surname.toLowerCase().contains(search) || g.company.toLowerCase().contains(search) || g.role.toLowerCase().contains(search))  {
                                filtList.add(g);
                                PLog.d(activity,"aggiungo: "+g.name);
                            }
                        }
                    }
                    results.values = filtList;
                }
                return results;

            }


        };
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        // Inflated from the parent's context, which the holder keeps for logging, string lookups
        // and starting activities.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.partecipant_list_item, null);
        return new ListItemViewHolder(itemView, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder listItemViewHolder, int pos) {
        // The position indexes the event's current list, which may be a filtered subset.
        listItemViewHolder.bindListItemViewHolder(event.getListaRelatori().get(pos), pos);
    }

    @Override
    public int getItemCount() {
        return event.getListaRelatori().size();
    }

    /**
     * Holds one row's views and binds a speaker to them. Holders are recycled, so binding resets
     * the images and visibility that a previous speaker may have left behind.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView row1;
        TextView row2;
        TextView row3;
        CircleImageView pic;
        CircleImageView userSocial;
        RelativeLayout layoutView;
        RelativeLayout layoutViewBlur;
        ImageView blurImage;
        Context context;
        AsyncTask task;

        public ListItemViewHolder(View v, Context c) {
            super(v);
            row1 = (TextView) v.findViewById(R.id.user_row1);
            row2 = (TextView) v.findViewById(R.id.user_row2);
            row3 = (TextView) v.findViewById(R.id.user_row3);
            pic = (CircleImageView) v
                    .findViewById(R.id.user_pic);
            userSocial = (CircleImageView) v
                    .findViewById(R.id.user_social);
            blurImage = (ImageView) v
                    .findViewById(R.id.imagePartecipant);
            layoutView = (RelativeLayout)  v.findViewById(R.id.user_front);
            layoutViewBlur = (RelativeLayout)  v.findViewById(R.id.user_front_blur);

            context = c;
        }

        public void bindListItemViewHolder(final PinEventUser u, final int pos) {

            PLog.d(context,"bind ");
            if (u != null) {
                row1.setText(u.name + "\n" + u.surname);
                row2.setText(u.company);
                row2.setVisibility(View.VISIBLE);
                row3.setText(u.role);
                row3.setVisibility(View.VISIBLE);
                // The placeholder goes in first, so a recycled row does not keep the previous
                // speaker's photo while the new one loads.
                pic.setImageResource(R.drawable.placeholder);

                if (pic != null) {
                    String url = u.pic;

                    // URLs of 10 characters or fewer count as absent. Photos are cached on disk
                    // but not in memory, and a failed or empty load shows the placeholder.
                    if (url != null && url.length() > 10) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnFail(R.drawable.placeholder)
                                .showImageForEmptyUri(R.drawable.placeholder)
                                .cacheInMemory(false).cacheOnDisk(true)
                                .build();
                        ImageLoader.getInstance().displayImage(u.pic,
                                pic, options);
                    } else {
                        // A load still running for the row's previous speaker would paint over it.
                        ImageLoader.getInstance().cancelDisplayTask(pic);
                        pic.setImageResource(R.drawable.placeholder);
                    }
                    PLog.d(context, "url imageView: " + url);
                } else {
                    PLog.d(context, "imageView null");
                }


                PLog.d(context, "nome: " + u.name + " "+u.surname);
                PLog.d(context, "fbid: " + u.fbid);
                PLog.d(context, "lkurl: " + u.lkurl);
                userSocial.setVisibility(View.VISIBLE);
                // Badge priority is check-in, then LinkedIn, Twitter, Facebook, and each field
                // needs at least 2 characters to count. Example: a user who is not checked in but
                // has both lkurl and fbid gets the LinkedIn badge; with none of them the badge is
                // hidden.
                if (u.checked == true)
                    userSocial.setImageResource(R.drawable.btn_checkin_active);
                else if (u.lkurl != null && u.lkurl.length() > 1)
                    userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
                else if (u.twurl != null && u.twurl.length() > 1)
                    userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
                else if (u.fbid != null && u.fbid.length() > 1)
                    userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
                else
                    userSocial.setVisibility(View.GONE);

            } else {
                PLog.d(context, "user null");
                row1.setText("");
                row2.setText("");
                row3.setText("");
                pic.setImageResource(R.drawable.placeholder);
                PLog.d(context, "u=null");
            }
            // Logged-out users see each row as a blurred image, and tapping it opens the login
            // invitation.
            if (!PineventApplication.getInstance().getSession().isLogged()) {
                try {
                    // The blurred bitmap is cached on the user object, so later binds of the same
                    // speaker reuse it instead of rebuilding it.
                    if (u.blurImage == null)
                        u.blurImage = CommonFunctions.setBlurImage(layoutView, activity);

                    blurImage.setImageBitmap(u.blurImage);

                    blurImage.setVisibility(View.VISIBLE);
                    layoutView.setVisibility(View.GONE);
                    blurImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    blurImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In single-event mode the invitation comes from MainActivity, so the
                            // holder's context must be a MainActivity there; in other modes the
                            // shared helper shows it.
                            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            else
                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                        }
                    });

                } catch (Exception e) {
                    // If the blur cannot be built or shown, the exception is reported. The row
                    // then falls back to a faded first line under the overlay layout, which
                    // carries the same login tap.
                    PLog.sendException(new RuntimeException("Non supporto renderscript, situazione gestita " + e.getMessage()));
                    row1.setAlpha(0.1f);
                    layoutViewBlur.setVisibility(View.VISIBLE);

                    layoutViewBlur.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            else
                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                        }
                    });
                }


                // The automatic invitation opens only while conta is 0, and the increment below
                // stops it for the next binds of every adapter.
                if(conta==0)
                {
                    if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                        ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    else
                        CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    conta++;
                }



            } else {
                // Logged in: undo any blur state a recycled row kept from an earlier logged-out
                // bind.
                blurImage.setVisibility(View.GONE);
                layoutView.setVisibility(View.VISIBLE);
                layoutViewBlur.setVisibility(View.GONE);
            }

            // Opens the speaker profile with the user serialized by Gson under "user". When an
            // event is set, its id and checked flag are passed too, and the listener is set again
            // on each bind so it follows the row's current speaker.
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(context, ProfiloPartecipante.class);
                    Gson gson = new Gson();
                    myIntent.putExtra("user", gson.toJson(u));
                if(event!=null) {
                    myIntent.putExtra("event_id", event.id);
                    myIntent.putExtra("io_checked", event.checked);
                }
                    context.startActivity(myIntent);
                    activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                }
            });
        }

        public void invitoALoginSuLinkedin(final Context ctx, String testo) {

            final Context context = ctx;
            BlockAlert alert = new BlockAlert(context);
            alert.setHeaderTitle(ctx.getString(R.string.linkedin_login));
            alert.setHeaderMessage(testo);
            alert.add(0, ctx.getString(R.string.ok), 0);
            alert.add(1, ctx.getString(R.string.no_grazie), 1);
            alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                @Override
                public void onItemSelected(BlockItem item) {
                    if (item.getItemId() == 0) {
                        CommonFunctions.analyticsSendEvent("Login", "Linkedin", "Auth", ctx);
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
            alert.show();
        }
    }



}
