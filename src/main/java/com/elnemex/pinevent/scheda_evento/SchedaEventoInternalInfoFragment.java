/*
 * Fills the info tab of the event detail screen from the event held by a shared
 * SchedaEventoFragmentCommon, which it reaches through the parentFragment field of its parent
 * SchedaEventoExternalInfoFragment. onCreateView binds the views and, only when that shared event
 * exists, runs handlePushForEvent, refresh and checkPoll in that order. refresh renders the price,
 * dates, place, categories, link and HTML description. agendaCheckinListener decides whether the
 * main button saves to the agenda, removes from it or checks in, and bookmarkAction carries out
 * that choice through network calls whose listeners update the shared event flags and the buttons.
 * The poll methods show a poll button that either fetches a live poll and opens InstantPoolingGet
 * or shows poll results, and only after check-in.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.DialogTwoButton;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside SchedaEventoExternalInfoFragment and keeps no event of its own: everything is read
 * from s, so every method below assumes s and s.event were set in onCreateView.
 */
public class SchedaEventoInternalInfoFragment extends Fragment {


    /**
     * Description WebView, configured by setWebView and filled with HTML at the end of refresh.
     */
    WebView wv;
    AppCompatTextView data;
    AppCompatTextView nome;
    AppCompatTextView time1;
    AppCompatTextView time2;
    AppCompatTextView place;
    ImageView featured;
    LinearLayout layoutPlace;
    AppCompatTextView category;
    AppCompatTextView link;
    AppCompatTextView organizzatore;
    /**
     * Label under the main button, switched among the save, saved, check-in and checked strings.
     */
    AppCompatTextView agendaCheckin;

