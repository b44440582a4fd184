/*
 * Shows the session's notification list in a RecyclerView and turns a tap on a row into a read
 * receipt and, for rows that point somewhere, a move to another screen. The adapter keeps no data
 * of its own: onBindViewHolder and getItemCount both read listaNotifiche from the application
 * session, so that list is the only source and its size must not change without a refresh. Each
 * holder binds one notification, highlights it while unread and sets a click listener that calls
 * CommonFunctions.readNotification and then gestionePush. gestionePush writes the chosen event id
 * and type into static fields of MainActivity, where other code can read them, and then starts the
 * matching screen.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.elnemex.models.PinEventNotification;
import com.elnemex.pinevent.ChiTiHaVisitatoActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * In questa classe vengono gestiti gli elementi della lista delle notifiche
 *
 * */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ListItemViewHolder>{

    /**
     * The activity is passed to readNotification and used for the slide transition after a tap
     * starts a new screen.
     */
    Activity activity = null;
    MainActivity parent = null;

    public NotificationListAdapter(Activity activity, MainActivity parent) {
        this.activity = activity;
        this.parent = parent;
    }

    @Override
    public NotificationListAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, null);
        return new NotificationListAdapter.ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(NotificationListAdapter.ListItemViewHolder holder, int position) {
        // Binds by index into the shared session list, so position must be below the size that
        // getItemCount reported from that same list.
        holder.bindListItemViewHolder(PineventApplication.getInstance().getSession().listaNotifiche.get(position), position);
    }

    @Override
    public int getItemCount() {
        return PineventApplication.getInstance().getSession().listaNotifiche.size();
    }


    /**
     * Looks up the row's views once per inflated layout. The context comes from the RecyclerView
     * and is used for drawables, logging and starting activities.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row;
        TextView data;
        View rowView;
        ImageView image;
        RelativeLayout eventCell;

        Context context;

        public ListItemViewHolder(View view, Context context) {
            super(view);
            this.rowView = view;
            this.row = (TextView) view.findViewById(R.id.row);
            this.data =(TextView) view.findViewById(R.id.date);
            this.image = (ImageView) view.findViewById(R.id.image);
            this.eventCell = (RelativeLayout) view.findViewById(R.id.cell);
            this.context = context;

        }


        public void bindListItemViewHolder(final PinEventNotification notifica, final int position) {
            PLog.d(context, "bind ");
            if (notifica != null) {

                // Unread rows (read == 0) are drawn in the selected state. Both branches set it
                // because a recycled view may still carry the state of its previous notification.
                if(notifica.read == 0){
                    rowView.setSelected(true);
                }else {
                    rowView.setSelected(false);
                }

                row.setText(notifica.message);
                // The timestamp is parsed with the pattern below and shown as a span relative to
                // now, such as a number of minutes ago. If parsing fails, only the stack trace is
                // printed and the date view keeps its previous text.
                if (notifica.timestamp!=null) {
                    SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
                    try {
                        Date dateIn = formatIn.parse(notifica.timestamp);
                        data.setText(DateUtils.getRelativeTimeSpanString(dateIn.getTime()).toString());

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                // The arrow marks rows that lead somewhere: push type 5 always, otherwise any row
                // with a non-zero event id. An eid of 0 clears and hides the arrow, and INVISIBLE
                // keeps its space in the layout.
                if (notifica.push_type == 5) {
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow));
                    image.setVisibility(View.VISIBLE);
                } else if (notifica.eid != 0){
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow));
                    image.setVisibility(View.VISIBLE);
                } else if (notifica.eid == 0) {
                    image.setImageDrawable(null);
                    image.setVisibility(View.INVISIBLE);
                }
            }

            eventCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runs only when the server answers. The row at the captured position is then
                    // marked read locally and the whole list is redrawn, which clears its selected
                    // highlight.
                    Response.Listener<String> responseListener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            PLog.d("Notification Response: " + response);

                            PineventApplication.getInstance().getSession().listaNotifiche.get(position).read = 1;
                            notifyDataSetChanged();
                        }
                    };

                    // Every tap sends the read request first, whatever the notification type.
                    // Navigation below does not wait for the response.
                    CommonFunctions.readNotification(notifica.id.intValue(), responseListener, activity);


                    // This is the same condition that shows the arrow, so only rows with an arrow
                    // navigate.
                    if(notifica.eid!=0 || notifica.push_type == 5) {
                        gestionePush(notifica.push_type, notifica.eid);
                    }
                }
            });
        }

        /**
         * In base al tipo di notifica che si è ricevuta, decidiamo quale scheda aprire
         * @param typeNotification tipo di notifica ricevuta
         * @param eid identificativo dell'evento
         */
        private void gestionePush(int typeNotification, Long eid) {
            PLog.d(context, "gestione push");

            try {

                // Types 0, 2, 3, 4 and 11 open the event detail for eid. They differ only in the
                // analytics label and user property they record, and type 4 also rewrites the
                // stored type. For example, type 2 with eid 42 stores eventidFromPush 42 and
                // typeNotification 2, then starts SchedaEventoActivity with the extra eid 42.
                if (typeNotification == 3
                        || typeNotification == 0
                        || typeNotification == 2
                        || typeNotification == 4
                        || typeNotification == 11) {
                    // Reset first so that an id from an earlier push is not kept when this row has
                    // eid 0. In that case typeNotification is left as it was.
                    MainActivity.eventidFromPush = -1;
                    if (eid.intValue() != 0) {
                        MainActivity.eventidFromPush = eid.intValue();
                        MainActivity.typeNotification = typeNotification;
                    }
                    if (typeNotification == 2) {
                        CommonFunctions.analyticsSendEvent("Push notification", "Apertura push settimanale", String.valueOf(eid), context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Weekly");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent detailEvent = new Intent(context, SchedaEventoActivity.class);
                        detailEvent.putExtra("eid", eid.intValue());
                        context.startActivity(detailEvent);
                    } else if(typeNotification == 3) {
                        CommonFunctions.analyticsSendEvent("Push notification", "Apertura push giornaliera", String.valueOf(eid), context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Day");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent detailEvent = new Intent(context, SchedaEventoActivity.class);
                        detailEvent.putExtra("eid", eid.intValue());
                        context.startActivity(detailEvent);
                    } else if(typeNotification == 0) {
                        CommonFunctions.analyticsSendEvent("Push notification", "Apertura push generale", String.valueOf(eid), context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Promo");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent detailEvent = new Intent(context, SchedaEventoActivity.class);
                        detailEvent.putExtra("eid", eid.intValue());
                        context.startActivity(detailEvent);
                    } else if(typeNotification == 11) {
                        CommonFunctions.analyticsSendEvent("Push notification", "Apertura push instant pooling", String.valueOf(eid), context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Poll");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent detailEvent = new Intent(context, SchedaEventoActivity.class);
                        detailEvent.putExtra("eid", eid.intValue());
                        context.startActivity(detailEvent);
                    } else if (typeNotification == 4) {
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Checkin");
                        CommonFunctions.analyticsSendEvent("Push notification", "Apertura push checkin", String.valueOf(eid), context);
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        // This overrides the 4 stored above, so MainActivity sees type 3 for
                        // check-in pushes. It has to stay after that assignment.
                        MainActivity.typeNotification = 3;
                        Intent detailEvent = new Intent(context, SchedaEventoActivity.class);
                        detailEvent.putExtra("eid", eid.intValue());
                        context.startActivity(detailEvent);
                    }
                } else if (typeNotification == 5) {
                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push visita profilo", null, context);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Profile");
                    PLog.d(context, "A partire dalla lista notifiche apro visita profilo");
                    Intent i = new Intent(context, ChiTiHaVisitatoActivity.class);
                    context.startActivity(i);
                }
                // Applied after every branch, including a type that matched none and started
                // nothing.
                activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
