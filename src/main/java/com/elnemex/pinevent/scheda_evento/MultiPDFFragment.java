/*
 * Shows the PDF slides attached to an event inside a parent event screen, either as one embedded
 * viewer or as a card list. getPdf fetches the PDFs from get_pdf.php, stores them on the parent's
 * event and calls checkIfBlur. checkIfBlur either shows them at once through loadFragment or, when
 * the event asks for an organizer follow, first queries newsletter_status.php and may cover the
 * area with a tappable teaser image. The teaser leads through Twitter login, a follow prompt or a
 * newsletter form whose result returns through onActivityResult to postNewsletterStatus, and these
 * paths end in loadFragment once access is granted. The parent fragment and progress bar must be
 * set through newInstance before the view is created, and every method here reads or writes the
 * parent's event object.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdflib.PDFFragment;
import com.elnemex.adapters.PdfCardListAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.RelationshipContainer;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PdfCommonFunctions;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class MultiPDFFragment extends Fragment {
    /**
     * Parent event screen. It supplies the event whose PDF list is read and written here, the
     * progress bar handed to PDFFragment, the Twitter login button and the follow calls. Only
     * newInstance sets it.
     */
    SchedaEventoFragmentCommon parentFragment;
    TextView placeholder;
    /**
     * Holds the teaser images added by setBlurImage; loadFragment hides it once the slides may be
     * shown.
     */
    FrameLayout containerForBlur;
    /**
     * Hosts the child PDFFragment for a single PDF; it is hidden whenever the card list or a
     * placeholder message is shown instead.
     */
    FrameLayout frame;
    Button buyButton;
    /**
     * Loading indicator supplied by newInstance and shared with the card adapter, the buy button
     * helper and the follow calls; this class checks it for null before each visibility change it
     * makes itself.
     */
    public RelativeLayout progressBar;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Public no-argument constructor, as Android requires for fragments; it leaves parentFragment
     * null, so newInstance is the way to build a usable instance.
     */
    public MultiPDFFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View fragmentView =inflater.inflate(R.layout.multi_pdf, container, false);
        // With no parent fragment the layout is inflated, but no view is bound and nothing is
        // loaded.
        if (parentFragment != null) {
            placeholder = (TextView) fragmentView.findViewById(R.id.placeholder);
            recyclerView = (RecyclerView) fragmentView.findViewById(R.id.pdfview);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout);
            frame = (FrameLayout) fragmentView.findViewById(R.id.frame);
            containerForBlur = (FrameLayout) fragmentView.findViewById(R.id.container_for_blur);
            containerForBlur.setVisibility(View.GONE);
            buyButton = (Button) fragmentView.findViewById(R.id.buyButton);
            // Pull-to-refresh reruns the same fetch; the posted runnable has zero delay, so getPdf
            // runs on a later turn of the main loop rather than inside the listener.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPdf();
                        }
                    }, 0);
                }
            });
            // Initial load; the reply arrives asynchronously and goes on to checkIfBlur.
            getPdf();
        }
        return fragmentView;
    }

    /**
     * Builds a fresh PdfCardListAdapter over the whole event on each call and toggles the
     * placeholder: a null or empty PDF list shows it, any other list hides it. Nothing happens
     * when the event is null.
     */
    public void refreshListPdf() {
        if (parentFragment.event != null) {
            PLog.d("refreshListPdf: " + parentFragment.event.getListaPartecipanti());
            PdfCardListAdapter adapter = new PdfCardListAdapter(getActivity(), parentFragment.event, progressBar);
            recyclerView.setScrollContainer(false);
            recyclerView.setAdapter(adapter);
            if (parentFragment.event.getPdfList() != null && parentFragment.event.getPdfList().size() > 0) {
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(View.GONE);
            } else {
                placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the event's PDFs. A good reply replaces the event's PDF list and hands on to
     * checkIfBlur. The expected shape, as parsed below, is {"data":{"status":0,"pdf":[...]}}, or
     * an "errors" object with its own status. A reply without data, or with a data status other
     * than 0, leaves the previous list and screen untouched.
     */
    public void getPdf() {
        try {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            // Request parameters: user id, device id, event id, stored token and the action get.
            Map<String, String> mParams = new HashMap<>();
            mParams.put("uid", "" + PineventApplication.getInstance().getSession().getId());
            mParams.put("udid", PineventApplication.getInstance().getDeviceId_2());
            mParams.put("eid", "" + parentFragment.event.id);
            mParams.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
            mParams.put("action", "get");
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d("Response: " + response);
                    // Parsing is skipped when the fragment is detached, since it leads to view
                    // updates and getActivity calls.
                    if (getActivity() != null && PineventApplication.getInstance() != null) {
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        JSONObject jsonObjectResponse;
                        JSONObject jsonObjectData = null;
                        List<Pdf> pdfList = new ArrayList<>();
                        try {
                            jsonObjectResponse = new JSONObject(response);
                            try {
                                // getJSONObject throws when data is absent, so the catch below is
                                // the path taken by error replies.
                                jsonObjectData = jsonObjectResponse.getJSONObject("data");
                            } catch (JSONException e) {
                                try {
                                    JSONObject jsonObjectError = jsonObjectResponse.getJSONObject("errors");
                                    // The code logs a status of -2 as an authentication failure
                                    // and leaves the screen as it was; other statuses are not
                                    // handled.
                                    if (jsonObjectError.getInt("status") == -2) {
                                        PLog.d("Authentication failed - gestito");
                                    }
                                } catch (JSONException e1) {
                                    PLog.sendException(e1);
                                }
                            }
                            // getInt throws when data has no status; the outer catch then logs it
                            // and no list is stored.
                            if (jsonObjectData != null && jsonObjectData.getInt("status") == 0) {
                                // getJSONArray throws rather than returning null when pdf is
                                // missing, so the null check below always passes once this line
                                // returns.
                                JSONArray arrayPdf = jsonObjectData.getJSONArray("pdf");
                                if (arrayPdf != null) {
                                    // Both branches build the same list. An empty "pdf" array
                                    // stores an empty list, which loadFragment shows as an empty
                                    // list with its placeholder.
                                    if (arrayPdf.length() == 1) {
                                        //ha un solo pdf ---> VIEW PDF
                                        JSONObject pdf = (JSONObject) arrayPdf.get(0);
                                        // For example, a one-element array gives a one-item list,
                                        // which loadFragment sends to setPdfFragmentWithoutBlur;
                                        // two or more elements go to the card list.
                                        pdfList.add(CommonFunctionsEvent.fromJsonObjectToPdf(pdf));
                                        parentFragment.event.setPdfList(pdfList);
                                        // Runs before the spinner is hidden below, and checkIfBlur
                                        // may start a second request.
                                        checkIfBlur();
                                    } else {
                                        //ha più pdf ---> LISTA PDF
                                        for (int i = 0; i < arrayPdf.length(); i++) {
                                            JSONObject pdf = (JSONObject) arrayPdf.get(i);
                                            pdfList.add(CommonFunctionsEvent.fromJsonObjectToPdf(pdf));
                                        }
                                        parentFragment.event.setPdfList(pdfList);
                                        checkIfBlur();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or mapping failure is logged and the old list kept; the
                            // spinner is still hidden below.
                            PLog.sendException(e);
                        }
                    }
                    // Runs whether or not the reply was parsed, so every reply ends the spinner.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            };

            Response.ErrorListener listenerError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network or server errors end both loading indicators and are logged; no
                    // message is shown and the list stays as it was.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);

                    PLog.sendException(new RuntimeException("Errore listener event detail v2: " + volleyError.toString() + " --- " + volleyError.getMessage()));

                }
            };
            try {
                // A synchronous failure while building or queuing the request is the only case
                // here that shows the connection-error toast.
                CommonFunctions.getRequest("get_pdf.php", listener, listenerError, mParams, true, getActivity());
            } catch (Exception e) {
                PLog.sendException(e);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Failures while reading the session or event for the parameters land here and are
            // only logged.
            PLog.sendException(e);
        }
    }

    /**
     * Chooses what the single-PDF view shows from the event phase and the first PDF's flags. A
     * disabled PDF gives the disabled message in each phase. Otherwise, an ended event shows the
     * slide only when the app makes slides always available, else the finished message with a buy
     * or download button. A not-yet-started event shows it only if the PDF is visible before the
     * start. A running event shows it when the PDF needs no check-in or the user has checked in.
     * Example: running, check-in required, not checked in gives the check-in message with the
     * frame hidden.
     */
    public void setPdfFragmentWithoutBlur() {
        // The VIEW_SLIDE analytics event is sent on each call, before the outcome is known, and
        // only when the session has an email.
        if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "VIEW_SLIDE", getContext());

        // In this class it is reached only from loadFragment with a one-item list.
        Pdf pdf = parentFragment.event.getPdfList().get(0);
        //L'evento è terminato (senza data di fine non lo è)
        if (parentFragment.event.dataObjectEnd != null && Utils.addHourToDate(parentFragment.event.dataObjectEnd).before(Utils.getDateAndHourOfToday())) {
            if (!pdf.isEnable()) {
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                frame.setVisibility(View.GONE);
                buyButton.setVisibility(View.INVISIBLE);
            } else {
                if (!PineventApplication.getInstance().isSlideAlwaysAvailable()) {
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_for_event_finished));
                    frame.setVisibility(View.GONE);
                    // PdfCommonFunctions sets up the button from the event, the PDF, its id and
                    // the progress bar; this is the one outcome where the button is not simply
                    // made invisible.
                    PdfCommonFunctions.buttonBuyDownload(buyButton, parentFragment.event, pdf, progressBar, getContext(), pdf.getPdfId());
                } else {
                    showSlide(pdf);
                }
            }
        } else {
            //Non ancora iniziato
            if (parentFragment.event.dataObject.after(Utils.getDateAndHourOfToday())) {
                if (!pdf.isEnable()) {
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                    frame.setVisibility(View.GONE);
                    buyButton.setVisibility(View.INVISIBLE);

                } else {
                    if (!pdf.isPdfVisibleBeforeStartingEvent()) {
                        placeholder.setVisibility(View.VISIBLE);
                        placeholder.setText(getText(R.string.text_slide_card_before_event));
                        buyButton.setVisibility(View.INVISIBLE);
                        frame.setVisibility(View.GONE);
                    } else {
                        showSlide(pdf);

                    }
                }
                //L'evento è in corso
            } else {
                if (!pdf.isEnable()) {
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                    frame.setVisibility(View.GONE);
                    buyButton.setVisibility(View.INVISIBLE);

                    //Devo verificare che l'utente abbia fatto checkin ed in caso lo faccio vedere quel pdf
                } else {
                    // Check-in is demanded only when the PDF is not flagged visible without it and
                    // the event is not marked as checked.
                    if ((!pdf.ispdfVisibleAlsoWithoutCheckin()) && (!parentFragment.event.checked)) {
                        placeholder.setVisibility(View.VISIBLE);
                        placeholder.setText(getText(R.string.text_slide_card_have_to_checkin));
                        buyButton.setVisibility(View.INVISIBLE);
                        frame.setVisibility(View.GONE);
                    } else {
                        showSlide(pdf);
                    }
                }
            }
        }
    }

    /**
     * The buy button and placeholder are hidden, and a new PDFFragment, using the parent's progress
     * bar, replaces the one R.id.frame held (a reload shows the slide once).
     */
    private void showSlide(Pdf pdf) {
        buyButton.setVisibility(View.INVISIBLE);
        placeholder.setVisibility(View.INVISIBLE);
        frame.setVisibility(View.VISIBLE);
        PDFFragment fr = new PDFFragment();
        fr.pdf = pdf;
        fr.event = parentFragment.event;
        fr.showFabAndArrow = true;
        fr.progressBar = parentFragment.pb;
        getChildFragmentManager().beginTransaction().replace(R.id.frame, fr, "tag").commitAllowingStateLoss();
    }

    /**
     * Covers the slide area with a tappable teaser image whose click runs the given listener. One
     * PDF uses the slide_screen drawable and hides the frame. More than one uses list_pdf and
     * makes the frame visible. An empty list adds nothing. Each call adds another ImageView to
     * containerForBlur, and the FrameLayout draws the newest on top.
     */
    public void setBlurImage(View.OnClickListener listener) {
        PLog.d("setBlurImage");
        if (parentFragment.event.getPdfList().size() == 1) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.slide_screen);
            frame.setVisibility(View.GONE);
            containerForBlur.addView(imageView);
            containerForBlur.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(listener);

        } else {
            if (parentFragment.event.getPdfList().size() > 1) {
                PLog.d("blur lista");
                frame.setVisibility(View.VISIBLE);
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageResource(R.drawable.list_pdf);
                containerForBlur.addView(imageView);
                containerForBlur.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(listener);
            }
        }
    }

    /**
     * Shared end of the access paths. It hides the teaser container, then shows one PDF through
     * setPdfFragmentWithoutBlur or, for zero or several, the card list with the frame hidden. The
     * event's PDF list must already be set, as getPdf does before calling checkIfBlur.
     */
    public void loadFragment() {
        PLog.d("no blur");
        containerForBlur.setVisibility(View.GONE);
        if (parentFragment.event.getPdfList().size() == 1) {
            //Pdf unico
            setPdfFragmentWithoutBlur();
        } else {
            // Always true in this branch, so the list path takes both empty and multi-PDF lists.
            if (parentFragment.event.getPdfList().size() != 1) {
                //Lista pdf (vuota: il placeholder)
                PLog.d("no blur lista");
                refreshListPdf();
                frame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides between showing the PDFs now and gating them. With no follow requirement, or an
     * empty or null organizer screen name, loadFragment runs at once. Otherwise
     * newsletter_status.php is asked. Error 0 with visibility true loads the slides, and error 0
     * with visibility false starts the follow-or-newsletter flow. Any other reply leaves the area
     * as it was. Example: showPdfAfterFollow true with a non-empty screen name sends the request,
     * while the same flag with an empty name loads at once.
     */
    public void checkIfBlur() {
        if (parentFragment.event != null) {
            PLog.d("ho fatto checkin nell'evento");
            if ((parentFragment.event != null)
                    && (!parentFragment.event.isShowPdfAfterFollow() || parentFragment.event.screenNameOrganizer == null
                    || parentFragment.event.screenNameOrganizer.equals(""))) {
                loadFragment();
            } else if (parentFragment.event != null && parentFragment.event.isShowPdfAfterFollow()
                    && parentFragment.event.screenNameOrganizer != null && !parentFragment.event.screenNameOrganizer.equals("")) {
                PLog.d("verifico che l'utente non sia già iscritto alla newsletter");
                getNewsletterStatus(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        PLog.d("Newsletter Response: " + response);
                        try {
                            JSONObject jsonObjectFeed = new JSONObject(response);
                            if (jsonObjectFeed.getInt("error") == 0) { //La mail è presente, iscritto alla newsletter
                                if (jsonObjectFeed.getBoolean("visibility"))
                                    loadFragment();
                                else {
                                    PLog.d("devo chiedere di fare il follow prima di mostrare le slide");
                                    followOrNewsletterBeforeShowSlide();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Hides the spinner whatever the reply parsed to, including after a parse
                        // error.
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Queries newsletter_status.php with action get for the session email, the organizer screen
     * name and the event; the caller's listener reads the reply. Errors only hide the spinner and
     * log, so the slide area stays as it was.
     */
    public void getNewsletterStatus(Response.Listener<String> listener) {
        Map<String, String> mParams = new HashMap<>();
        mParams.put("uid", PineventApplication.getInstance().getSession().getId());
        mParams.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        mParams.put("twitter_organizer", parentFragment.event.screenNameOrganizer);
        mParams.put("eid", "" + parentFragment.event.id);
        mParams.put("email", PineventApplication.getInstance().getSession().getMail());
        mParams.put("action", "get");

        Response.ErrorListener listenerError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + volleyError.toString() + " --- " + volleyError.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("newsletter_status.php", listener, listenerError, mParams, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the given email, which comes from the newsletter form through onActivityResult, at
     * the same endpoint with action post. A reply with error 0 confirms with a toast and shows the
     * slides through loadFragment. Any other error value only hides the spinner, and a network
     * error shows the could-not-register toast.
     */
    public void postNewsletterStatus(String mail) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        Map<String, String> mParams = new HashMap<>();
        mParams.put("uid", PineventApplication.getInstance().getSession().getId());
        mParams.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        mParams.put("twitter_organizer", parentFragment.event.screenNameOrganizer);
        mParams.put("eid", "" + parentFragment.event.id);
        mParams.put("email", mail);
        mParams.put("action", "post");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // success
                PLog.d("Newsletter Response: " + response);
                try {
                    JSONObject jsonObjectFeed = new JSONObject(response);
                    if (jsonObjectFeed.getInt("error") == 0) { //La mail è stata aggiunta
                        Toast.makeText(getActivity(), getString(R.string.text_toast_newsletter_post_ok), Toast.LENGTH_LONG).show();
                        loadFragment();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener listenerError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + volleyError.toString() + " --- " + volleyError.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("newsletter_status.php", listener, listenerError, mParams, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog offered from the teaser when there is no Twitter session. It has three choices: log
     * in through Twitter (item 0), go back (1), or register for the organizer's newsletter instead
     * (2). Item ids match their positions, and the switch dispatches on the id.
     */
    public void deviFareLoginSuTwitter() {
        BlockAlert alert = new BlockAlert(getActivity());
        alert.setHeaderTitle(getString(R.string.title_dialog_slide));
        alert.setHeaderMessage(getString(R.string.text_dialog_login_su_twitter_per_slide));
        alert.add(0, getString(R.string.si), 0);
        alert.add(1, getString(R.string.no), 1);
        alert.add(2, getString(R.string.button_dialog_no_twitter), 2);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem blockItem) {
                switch (blockItem.getItemId()) {
                    case 0:
                        //Si
                        if (!PineventApplication.getInstance().getSession().isLogged()) {
                            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                                ((MainActivity) parentFragment.getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                            } else {
                                //lancio un intent alla main activity
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            // Marks the Twitter client for a join before the login starts; the
                            // login callback then joins and checks whether the user follows the
                            // organizer.
                            TwitterClient.getInstance().join = true;
                            PLog.d("join su twitter");
                            Callback<TwitterSession> callback = new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                                @Override
                                public void success(Result<TwitterSession> result) {
                                    PLog.d("onsuccess ");
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    // Reads the session from TwitterCore's session manager rather
                                    // than from the result, and joins with its user id and token.
                                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                    TwitterAuthToken authToken = session.getAuthToken();
                                    PLog.d("userid" + session.getUserId());
                                    PLog.d(session.getUserName());
                                    PLog.d(authToken.token);
                                    TwitterClient.loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, getActivity());
                                    retrofit2.Callback<RelationshipContainer> callbackFollow = new retrofit2.Callback<RelationshipContainer>() {
                                        @Override
                                        public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                                            RelationshipContainer relationshipContainer = response.body();
                                            if (progressBar != null)
                                                progressBar.setVisibility(View.GONE);
                                            PLog.d("showfollow - success");
                                            // A reply without relationship data changes nothing,
                                            // leaving the spinner hidden and the teaser in place.
                                            if (relationshipContainer != null && relationshipContainer.relationship != null && relationshipContainer.relationship.source != null) {
                                                PLog.d("follow - rel.source: " + relationshipContainer.relationship.source);
                                                Boolean visibility = relationshipContainer.relationship.source.following;
                                                PLog.d("following: " + relationshipContainer.relationship.source.following);

                                                // The follow state is stored on the event. True
                                                // loads the slides; false opens the follow prompt
                                                // and covers the area again with a teaser whose tap
                                                // reopens it.
                                                parentFragment.event.followOrganizer = visibility;
                                                if (visibility) {
                                                    PLog.d("following true after login");
                                                    loadFragment();
                                                } else {
                                                    alertDeviSeguireOrganizzatore();
                                                    setBlurImage(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            alertDeviSeguireOrganizzatore();
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                                            if (progressBar != null)
                                                progressBar.setVisibility(View.GONE);

                                            PLog.d("showfollow - failure " + t.getMessage());

                                        }
                                    };
                                    parentFragment.showFollow(parentFragment.event.screenNameOrganizer, null, progressBar, callbackFollow);
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                    PLog.d("failure");
                                }
                            };
                            // The callback is attached to the parent's Twitter login button first,
                            // and the click made in code then starts the login flow.
                            CommonFunctions.buttonTwitterLoginAndJoin(parentFragment.twitterLoginButton, callback);
                            parentFragment.twitterLoginButton.performClick();
                        }
                        break;
                    case 1:
                        //No, ritornare indietro

                        break;
                    case 2:
                        //voglio ricevere la newsletter inserendo la mia mail
                        BlockAlert alert = new BlockAlert(getActivity());
                        alert.setHeaderTitle(getString(R.string.slide));
                        alert.setHeaderMessage(String.format(getString(R.string.text_dialog_newsletter), parentFragment.event.organizer));
                        alert.add(0, getString(R.string.si), 0);
                        alert.add(1, getString(R.string.no), 1);
                        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(BlockItem blockItem) {
                                switch (blockItem.getItemId()) {
                                    case 0:
                                        //Si
                                        CommonFunctions.analyticsSendEvent("Newletter", "Open-Newletter", parentFragment.event.name, getActivity());

                                        Intent i = new Intent(getActivity(), FormNewsletter.class);
                                        i.putExtra("event_title", parentFragment.event.name);
                                        i.putExtra("eid", parentFragment.event.id);
                                        // Request code 4 is matched in onActivityResult, which
                                        // posts the returned email.
                                        startActivityForResult(i, 4);

                                        break;
                                    case 1:
                                        //No, ritornare indietro

                                        break;
                                }
                            }
                        });
                        alert.show();
                        break;
                    default:
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Prompt to follow the organizer, shown after a Twitter login or from the teaser when the user
     * does not follow yet. Accepting calls the parent's checkSessionAndFollow. Any reply that
     * reaches onResponse hides the spinner, shows the slides and confirms the follow in a toast,
     * while a failure is only logged.
     */
    public void alertDeviSeguireOrganizzatore() {//Dopo aver fatto il login su twitter
        PLog.d("alertDeviSeguireOrganizzatore");
        BlockAlert alert = new BlockAlert(getContext());
        alert.setHeaderTitle(getString(R.string.title_dialog_follow_organizer));
        alert.setHeaderMessage(String.format(getString(R.string.text_dialog_follow_organizer), parentFragment.event.screenNameOrganizer));
        alert.add(0, getString(R.string.response_dialog_follow), 0);
        alert.add(1, getString(R.string.no), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem blockItem) {
                switch (blockItem.getItemId()) {
                    case 0:
                        //Si
                        retrofit2.Callback<Tweet> callback = new retrofit2.Callback<Tweet>() {
                            @Override
                            public void onResponse(Call<Tweet> call, retrofit2.Response<Tweet> response) {
                                PLog.d("follow - success");
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                loadFragment();
                                Toast.makeText(getActivity(), "Ora segui " + parentFragment.event.screenNameOrganizer, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(Call<Tweet> call, Throwable t) {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.d("follow - failure " + t.getMessage());
                            }
                        };
                        parentFragment.checkSessionAndFollow(callback);

                        break;
                    case 1:
                        //No, ritornare indietro

                        break;
                    default:
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Asks, through the parent, whether the Twitter user follows the organizer. Following loads
     * the slides. Not following covers the area with a teaser whose tap opens the follow prompt. A
     * reply without relationship data changes nothing.
     */
    public void followBeforeShowSlide() {
        retrofit2.Callback<RelationshipContainer> callback = new retrofit2.Callback<RelationshipContainer>() {
            @Override
            public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                RelationshipContainer relationshipContainer = response.body();
                // Drops a reply that arrives after the fragment left its activity or after the
                // event was cleared.
                if (getActivity() !=null && parentFragment.event !=null){
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    PLog.d("showfollow - success");
                    if (relationshipContainer != null && relationshipContainer.relationship != null && relationshipContainer.relationship.source != null) {
                        PLog.d("follow - rel.source: " + relationshipContainer.relationship.source);
                        Boolean visibility = relationshipContainer.relationship.source.following;
                        parentFragment.event.followOrganizer = visibility;
                        if (visibility) {
                            loadFragment();
                        } else {
                            setBlurImage(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDeviSeguireOrganizzatore();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                PLog.d("showfollow - failure " + t.getMessage());
            }
        };
        parentFragment.showFollow(parentFragment.event.screenNameOrganizer, null, progressBar, callback);
        // The analytics event is sent when the check starts, not when its reply arrives.
        CommonFunctions.analyticsSendEvent("Newletter", "Follow-Twitter", parentFragment.event.name, getActivity());

    }

    /**
     * Runs when the newsletter check did not grant visibility. A Twitter session goes straight to
     * the follow check; otherwise a teaser is shown whose tap opens the Twitter login dialog.
     */
    public void followOrNewsletterBeforeShowSlide() {
        //vediamo lo stato della follow

        if (PineventApplication.getInstance().getSession().isTwitter()) {//se sono loggata su twitter
            PLog.d("Sono loggata su twitter");
            followBeforeShowSlide();
        } else {
            setBlurImage(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviFareLoginSuTwitter();
                }
            });
        }
    }

    public void onBackPressed() {
        // Back handling is handed to the parent's onBackPressedSuper.
        parentFragment.onBackPressedSuper();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: " + requestCode);
        // Only request code 4, from the newsletter form started in deviFareLoginSuTwitter, is
        // handled; other codes are only logged.
        switch (requestCode) {
            case 4:
                // Only a confirmed form posts the "mail" extra.
                if (resultCode == Activity.RESULT_OK) {
                    //Ho effettuato la registrazione
                    postNewsletterStatus(data.getStringExtra("mail"));

                }
                break;
        }
    }

    /**
     * The parent and progress bar are stored in fields, not in the arguments Bundle, which stays
     * empty. A fragment rebuilt through the no-argument constructor therefore has a null parent,
     * and onCreateView then loads nothing.
     */
    public static MultiPDFFragment newInstance(RelativeLayout progressBar, SchedaEventoFragmentCommon parentFragment) {
        MultiPDFFragment fragment = new MultiPDFFragment();
        fragment.progressBar = progressBar;
        fragment.parentFragment = parentFragment;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