    LinearLayout layoutButtonBookmark;
    ImageButton imageButtonShare;
    /**
     * Main card button; agendaCheckinListener installs its handler and the toolbar button forwards
     * its taps here.
     */
    ImageButton imageButtonBookmark;
    ImageView icona;
    ImageView linea2;
    RelativeLayout scheda;
    /**
     * Handed to the shared save and remove helpers along with the event.
     */
    FrameLayout containerLayout;
    AppCompatTextView price;
    /**
     * Row holding pollButton; its visibility is decided by checkPoll and updatePoll.
     */
    LinearLayout pollLayout;
    ImageButton pollButton;
    /**
     * Shared event holder taken from the parent; it stays null when there is no parent fragment,
     * and in that case no view field is bound either.
     */
    SchedaEventoFragmentCommon s;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound only when there is a parent fragment and its parentFragment is set;
        // otherwise the bare layout is returned and every view field stays null, so the other
        // methods must not run before this binding.
        View v = inflater.inflate(R.layout.scheda_evento_info, container, false);
        if (getParentFragment() != null) {
            // The cast assumes the parent is always a SchedaEventoExternalInfoFragment; s also
            // provides the shared progress bar and the toolbar buttons used below.
            s = ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment;
            if (s == null) {
                return v;
            }
            layoutPlace = (LinearLayout) v.findViewById(R.id.layout_place);
            pollLayout = (LinearLayout) v.findViewById(R.id.poll_layout);
            price = (AppCompatTextView) v.findViewById(R.id.price);
            organizzatore = (AppCompatTextView) v.findViewById(R.id.organizzatore);
            data = (AppCompatTextView) v.findViewById(R.id.event_data);
            nome = (AppCompatTextView) v.findViewById(R.id.event_row1);

            linea2 = (ImageView) v.findViewById(R.id.linea2);
            imageButtonShare = (ImageButton) v.findViewById(R.id.imageButtonShare);
            imageButtonBookmark = (ImageButton) v.findViewById(R.id.imageButtonBookmark);
            agendaCheckin = (AppCompatTextView) v.findViewById(R.id.agenda_checkin);
            pollButton = (ImageButton) v.findViewById(R.id.poll);

            containerLayout = (FrameLayout) v.findViewById(R.id.container);
            icona = (ImageView) v.findViewById(R.id.event_icon);
            featured = (ImageView) v.findViewById(R.id.event_featured);
            wv = (WebView) v.findViewById(R.id.eventDescWebView);

            time1 = (AppCompatTextView) v.findViewById(R.id.time1);
            time2 = (AppCompatTextView) v.findViewById(R.id.time2);
            place = (AppCompatTextView) v.findViewById(R.id.place);
            category = (AppCompatTextView) v.findViewById(R.id.category);
            link = (AppCompatTextView) v.findViewById(R.id.link);

            scheda = (RelativeLayout) v.findViewById(R.id.scheda);
            layoutButtonBookmark = (LinearLayout) v.findViewById(R.id.layoutButtonBookmark);
            // All views are bound before this point because a pending push can start a check-in
            // whose listener writes to them; refresh then sets texts and listeners, and checkPoll
            // runs last to decide poll visibility.
            if (s.event != null) {
                handlePushForEvent(getActivity());
                refresh();
                checkPoll();
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs true when no event is available yet.
        PLog.d("SchedaEventoInternalInfoFragment onResume (" + (s == null || s.event == null) + ")");
    }

    /**
     * Sets up the poll row on first display, without the popup that updatePoll shows. Organizers
     * never see the poll; for other users the row is shown for poll mode 1 when they can check in
     * or already have.
     */
    void checkPoll() {
        if (s.event != null && !s.event.isOrganizer()) {
            if(s.event != null && (s.event.getPoll() == 1) && (CommonFunctionsEvent.canDoCheckin(s.event, getContext()) || s.event.checked) ){
                pollLayout.setVisibility(View.VISIBLE);
            }
            if (s.event != null
                    && (CommonFunctionsEvent.canDoCheckin(s.event, getContext()) || s.event.checked)
                    && (s.event.getPoll() == 1) || s.event.getPoll() == 2
                    ) {
                pollLayout.setVisibility(View.VISIBLE);
                // The click handler checks checked again at click time, because the button can be
                // visible before the user has checked in; a user who has not checked in gets the
                // parent's check-in alert instead of the poll.
                pollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (s.event.checked) {
                            CommonFunctions.analyticsSendEvent("Evento", "Mostra poll", s.event.name, getActivity());
                            // Poll mode 2 loads results through
                            // CommonFunctionsEvent.getResultPooling with the parent's progress
                            // bar; any other mode fetches the live poll through instantPooling.
                            if (s.event.getPoll() == 2) {
                                CommonFunctionsEvent.getResultPooling(getActivity(), ((SchedaEventoExternalInfoFragment) getParentFragment()).pb, s.event);
                            } else {
                                instantPooling();
                            }
                        } else {
                            ((SchedaEventoExternalInfoFragment) getParentFragment()).alertDeviFareCheckin("Check-in dal poll");
                        }
                    }
                });
            } else if (s.event != null
                    && (
                    (s.event.getPoll() == 0)
                            ||
                            (!CommonFunctionsEvent.canDoCheckin(s.event, getContext())) && !s.event.checked)) {
                // Reached for poll mode 0, or when the user neither can check in nor has checked
                // in; a case that matches neither branch keeps its current visibility.
                pollLayout.setVisibility(View.GONE);
            }
        } else {
            // An organizer or a missing event always hides the poll row.
            pollLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Called when the poll becomes available while the screen is open. It reads the holder from
     * the parent again instead of using the field, and for poll mode 1 with check-in possible or
     * done it also asks the user in a two-button dialog whether to open the poll now.
     */
    void updatePoll() {
        PLog.d("updatePoll");
        //mostro il poll
        if (getParentFragment() != null && ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment != null && ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment.event != null
                && !((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment.event.isOrganizer()) {

            // A local final copy shadows the field, so the click listener below captures this
            // holder.
            final SchedaEventoFragmentCommon s = ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment;
            if (s.event != null && (s.event.getPoll() == 1) && (CommonFunctionsEvent.canDoCheckin(s.event, getContext()) || s.event.checked)) {
                pollLayout.setVisibility(View.VISIBLE);
                // OK simulates a tap on pollButton. The listener set a few lines below is in place
                // by then, because show() returns before the user can answer.
                DialogTwoButton d = new DialogTwoButton(getActivity(), getString(R.string.poll_available_title), getString(R.string.poll_available), getString(R.string.ok), getString(R.string.cancel)) {

                    @Override
                    public void ok() {
                        pollButton.performClick();
                    }

                    // Cancel does nothing; the poll button stays visible for later.
                    @Override
                    public void no() {
                    }
                };


                // Window features have to be requested before the dialog content is added, so this
                // comes before show().
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                d.show();
                PLog.d("showPopup Poll");
            }

            // Both poll modes 1 and 2 need check-in to be possible or already done before the
            // button is shown and wired.
            if (s.event != null
                    && (CommonFunctionsEvent.canDoCheckin(s.event, getContext())  || s.event.checked)
                        && (s.event.getPoll() == 1 || s.event.getPoll() == 2)
                        ) {
                pollLayout.setVisibility(View.VISIBLE);
                pollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null checks on the captured holder guard taps made after the event
                        // has been cleared.
                        if (s != null && s.event != null && s.event.checked) {
                            CommonFunctions.analyticsSendEvent("Evento", "Mostra poll", s.event.name, getActivity());
                            if (s.event.getPoll() == 2) {
                                CommonFunctionsEvent.getResultPooling(getActivity(), ((SchedaEventoExternalInfoFragment) getParentFragment()).pb, s.event);
                            } else {
                                instantPooling();
                            }
                        } else {
                            ((SchedaEventoExternalInfoFragment) getParentFragment()).alertDeviFareCheckin("Check-in dal poll");
                        }
                    }
                });
            } else if (s.event != null
                    && (
                            (s.event.getPoll() == 0)
                            ||
                            (!CommonFunctionsEvent.canDoCheckin(s.event, getContext()))
                                    && !s.event.checked )) {
                // Same hiding rule as in checkPoll: no poll, or check-in neither possible nor
                // done.
                pollLayout.setVisibility(View.GONE);
            }
        } else {
            // An organizer or a missing holder hides the poll row.
            pollLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the current poll for the event from poll.php with the stored uid and token and the
     * action get, then opens InstantPoolingGet with the poll JSON, the event id and the whole
     * event. The parent's progress bar, when present, is shown for the length of the request and
     * hidden in both listeners.
     */
    public void instantPooling() {
        if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null)
            ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(getActivity()));
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        // The id is sent as a string, and the same string is passed on to the launched activity.
        params.put("eid", s.event.id + "");
        params.put("action", "get");

        Response.Listener<String> responseListenerPolloing = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null)
                    ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.GONE);
                PLog.d("responseListenerPolloing:  " + response);
                // The response must hold a data field whose string is itself JSON with a poll key.
                // A null parse result is ignored, and a missing key ends in the JSONException
                // handler without any message to the user.
                JSONObject jsonObj = JSONParser.getObject(response);
                if (jsonObj != null) {
                    try {
                        PLog.d(jsonObj.getString("data"));
                        JSONObject dataObj = JSONParser.getObject(jsonObj.getString("data"));
                        PLog.d(dataObj.getString("poll"));

                        //mostro il poll
                        Intent intent = new Intent(getActivity(), InstantPoolingGet.class);
                        intent.putExtra("poll", dataObj.getString("poll"));
                        intent.putExtra("eid", s.event.id + "");
                        // NO_HISTORY drops the poll activity from the back stack once the user
                        // leaves it, so going back lands on this screen.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Gson gson = new Gson();
                        // The event travels as Gson JSON text, so the receiver has to deserialize
                        // it as Event.
                        intent.putExtra("event", gson.toJson(s.event, Event.class));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener errorListenerPoll = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null)
                    ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.GONE);
                // Errors are only reported to the crash log; the user sees the progress bar
                // disappear and no message.
                String message = "Errore listener pooling: " + error.toString() + " --- " + error.getMessage();
                PLog.sendException(new RuntimeException(message));
            }
        };

        // A synchronous throw from getRequest ends here with a connection-error toast, while
        // network failures go to errorListenerPoll instead.
        try {
            CommonFunctions.getRequest("poll.php", responseListenerPolloing, errorListenerPoll, params, true, getActivity());
        } catch (Exception e) {
            // Debug builds print the stack trace and release builds send it to Crashlytics.
            if (PLog.isDebuggable())
                e.printStackTrace();
            else Crashlytics.getInstance().core.logException(e);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Gestisce l'eventuale notifica push arrivata per l'evento mostrato
     * @param a Activity scheda evento
     */
    public void handlePushForEvent(final Activity a){

        // Consumes the push state kept in MainActivity's static fields when it targets this event,
        // meaning s.eid equals eventidFromPush. Type 4 with the checkin flag starts a check-in
        // through responseListenerCheckinV2; type 4 without the flag leaves the state untouched;
        // types 0, 2, 3, 10 and 11 only clear it. Resetting to -1 makes the push one-shot, so
        // later calls, including those from the response listeners, find no match.
        try {
            PLog.d("controllo se è arrivata una push " + s.eid + " - " + MainActivity.eventidFromPush+" + "+MainActivity.typeNotification+" "+ MainActivity.checkin);
            //controllo se id dell'evento scelto è uguale a quello della notifica ed il tipo è corretto
            if(s.eid == MainActivity.eventidFromPush && MainActivity.typeNotification == 4) {
                //controllo se devo fare il checkin: c'è il flag checkin a true
                if(MainActivity.checkin) {
                    // The check-in request is started before the static fields are reset; when its
                    // listener calls this method again the state is already cleared, so the
                    // check-in does not repeat.
                    s.faiCheckin("Check-in dalla push", responseListenerCheckinV2);
                    MainActivity.checkin = false;
                    MainActivity.typeNotification = -1;
                    MainActivity.eventidFromPush = -1;
                }
            } else if(s.eid == MainActivity.eventidFromPush && (MainActivity.typeNotification == 3 || MainActivity.typeNotification == 2
                    || MainActivity.typeNotification == 0)) {
                MainActivity.checkin = false;
                MainActivity.typeNotification = -1;
                MainActivity.eventidFromPush = -1;
            } else if(s.eid == MainActivity.eventidFromPush && (MainActivity.typeNotification == 11 || MainActivity.typeNotification == 10)) {
                PLog.d("eventIDFromPush: "+MainActivity.eventidFromPush);
                MainActivity.typeNotification = -1;
                MainActivity.eventidFromPush = -1;
            }
        } catch (Exception e) {
            // Any exception is logged rather than thrown, so push handling cannot break screen
            // creation; debug builds print it and release builds send it to Crashlytics.
            if (!PLog.isDebuggable())
                Crashlytics.logException(e);
            else e.printStackTrace();
        }
    }


    //Listener chiamato in seguito ad un checkin
    Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyDoCheckinResponse: " + response);
            // The shared progress bar is hidden only while the holder's activity still exists.
            if (getParentFragment() != null && s.getActivity()!=null && s.pb != null) {
                s.pb.setVisibility(View.GONE);
            }
            try {
                JSONObject jsonObj = new JSONObject(response);
                // Any non-zero error leaves the UI as it was; a body that is not a JSON object
                // with an integer error field only prints the JSONException.
                if(jsonObj.getInt("error") == 0) {
                    agendaCheckin.setText(getString(R.string.checked));
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_con_checkin", s.event.name);
                    imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                    if (s.buttonBookmarkToolbar != null)
                        s.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers_active);
                    // Every session entry that shares the macro_id becomes checked, not only the
                    // one shown here.
                    for (Event e: PineventApplication.getInstance().getSession().listaEventi){
                        if(e.macro_id == s.event.macro_id){
                            e.checked = true;
                        }
                    }

                    // Set before agendaCheckinListener below, which reads checked to choose the
                    // checked label and icon.
                    s.event.checked = true;
                    // Called again so any push state for this event is cleared now that the
                    // check-in succeeded.
                    handlePushForEvent(getActivity());
                    final BlockAlert blockAlert = new com.elnemex.components.BlockAlert(getActivity());
                    String addTitle = "Check-in effettuato";
                    String addBody = "Ora che hai effettuato il check-in, vuoi condividere l'evento?";
                    blockAlert.setHeaderTitle(addTitle);
                    blockAlert.setHeaderMessage(addBody);
                    // Item id 0 shares the event and id 1 only closes the dialog.
                    blockAlert.add(0, "OK", 0);
                    blockAlert.add(1, "Annulla", 1);
                    blockAlert.setOnItemSelectedListener(
                            new BlockAlert.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(final BlockItem item) {
                                    switch (item.getItemId()) {
                                        case 0:
                                            //condividi
                                            CommonFunctionsEvent.shareEvent(s.event, (BaseActivity) getActivity(), s.buttonShareToolbar, ((SchedaEventoExternalInfoFragment)getParentFragment()).twitterButton);
                                            break;
                                        case 1:
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                    );
                    blockAlert.show();
                    // pushFlag -1 only refreshes the labels and the click handler and never saves
                    // the event automatically.
                    agendaCheckinListener(getActivity(), -1);
                    //refresco partecipanti se visibili
                    if (s != null && s.isAdded() && PineventApplication.getInstance().isPartecipantsVisible()) {
                        s.refreshPartecipantsList();
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Prepares the description WebView with a transparent background so the card shows through,
     * text scaled down (90 percent zoom from API 14, the SMALLER size before that), and JavaScript
     * enabled. The Event argument is only logged.
     */
    public void setWebView(Event e) {
        wv.setBackgroundColor(Color.TRANSPARENT); // webView background transparent
        PLog.d("Mostra info - selectedEvent: " + e);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wv.getSettings().setTextZoom(90);
        } else {
            wv.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        }
        final WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Prima apertura della schermata scheda evento
     * */
    public void refresh() {

        PLog.d("refresh..");
        // paid holds the price: -1 shows FREE, 0 shows TICKET, -2 shows the reserved string, and
        // any other value is shown as an amount, so 15 becomes 15€.
        if (s.event.paid == -1) {
            price.setText("FREE");
        } else if (s.event.paid == 0) {
            price.setText("TICKET");
        } else if (s.event.paid == -2) {
            price.setText(getString(R.string.riservato));
        } else {
            price.setText(s.event.paid + "€");
        }
        setWebView(s.event);
        // A shared helper fills the icon, featured mark, organizer, date and name fields.
        CommonFunctionsEvent.fillCardCommonPart(s.event, getActivity(), icona, featured, organizzatore, data, nome);

        CommonFunctionsEvent.clickCondividi((BaseActivity) getActivity(), s.event, imageButtonShare, s.buttonShareToolbar , ((SchedaEventoExternalInfoFragment)getParentFragment()).twitterButton, Constants.sourceFunctions.EVENT_DETAIL);


        // The handler is always installed with -1 first. The second call, with 1, runs only when
        // s.agenda is 1, and then saves the event to the agenda if it can only be saved and is not
        // saved yet.
        agendaCheckinListener(getActivity(), -1);             // sono nella prima schermata della scheda evento


        PLog.d("agenda: "+s.agenda);
        if (s.agenda == 1){
            agendaCheckinListener(getActivity(), 1);
        }

        // The place row is hidden when the place is null or empty, and always for the WEBINAR4 and
        // WEBINAR7 types.
        if (s.event.place == null || s.event.place.equals("") || s.event.type == Constants.tipoEventi.WEBINAR4 || s.event.type == Constants.tipoEventi.WEBINAR7) {
            layoutPlace.setVisibility(View.GONE);
        } else {
            if (s.event.location != null && !s.event.location.equals("")) {
                // With a location the text reads "location - place", underlined and in the accent
                // colour so it looks like a link.
                place.setText(Html.fromHtml("<u>" + s.event.location + " - " + s.event.place + "</u>"));
            } else {
                place.setText(Html.fromHtml("<u>" + s.event.place + "</u>"));
            }
            place.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
            place.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                    // A latitude or longitude of -1 means no coordinates, and then the tap does
                    // nothing. Otherwise a URI such as geo:45.0,9.0?q=place is opened, limited to
                    // the maps app package and only if that app can handle it.
                    if (s.event != null && s.event.latitude != -1 && s.event.longitude != -1 && s.event.place != null) {
                        Uri gmmIntentUri = Uri.parse("geo:" + s.event.latitude + "," + s.event.longitude + "?q=" + s.event.place);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    }
                }
            });
        }
        Calendar calendarStart = null;
        Calendar calendarEnd = null;
        // Timestamps are Unix seconds, multiplied by 1000 for Calendar; either one may be null.
        if (s.event.getTimestampStart() != null) {
            Long unixSeconds1 = s.event.getTimestampStart();
            calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(unixSeconds1 * 1000);
        }
        if (s.event.getTimestampEnd() != null) {
            Long unixSeconds2 = s.event.getTimestampEnd();
            calendarEnd = Calendar.getInstance(Locale.ENGLISH);
            calendarEnd.setTimeInMillis(unixSeconds2 * 1000);
        }
        // On the same calendar day one line is shown and time2 is hidden: a start at 18:00 and an
        // end at 21:30 give "EEE, dd MMM yyyy 18:00  - 21:30 ". Otherwise the start and end each
        // get a full line.
        if (calendarStart != null && calendarEnd != null && calendarStart.get(Calendar.YEAR) == calendarEnd.get(Calendar.YEAR)
                && calendarStart.get(Calendar.MONTH) == calendarEnd.get(Calendar.MONTH)
                && calendarStart.get(Calendar.DAY_OF_MONTH) == calendarEnd.get(Calendar.DAY_OF_MONTH)) {
            Date resultdate = new Date(calendarStart.getTimeInMillis());
            // This formatter uses the default locale, so day and month names follow the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ");
            String date = sdf.format(resultdate);
            Date resultdate2 = new Date(calendarEnd.getTimeInMillis());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm ");
            String date2 = sdf2.format(resultdate2);
            time1.setText(date + " - " + date2);
            time2.setVisibility(View.GONE);

        } else {
            time2.setVisibility(View.VISIBLE);
            // A missing start leaves time1 with its layout text, and a missing end leaves time2
            // visible but unchanged.
            if (calendarStart != null) {
                Date resultdate = new Date(calendarStart.getTimeInMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ");
                String date = sdf.format(resultdate);
                time1.setText(date);
            }
            if (calendarEnd != null) {
                Date resultdate2 = new Date(calendarEnd.getTimeInMillis());
                SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ");
                String date2 = sdf2.format(resultdate2);
                time2.setText(date2);
            }
        }

        // The two arrays are parallel: the name for a category id sits in categorie at the same
        // index as that id in categorie_id.
        String[] eventcategories = getResources().getStringArray(R.array.categorie);
        String[] eventcategoryids = getResources().getStringArray(R.array.categorie_id);
        List<String> eventcategoryids_list = new ArrayList<>(Arrays.asList(eventcategoryids));
        String mytextCategories = "";
        // Builds a comma-separated list of names: ids found at indices 0 and 2 give "name0,
        // name2", in the order of eventCategory.
        for (int i = 0; i < s.event.eventCategory.size(); i++) {
            int indexCat = eventcategoryids_list.indexOf(String.valueOf(s.event.eventCategory.get(i)));
            // a category newer than the app's list has no name here
            if (indexCat < 0)
                continue;
            if (mytextCategories.equals(""))
                mytextCategories = eventcategories[indexCat];
            else
                mytextCategories = mytextCategories + ", " + eventcategories[indexCat];
        }
        category.setText(mytextCategories);
        // Opens the event link in a Custom Tab tinted with s.colour and using slide animations. A
        // null or empty link is ignored, and a failed launch is only logged.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.d("click url: " + s.event.link);
                if (s.event.link != null && !s.event.link.equals("")) {
                    CommonFunctions.analyticsSendEvent("Evento", "Maggiori info", s.event.name, getActivity());
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        int colorInt = ContextCompat.getColor(getActivity(), s.colour);
                        builder.setToolbarColor(colorInt);
                        builder.setStartAnimations(getActivity(), R.anim.pull_in_right, R.anim.push_out_left);
                        builder.setExitAnimations(getActivity(), R.anim.pull_in_left, R.anim.push_out_right);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(s.event.link));
                    } catch (Exception ex) {
                        if (PLog.isDebuggable())
                            ex.printStackTrace();
                        else Crashlytics.getInstance().core.logException(ex);
                    }
                }
            }
        });
        // Every link tapped inside the description goes to an external ACTION_VIEW activity;
        // returning true keeps the WebView itself on the description.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PLog.d("click url: " + url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

        });
        // The description is loaded as raw HTML with no base URL, after a style block. When desc
        // is null, the connection-error text is shown instead at 14px.
        if (s.event.desc != null)
            wv.loadDataWithBaseURL(null, "<style type=\"text/css\">@font-face {} @font-face {font-weight: bold; }</style>" + s.event.desc, "text/html", "utf-8", null);
        else
            wv.loadDataWithBaseURL(null, "<style type=\"text/css\">@font-face {} @font-face {font-weight: bold; }</style><style>body{font-size:14px;}</style><body>" + getString(R.string.errore_connessione) + "</body>", "text/html", "utf-8", null);

    }


    /**
     * Switches the card and toolbar buttons to the saved state. Each view is null-checked, so it
     * also runs when onCreateView left the views unbound.
     */
    public void updateButtonBookmark(){
        if (agendaCheckin != null)
            agendaCheckin.setText(getString(R.string.saved));
        if (imageButtonBookmark != null)
            imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);
        if (getParentFragment() != null
                && s.getActivity() != null
                && s.buttonBookmarkToolbar != null)
            s.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers_active);
    }

    /**
     * Gestore di un click sul pulsante della scheda evento.
     * A seconda dell'evento il pulsante salva o rimuove l'evento dall'agenda
     * oppure effettua il check-in.
     * @param from
     */
    public void bookmarkAction(final Activity a, String from){
        // true means the button checks in and false means it saves or removes from the agenda;
        // theEventIsChecked then reads the matching flag, checked or fav.
        final boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(s.event, getContext());

        boolean theEventIsChecked = checkin ? s.event.checked : s.event.fav;

        PLog.d("checkin: " + checkin + ", e.fav: " + s.event.fav);

        if(!checkin) {
            if (theEventIsChecked) {
                // RIMUOVI AGENDA
                agendaCheckin.setText(getString(R.string.save));
                imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                if (s.buttonBookmarkToolbar != null)
                    s.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers);

                Response.Listener<String> responseListenerRemove = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("MyRestResponse: " + response);
                        s.event.fav = false;
                        handlePushForEvent(getActivity());
                    }
                };
                CommonFunctionsEvent.rimuoviPreferito(s.event, a, responseListenerRemove, containerLayout);
                // The participant list is refreshed only when it is visible.
                if (s != null && s.isAdded() && PineventApplication.getInstance().isPartecipantsVisible()) {
                    s.refreshPartecipantsList();
                }
            } else {
                // AGGIUNGI AGENDA
                PLog.d("click2");
                // from records where the save came from, such as "Aggiunto in agenda" from the
                // button or "In agenda dalla push" from the push path.
                aggiungiPreferito(from);
                if (s != null && s.isAdded() && PineventApplication.getInstance().isPartecipantsVisible()) {
                    s.refreshPartecipantsList();
                }

            }
        }
        else {
            // In check-in mode an event that is already checked does nothing, so check-in is never
            // undone here.
            if (!theEventIsChecked) {
                //CHECKIN
                PLog.d("click");

                s.faiCheckin("Check-in dalla lista", responseListenerCheckinV2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 123: when it returns OK with the id of the event shown, the event
        // is marked checked and the view updated. A result for another event, or one without data,
        // is ignored because the -1 default never equals a real id.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (s.event.id == data.getIntExtra("id_event", -1)) {
                        s.event.checked = true;
                        updateViewAfterCheckIn();
                    }
                }
            }
        }
    }


    /**
     * Clears the parent's flag for the visible check-in button, sets the checked icon and label,
     * then offers sharing.
     */
    private void updateViewAfterCheckIn() {
        ((SchedaEventoExternalInfoFragment) getParentFragment()).pulsenteCheckinVisbile = false;
        imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
        agendaCheckin.setText(getString(R.string.checked));
        showSharePopup(s.event);
    }

    /**
     * Show popup that shares an event after the checkin has been done
     * @param event Event
     */
    private void showSharePopup(final Event event){
        // Same dialog as in responseListenerCheckinV2: item 0 shares through the toolbar share
        // button and the parent's twitterButton, and item 1 closes it.
        BlockAlert blockAlert = new com.elnemex.components.BlockAlert(getActivity());
        String addTitle = "Check-in effettuato";
        String addBody = "Ora che hai effettuato il check-in, vuoi condividere l'evento?";
        blockAlert.setHeaderTitle(addTitle);
        blockAlert.setHeaderMessage(addBody);
        blockAlert.add(0, "OK", 0);
        blockAlert.add(1, "Annulla", 1);
        blockAlert.setOnItemSelectedListener(
                new BlockAlert.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final BlockItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                //condividi
                                CommonFunctionsEvent.shareEvent(event, (BaseActivity)getActivity(), s.buttonShareToolbar, ((SchedaEventoExternalInfoFragment)getParentFragment()).twitterButton);
                                break;
                            case 1:
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        blockAlert.show();
    }


    /**
     * Determina l'azione da performare alla pressione del pulsante della scheda evento.
     */
    public void agendaCheckinListener(final Activity activity, int pushFlag) {
        // The click handler is installed again on every call and always goes to bookmarkAction,
        // which checks the mode again at click time.
        imageButtonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkAction(activity, "Aggiunto in agenda");
            }
        });
        final boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(s.event, getContext());
        boolean theEventIsChecked = checkin ? s.event.checked : s.event.fav;
        PLog.d(activity, "checkin: " + checkin + ", e.fav: " + s.event.fav+", e.checked: "+ s.event.checked);

        // An event that is already checked in always shows the checked label and icon, whatever
        // the mode.
        if (s.event.checked) {
            agendaCheckin.setText(activity.getString(R.string.checked));
            imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
            PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_con_checkin", s.event.name);
        } else {
            // USER HAS NOT CHECKED IN
            if (!checkin) {
                if (theEventIsChecked) {
                    // In the saved state it also reports SAVED_IN_AGENDA to analytics, but only
                    // when the session has a mail.
                    updateButtonBookmark();
                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null) {
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), s.event.id + "", "SAVED_IN_AGENDA", getContext());
                    }
                } else {
                    // USER CAN SAVE THIS EVENT ONLY
                    agendaCheckin.setText(activity.getString(R.string.save));
                    imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                    if (s.buttonBookmarkToolbar != null)
                        s.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers);

                    // pushFlag 1 saves an unsaved event automatically, as refresh does when
                    // s.agenda is 1; -1 never saves it.
                    if (pushFlag == 1) {
                        bookmarkAction(activity, "In agenda dalla push");
                    }
                }
            } else {
                // USER HAS NOT CHECKED IN BUT CAN

                PLog.d("Posso fare checkin");

                if (theEventIsChecked) {
                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null) {
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), s.event.id + "", "CHECKED", getContext());
                    }
                    agendaCheckin.setText(activity.getString(R.string.checked));
                    imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                    if (s.buttonBookmarkToolbar != null)
                        s.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers_active);
                } else {
                    // CHECK IN
                    ((SchedaEventoExternalInfoFragment) getParentFragment()).pulsenteCheckinVisbile = true;
                    agendaCheckin.setText(activity.getString(R.string.checkin_maiuscolo));
                    imageButtonBookmark.setImageResource(R.drawable.btn_checkin);
                    if (s.buttonBookmarkToolbar != null)
                        s.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers);
                }
            }
        }

        // The toolbar button copies the card button by clicking it, so both go through
        // bookmarkAction.
        if (s.buttonBookmarkToolbar != null) {
            s.buttonBookmarkToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageButtonBookmark.performClick();
                }
            });
        }
    }


    /**
     * Listener chiamato in seguito al salvataggio dell'evento in agenda
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyRestResponse: " + response);
            s.event.fav = true;
            updateButtonBookmark();
            handlePushForEvent(getActivity());
        }
    };

    public void aggiungiPreferito(String from) {
        // Sends the save through the shared helper; responseListenerFavourite finishes the UI
        // update when it answers.
        CommonFunctionsEvent.aggiungiPreferito(s.event, getActivity(), responseListenerFavourite, containerLayout, from);
    }
}
