/*
 * Shows the events in the session's listaEventiVisibili list as RecyclerView rows and wires each
 * row's actions. For each position, binding fills the category names, the participant count and
 * avatars, place and date, and price. It then hands the common card fields and the share button to
 * CommonFunctionsEvent. A row click opens SchedaEventoActivity for that event; the bookmark button
 * saves or unsaves the event, or does a check-in. Reserved events first need an access code, whose
 * hash is kept in preferences. Count, binding and opening all index the same session list by
 * position, so that list must stay in step with what the adapter has been told.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no data of its own: every row reads the shared session list, so callers must change that
 * list and notify the adapter together.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ListItemViewHolder> {
    /**
     * Used as the host for scene transitions, alerts, sharing and the check-in request.
     */
    BaseActivity activity;
    /**
     * Passed on to the add and remove favourite calls.
     */
    RelativeLayout containerLayout;
    MainActivity mainActivity;
    /**
     * Passed to the share and check-in helpers of every row.
     */
    TwitterLoginButton twitterLoginButton;

    public EventListAdapter(MainActivity mainActivity, BaseActivity activity, RelativeLayout containerLayout, TwitterLoginButton twitterLoginButton) {
        this.activity = activity;
        this.containerLayout = containerLayout;
        this.mainActivity = mainActivity;
        this.twitterLoginButton = twitterLoginButton;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder gets the parent's context, which binding later uses for resources,
        // preferences and starting activities.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, null);
        return new ListItemViewHolder(rootView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bindListItemViewHolder(position);
    }

    @Override
    public int getItemCount() {
        // Read live on every call, so it always reflects the current size of the list that binding
        // and openEvent index into.
        return PineventApplication.getInstance().getSession().listaEventiVisibili.size();
    }

    /**
     * Caches the row's views. eventoSelezionato is reassigned on every bind, and the click
     * listeners read it when clicked, so they act on the event bound most recently.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        Context context;
        RelativeLayout bg, layoutIcon;
        AppCompatTextView nome, data, hashtag, price, categoria, organizzatore, agendaCheckin, numPartecipanti;
        ImageButton imageButtonBookmark, imageButtonShare;
        ImageView icona, featured;
        View view;
        RelativeLayout pb;
        AsyncTask task;
        CircleImageView profilePic1, profilePic2, profilePic3, profilePic4, profilePic5;
        Event eventoSelezionato;
        LinearLayout layoutButtonBookmark;

        public ListItemViewHolder(View rootView, Context context) {
            super(rootView);
            this.context = context;
            view = rootView;
            bg = (RelativeLayout) rootView.findViewById(R.id.event_cell_bg);
            layoutIcon = (RelativeLayout) rootView.findViewById(R.id.layout_icon);
            nome = (AppCompatTextView) rootView.findViewById(R.id.event_row1);
            data = (AppCompatTextView) rootView.findViewById(R.id.event_data);
            hashtag = (AppCompatTextView) rootView.findViewById(R.id.hashtag);
            price = (AppCompatTextView) rootView.findViewById(R.id.price);
            categoria = (AppCompatTextView) rootView.findViewById(R.id.categoria);
            organizzatore = (AppCompatTextView) rootView.findViewById(R.id.organizzatore);
            imageButtonBookmark = (ImageButton) rootView.findViewById(R.id.imageButtonBookmark);
            imageButtonShare = (ImageButton) rootView.findViewById(R.id.imageButtonShare);
            agendaCheckin = (AppCompatTextView) rootView.findViewById(R.id.agenda_checkin);
            icona = (ImageView) rootView.findViewById(R.id.event_icon);
            featured = (ImageView) rootView.findViewById(R.id.event_featured);
            numPartecipanti = (AppCompatTextView) rootView.findViewById(R.id.num_partecipanti);
            profilePic1 = (CircleImageView) rootView.findViewById(R.id.profilePic1);
            profilePic2 = (CircleImageView) rootView.findViewById(R.id.profilePic2);
            profilePic3 = (CircleImageView) rootView.findViewById(R.id.profilePic3);
            profilePic4 = (CircleImageView) rootView.findViewById(R.id.profilePic4);
            profilePic5 = (CircleImageView) rootView.findViewById(R.id.profilePic5);
            layoutButtonBookmark = (LinearLayout) rootView.findViewById(R.id.layoutButtonBookmark);

            // Looked up with an id from the Facebook SDK's R class; findViewById returns null when
            // the row layout has no such view, which is why faiCheckin checks pb for null.
            pb = (RelativeLayout) rootView.findViewById(com.facebook.R.id.progress_bar);
        }

        /**
         * Called for every bind, including on recycled rows. Every view whose state varies between
         * events must therefore be set here in both branches, or an old event's state can remain.
         */
        public void bindListItemViewHolder(final int position) {
            // Removes any animation still attached to the bookmark container from an earlier bind
            // of this recycled view, such as the shake started in agendaCheckinListener.
            layoutButtonBookmark.clearAnimation();
            eventoSelezionato = PineventApplication.getInstance().getSession().listaEventiVisibili.get(position);
            // categorie and categorie_id are parallel resource arrays: the name at index i belongs
            // to the id at index i, so both must keep the same length and order.
            String categorie[] = context.getResources().getStringArray(R.array.categorie);
            String categorie_id[] = context.getResources().getStringArray(R.array.categorie_id);

            PLog.d("categorie: " + categorie.length + ", " + categorie_id.length);

            // Wrapped in a list only to use indexOf for the id-to-index lookup.
            ArrayList categorie_id_list = new ArrayList(Arrays.asList(categorie_id));

            String stringCategoria = "";
            String dataDaVisualizzare = "";
            for (int i = 0; i < eventoSelezionato.eventCategory.size(); i++) {
                // Ids are compared as strings, so each category is turned into text by
                // concatenation. An id missing from categorie_id gives -1 and is skipped. For
                // example, categories [3, 99] with 99 unknown yield only the name for "3".
                int indice = categorie_id_list.indexOf("" + eventoSelezionato.eventCategory.get(i));
                PLog.d("indice: " + indice);
                if (indice < 0)
                    continue;
                // Joins the names with ", " and no leading separator. An event with no known
                // category leaves the text empty.
                if (stringCategoria.equals(""))
                    stringCategoria = categorie[indice];
                else
                    stringCategoria = stringCategoria + ", " + categorie[indice];
            }
            categoria.setText(stringCategoria);
            hashtag.setText(eventoSelezionato.hashtag);

            // Rounds the count down to a multiple of five. If numeroPartecipanti is an int, the
            // division already truncates: 23 gives 23 / 5 = 4, then 20, shown as "20+".
            int value = Math.round(eventoSelezionato.numeroPartecipanti / 5) * 5;
            // A count of 5 or less, including exactly 5 (value 5 but not above 5), goes to the
            // else branch. There the label is cleared and all five avatars are reset to the
            // placeholder, which happens only in that branch.
            if (value != 0 && eventoSelezionato.numeroPartecipanti > 5)
                numPartecipanti.setText(value + "+");
            else {
                numPartecipanti.setText("");
                profilePic1.setImageResource(R.drawable.placeholder);
                profilePic2.setImageResource(R.drawable.placeholder);
                profilePic3.setImageResource(R.drawable.placeholder);
                profilePic4.setImageResource(R.drawable.placeholder);
                profilePic5.setImageResource(R.drawable.placeholder);
            }

            // Only the first five photo URLs are used, index i going to profilePic(i+1); further
            // entries are ignored.
            for (int i = 0; i < eventoSelezionato.getListaFotoPartecipanti().size(); i++) {
                if (i == 0)
                    Utils.setRemoteImagePic(profilePic1, eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                if (i == 1)
                    Utils.setRemoteImagePic(profilePic2, eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                if (i == 2)
                    Utils.setRemoteImagePic(profilePic3, eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                if (i == 3)
                    Utils.setRemoteImagePic(profilePic4, eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                if (i == 4)
                    Utils.setRemoteImagePic(profilePic5, eventoSelezionato.getListaFotoPartecipanti().get(i), false);
            }
            // All five avatars are made visible first, because a recycled row may still have some
            // hidden from a previous event.
            profilePic5.setVisibility(View.VISIBLE);
            profilePic4.setVisibility(View.VISIBLE);
            profilePic3.setVisibility(View.VISIBLE);
            profilePic2.setVisibility(View.VISIBLE);
            profilePic1.setVisibility(View.VISIBLE);
            // Avatars are hidden only when value is 0: the pictures shown match the photo count.
            // For example, 3 photos hide pictures 4 and 5. With five or more photos, or a non-zero
            // value, all five stay visible.
            if (value == 0) {
                if (eventoSelezionato.getListaFotoPartecipanti().size() == 4) {
                    profilePic5.setVisibility(View.GONE);
                } else if (eventoSelezionato.getListaFotoPartecipanti().size() == 3) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                } else if (eventoSelezionato.getListaFotoPartecipanti().size() == 2) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                } else if (eventoSelezionato.getListaFotoPartecipanti().size() == 1) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                    profilePic2.setVisibility(View.GONE);
                } else if (eventoSelezionato.getListaFotoPartecipanti().size() == 0) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                    profilePic2.setVisibility(View.GONE);
                    profilePic1.setVisibility(View.GONE);
                }
            }


            // Starts empty, so an event with no city and a non-online type shows a text starting
            // with ", ". city must not be null, since its length is read.
            String luogo = "";
            if (eventoSelezionato.city.length() > 0)
                luogo = eventoSelezionato.city;

            // tipi 7 e 4: eventi online
            if (eventoSelezionato.type == 7 || eventoSelezionato.type == 4)
                luogo = "Online";
            // For example, city "Roma" gives "Roma, " followed by getBoxDateAB(), and type 4 or 7
            // gives "Online, " followed by the date instead.
            dataDaVisualizzare = luogo + ", " + eventoSelezionato.getBoxDateAB();

            data.setText(dataDaVisualizzare);
            data.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            data.setTextColor(context.getResources().getColor(R.color.pinevent_colour_text));
            // -1 = gratuito; -2 = invito riservato; 0 = su biglietti; altrimenti prezzo

            if (eventoSelezionato.paid == -1)
                price.setText("FREE");
            else if (eventoSelezionato.paid == -2)
                price.setText(context.getString(R.string.riservato));
            else if (eventoSelezionato.paid == 0)
                price.setText("TICKET");
            else
                price.setText(eventoSelezionato.paid + "€");

            // These lookups return the same views the holder already keeps in fields; the local
            // organizzatore hides the field of that name.
            ImageView iconaEvento = (ImageView) view.findViewById(R.id.event_icon);
            ImageView event_featured = (ImageView) view.findViewById(R.id.event_featured);
            AppCompatTextView organizzatore = (AppCompatTextView) view.findViewById(R.id.organizzatore);
            AppCompatTextView dataGrande = (AppCompatTextView) view.findViewById(R.id.event_data);
            AppCompatTextView nomeEvento = (AppCompatTextView) view.findViewById(R.id.event_row1);

            // The event_data view passed here is the one that was just given the place and date
            // text above.
            CommonFunctionsEvent.fillCardCommonPart(eventoSelezionato, activity, iconaEvento, event_featured, organizzatore, dataGrande, nomeEvento);

            // Share button handling is delegated, tagged with the list-of-events source.
            CommonFunctionsEvent.clickCondividi(activity, eventoSelezionato, imageButtonShare, null, twitterLoginButton, Constants.sourceFunctions.LIST_EVENTS);
            // Sets the bookmark button's listener and its current label and icon for this event.
            agendaCheckinListener(eventoSelezionato, activity, view, twitterLoginButton);

            // A new listener replaces the old one on every bind. The position captured is the one
            // at bind time, and openEvent reads the session list at that position when clicked.
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PLog.d(context, "Click su un evento della lista, apro la scheda evento - riservato: " + eventoSelezionato.isReserved());
                    if (eventoSelezionato.isReserved()) {
                        // The saved code is the hash stored at a previous correct entry; a
                        // case-insensitive match skips the prompt.
                        String codiceEvento = PreferencesManager.getSharedPreferenceEventCode(eventoSelezionato.id, context);
                        if (codiceEvento != null && codiceEvento.equalsIgnoreCase(eventoSelezionato.getAccessCode())) {
                            openEvent(position);
                        } else {
                            // Shown only when no matching code is saved; onTextEntered runs with
                            // the text the user typed.
                            PopupInsertCode popup = new PopupInsertCode(context, 0, R.string.event_code_hint) {
                                public void onTextEntered(final String text) {
                                    PLog.d("code " + text);

                                    // getAccessCode holds the digest that Utils.md5 of the
                                    // lowercased entry must match, compared in lower case. Because
                                    // of this, "ABC" and "abc" are accepted alike. A null entry or
                                    // a null access code counts as a wrong code.
                                    if (text == null || eventoSelezionato.getAccessCode() == null || !Utils.md5(text.toLowerCase()).equals(eventoSelezionato.getAccessCode().toLowerCase())) {//wrong
                                        BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                    } else {
                                        // Saving the hash makes the check in the reserved branch
                                        // above pass next time, so this event is not prompted for
                                        // again on this device.
                                        PreferencesManager.saveSharePreferenceEventCode(Utils.md5(text.toLowerCase()), eventoSelezionato.id, context);
                                        openEvent(position);
                                    }
                                }
                            };
                            popup.show();
                        }
                    } else {
                        openEvent(position);
                    }
                }
            });
        }

        /**
         * Apro la scheda evento passata
         *
         * @param position
         */
        private void openEvent(int position) {
            Intent iScheda = new Intent(context, SchedaEventoActivity.class);
            iScheda.putExtra("eid", PineventApplication.getInstance().getSession().listaEventiVisibili.get(position).id);
            // Shared-element transitions need Lollipop or later. The target activity must give its
            // view the same transition name, "iconaevento", for the animation to pair them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nome.setTransitionName("iconaevento");
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, nome, nome.getTransitionName());
                context.startActivity(iScheda, options.toBundle());
            } else {
                // Older systems start the screen without the transition.
                context.startActivity(iScheda);
            }
        }

        /**
         * Gestisco il checkin e l'aggiunta/rimozione dalla lista preferiti
         *
         * @param e
         * @param context
         * @param rootView
         * @param twitterLoginButton
         */
        private void checkinAction(Event e, Activity context, View rootView, TwitterLoginButton twitterLoginButton) {
            // The two listeners change eventFinal.fav only after the server replies, while the
            // label and icon below change at once, before the request completes.
            final Event eventFinal = e;
            Response.Listener<String> listenerAddToFavorite = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "MyRestResponse: " + response);
                    eventFinal.fav = true;
                }
            };
            Response.Listener<String> listenerRemoveToFavorite = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "MyRestResponse: " + response);
                    eventFinal.fav = false;
                }
            };
            // The mode here comes from canDoCheckin alone, not from the combined test
            // agendaCheckinListener uses to choose the label. favorite means checked in check-in
            // mode and fav in save mode.
            boolean checkin = CommonFunctionsEvent.canDoCheckin(e, context);
            boolean favorite = (checkin) ? e.checked : e.fav;
            PLog.d(context, "--checkin: " + checkin + ", e.fav: " + e.fav);
            if (!checkin) {
                // Click sul bottone Save
                if (favorite) {
                    agendaCheckin.setText(context.getString(R.string.save));
                    imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                    // Removal: the label returns to "save" and the request goes out with
                    // containerLayout.
                    CommonFunctionsEvent.rimuoviPreferito(e, context, listenerRemoveToFavorite, containerLayout);
                } else {
                    PLog.d(context, "click2");
                    agendaCheckin.setText(context.getString(R.string.saved));
                    imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);
                    // Addition: the label shows "saved" at once, and fav is set to true only in
                    // listenerAddToFavorite.
                    CommonFunctionsEvent.aggiungiPreferito(e, context, listenerAddToFavorite, containerLayout, "Aggiunto in agenda");
                }
            } else {
                // Click sul bottone Checkin
                if (!favorite) {
                    PLog.d(context, "click");
                    String from = "Check-in dalla lista";
                    faiCheckin(context, e, from, rootView, twitterLoginButton, imageButtonBookmark, agendaCheckin);
                }
            }
        }

        /**
         * Gestisco: checkin o aggiunta/rimozione nella lista preferiti
         */
        public void agendaCheckinListener(final Event e, final Activity context, final View rootView, final TwitterLoginButton twitterLoginButton) {
            // Kept final so the anonymous listener and the popup can pass the activity on.
            final Activity finalActivity = context;
            imageButtonBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reserved test reads the holder's current eventoSelezionato, while the
                    // action uses e; they are the same event as long as no rebind happened since.
                    if (eventoSelezionato.isReserved()) {
                        String codiceEvento = PreferencesManager.getSharedPreferenceEventCode(eventoSelezionato.id, context);
                        if (codiceEvento != null && codiceEvento.equalsIgnoreCase(eventoSelezionato.getAccessCode())) {
                            checkinAction(e, finalActivity, rootView, twitterLoginButton);
                        } else {
                            // Same code gate as the row click, but a correct entry continues to
                            // checkinAction instead of opening the event.
                            PopupInsertCode popup = new PopupInsertCode(finalActivity, 0, R.string.event_code_hint) {
                                public void onTextEntered(final String text) {
                                    PLog.d("code " + text);

                                    if (text == null || eventoSelezionato.getAccessCode() == null || !Utils.md5(text.toLowerCase()).equals(eventoSelezionato.getAccessCode().toLowerCase())) {//wrong
                                        BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                    } else {
                                        PreferencesManager.saveSharePreferenceEventCode(Utils.md5(text.toLowerCase()), eventoSelezionato.id, context);
                                        checkinAction(e, finalActivity, rootView, twitterLoginButton);
                                    }
                                }
                            };
                            popup.show();
                        }
                    } else {
                        checkinAction(e, finalActivity, rootView, twitterLoginButton);
                    }
                }
            });


            // verifica se si e' in modalita' checkin o save:
            // se non e' richiesto il check-in solo con qr-code e non si e' gia' in modalita' checkin,
            // decide il flag qr-code dell'evento
            boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(e, context);
            if (!(PineventApplication.getInstance().isCheckinWithQrcodeReader() && e.isCheckinOnlyWithQrcodeApp()) && !checkin) {
                checkin = e.isQrcodeCheckin();
            }
            // The same meaning as in checkinAction: checked in check-in mode, fav in save mode.
            boolean favorite = (checkin) ? e.checked : e.fav;
            PLog.d("evento: " + e.name + "checkin: " + checkin + ", e.fav: " + e.fav + ", e.checked: " + e.checked);

            // A checked event always shows the checked state, whatever the mode.
            if (e.checked) {
                agendaCheckin.setText(context.getString(R.string.checked));
                imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                // Records the event name as a user property on the default tracker.
                PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_con_checkin", e.name);
            } else {
                if (!checkin) { // Modalita' Save
                    if (favorite) {
                        agendaCheckin.setText(context.getString(R.string.saved));
                        imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);
                        // Sent only when the application, session and mail all exist. Since this
                        // runs on every bind and refresh that shows a saved event, the event is
                        // sent each time, not only on a click.
                        if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null) {
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), e.id + "", "SAVED_IN_AGENDA", context);
                        }
                    } else {
                        agendaCheckin.setText(context.getString(R.string.save));
                        imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                    }
                } else { // Modalita' Checkin
                    // In check-in mode favorite is e.checked, which was already false at the outer
                    // test, so the unchecked branch is the one that runs here.
                    if (favorite) {
                        agendaCheckin.setText(context.getString(R.string.checked));
                        imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                        if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null) {
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), e.id + "", "CHECKED", context);
                        }
                    } else {
                        agendaCheckin.setText(context.getString(R.string.checkin_maiuscolo));
                        imageButtonBookmark.setImageResource(R.drawable.btn_checkin);
                        // The unchecked check-in button is shaken once; the clearAnimation at the
                        // start of each bind stops it carrying over to a recycled row.
                        CommonFunctions.shakeOneTime(layoutButtonBookmark, EventListAdapter.this.activity);
                    }
                }
            }
        }

        /**
         * imageButtonBookmark and agendaCheckin hide the holder's fields of those names;
         * checkinAction passes those same fields. The response listener runs later, when the
         * request answers.
         */
        public void faiCheckin(final Activity context, final Event e, final String from, final View rootView, final TwitterLoginButton twitterLoginButton, final ImageButton imageButtonBookmark, final AppCompatTextView agendaCheckin) {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d("MyDoCheckinResponse: " + response);
                    // Hidden for any reply, successful or not; pb may be null when the layout
                    // lacks that view.
                    if (pb != null)
                        pb.setVisibility(View.GONE);


                    try {
                        // A reply that is not JSON, or has no "error" key, throws JSONException.
                        // It is only printed, so the row keeps its current state.
                        JSONObject risposta = new JSONObject(response);
                        // Only "error" equal to 0 counts as success; any other value changes
                        // nothing on screen besides hiding pb.
                        if (risposta.getInt("error") == 0) {
                            imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                            agendaCheckin.setText(context.getString(R.string.checked));
                            PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_con_checkin", e.name);
                            // Every event in the session's listaEventi with the same macro_id is
                            // marked checked. e is also set directly, since it comes from
                            // listaEventiVisibili and may not be in that list.
                            for (Event e1 : PineventApplication.getInstance().getSession().listaEventi) {
                                if (e1.macro_id == e.macro_id) {
                                    e1.checked = true;
                                }
                            }
                            e.checked = true;

                            final BlockAlert alert = new BlockAlert(activity);
                            alert.setHeaderTitle("Check-in effettuato");
                            alert.setHeaderMessage("Ora che hai effettuato il check-in, vuoi condividere l'evento?");
                            alert.add(0, "OK", 0);
                            alert.add(1, "Annulla", 1);
                            // Item id 0 ("OK") shares the event; id 1 ("Annulla") just closes the
                            // alert.
                            alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(BlockItem item) {
                                    if (item.getItemId() == 0) {
                                        CommonFunctionsEvent.shareEvent(e, activity, null, twitterLoginButton);
                                    }
                                }
                            });
                            alert.show();
                            // Redraws the label and icon from the updated checked flag and sets
                            // the listener again.
                            agendaCheckinListener(e, context, rootView, twitterLoginButton); //refresh
                        }
                    } catch (JSONException es1) {
                        es1.printStackTrace();
                    }
                }
            };


            // The request is sent through CommonFunctionsEvent, with pb and the from text;
            // listener handles the reply.
            CommonFunctionsEvent.checkinAction(context, e, activity, listener, pb, from);
        }
    }
}
