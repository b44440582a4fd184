/*
 * Shows the participants of the event held by the parent SchedaEventoFragmentCommon. The list
 * comes from the server and is shown through a filterable adapter. onCreateView binds the views
 * and, when the parent already has an event, calls getPartecipants. Its Volley response parses the
 * JSON into PinEventUser objects, stores them on the parent's event and calls refresh. refresh
 * rebuilds the adapter, search box, pull-to-refresh and placeholder, then calls
 * updatePartecipantiHeader, whose text depends on login, event timing, check-in and favourite
 * state. Every method reads or writes parentFragment.event, and adding a favourite starts a fresh
 * fetch.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.adapters.PartecipantListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are bound only when getParentFragment returns a SchedaEventoFragmentCommon; otherwise
 * every view field stays null.
 */
public class SchedaEventoPartecipantiFragment extends Fragment {
    TextView peopleViewTextHeader;
    public RecyclerView lista_user;
    /**
     * Host fragment that owns the shared event, the progress bar pb, the back-press fallback and
     * the bookmark button that this fragment updates.
     */
    private SchedaEventoFragmentCommon parentFragment;

    TextView placeHolder;
    LinearLayout containerLayout;
    SearchView searchView;
    SwipeRefreshLayout swipeRefreshLayout;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scheda_evento_partecipants_fragment, container, false);
        // The cast throws ClassCastException if the parent is some other fragment type, and gives
        // null when this fragment is not nested.
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();

        if(parentFragment != null) {
            searchView = (SearchView) v.findViewById(R.id.search_box);
            placeHolder = (TextView) v.findViewById(R.id.peopleViewPlaceholder);
            peopleViewTextHeader = (TextView)v.findViewById(R.id.peopleViewTextHeader);

            swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
            swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
            // The pull-to-refresh container starts hidden; refresh makes it visible only when at
            // least one participant is present.
            swipeRefreshLayout.setVisibility(View.GONE);

            lista_user = new RecyclerView(getActivity());
            lista_user = (RecyclerView) v.findViewById(R.id.peopleView);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            lista_user.setLayoutManager(layoutManager);

            containerLayout = (LinearLayout) v.findViewById(R.id.container);

            // Anonymous users start without the search box, but refresh later sets its visibility
            // from the participant count alone.
            if(!PineventApplication.getInstance().getSession().isLogged()) {
                searchView.setVisibility(View.GONE);
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The fetch starts only when the parent already holds an event; otherwise the list
            // stays empty until getPartecipants or refresh is called.
            if (getActivity() != null && parentFragment != null && parentFragment.event != null) {
                getPartecipants();
            }
        }
        return v;
    }



    /**
     * The first back press collapses an expanded search box and rebuilds the options menu; only
     * when the search is already iconified does the parent's onBackPressedSuper run.
     */
    public void onBackPressed() {
            if(searchView != null && !searchView.isIconified() ) {
                searchView.setIconified(true);
                getActivity().supportInvalidateOptionsMenu();
            } else {
                parentFragment.onBackPressedSuper();
            }
        }



    public void refresh(){

        // isAdded keeps getActivity and getString usable here. A new adapter is built on every
        // call, so any previous filter state is discarded.
        if(parentFragment != null && parentFragment.event != null && isAdded()) {
            PLog.d("refreshListPdf: " + parentFragment.event.getListaPartecipanti());
            final PartecipantListAdapter adapter_user = new PartecipantListAdapter(getActivity(), parentFragment.event);
            lista_user.setScrollContainer(false);
            lista_user.setAdapter(adapter_user);

            if (parentFragment.event != null && parentFragment.event.getListaPartecipanti() != null && parentFragment.event.getListaPartecipanti().size() > 0) {
                //sono presenti partecipanti, li mostro
                if (parentFragment.event.getListaPartecipanti().size() > 3) {
                    searchView.setVisibility(View.VISIBLE);
                } else {
                    searchView.setVisibility(View.GONE);
                }

                SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String newText) {
                        PLog.d("onTextChanged: " + newText);
                        // The query is lowercased before it reaches the adapter's filter;
                        // returning true marks the change as handled.
                        adapter_user.getFilter().filter(newText.toLowerCase());
                        return true;
                    }

                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to SearchView's default
                        // behaviour.
                        return false;
                    }
                };
                searchView.setOnQueryTextListener(queryTextListener);
                searchView.setOnSearchClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick (View v)
                            {
                                PLog.d( "apro");
                                // The header is hidden while the search is open and restored in
                                // onClose; INVISIBLE keeps its space, so the list does not jump.
                                peopleViewTextHeader.setVisibility(View.INVISIBLE);
                            }
                        });

                searchView.setOnCloseListener(
                        new SearchView.OnCloseListener()
                        {
                            @Override
                            public boolean onClose ()
                            {
                                PLog.d( "chiudo");
                                peopleViewTextHeader.setVisibility(View.VISIBLE);
                                // Returning false lets SearchView collapse itself as usual.
                                return false;
                            }
                        });

                lista_user.getAdapter().notifyDataSetChanged();


                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {

                                // A zero-delay post runs the fetch as a later main-thread message
                                // instead of inside the listener; the spinner keeps turning until
                                // the response or error listener calls setRefreshing(false).
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refresh Your list Here
                                        getPartecipants();
                                    }
                                }, 0);
                            }
                        }
                );
                lista_user.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.GONE);
            } else {
                //non ci sono prtecipanti, informo l'utente in modo diverso a secondo se l'evento è passato, in corso o in programma
                swipeRefreshLayout.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                // Without an end date the placeholder keeps whatever text it already had.
                if(parentFragment.event != null && parentFragment.event.dataObjectEnd != null) {
                    // Example: an event that ended yesterday gets the past-event message, and one
                    // ending tomorrow gets the generic no-participants text.
                    if (Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd)) {
                        placeHolder.setText(getString(R.string.nessun_partecipante_evento_passato));
                    } else {
                        placeHolder.setText(getString(R.string.nessun_partecipante));
                    }
                }
                placeHolder.setVisibility(View.VISIBLE);
            }

            // The header is updated in both branches, so it always matches the latest list and
            // event state.
            updatePartecipantiHeader(parentFragment.event);
        }
    }


    /**
     * The first matching branch wins, in this order: not logged in gives a login link; then ended
     * and checked in; ended and not checked in; checked in; check-in possible; in progress
     * elsewhere; favourite; otherwise an add-to-favourites link. A click listener is set only in
     * the first and last branches.
     */
    public void updatePartecipantiHeader(Event evento) {
        if (PineventApplication.getInstance().getSession().isLogged() == false && isAdded()) {
            // The two format arguments wrap part of the string resource in font and underline
            // tags, so Html.fromHtml renders that part blue and underlined like a link.
            String hint = String.format(getString(R.string.fai_login_linkedin0), "<font color=blue> <u>", "</u> </font>");
            peopleViewTextHeader.setText(Html.fromHtml(hint));
            peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In single-event mode the login prompt goes through MainActivity, so the host
                    // activity must be a MainActivity; otherwise the static helper in
                    // CommonFunctionsEvent is used.
                    if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                            ((MainActivity)getActivity()).invitoALoginSuLinkedin(getActivity(),getString(R.string.vuoi_fare_login));
                    } else {
                        CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(),getString(R.string.vuoi_fare_login));
                    }
                }
            });
        }else if (evento!=null && parentFragment.event.dataObjectEnd != null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && evento.checked) {
                //evento già fatto e già fatto checkin
                peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished_and_checkin));
        } else if (evento!=null && parentFragment.event.dataObjectEnd != null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && !evento.checked) {
            //evento già fatto ma non ancora fatto checkin
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished));
        }else if (evento!=null && evento.checked){
            peopleViewTextHeader.setText(getString(R.string.fai_networking));
        }else if (evento!=null && CommonFunctionsEvent.canDoCheckin(evento,getContext())) {
            //evento in programma che si può fare il checkin
            peopleViewTextHeader.setText(getString(R.string.fai_checkin));
        }else if (evento!=null && CommonFunctionsEvent.isEventInThisMoment(evento) && !evento.checked && evento.type!=Constants.tipoEventi.WEBINAR7 && evento.type!=Constants.tipoEventi.WEBINAR4 && evento.getGeolocated_checkin()!=0) {
            //evento in corso ma checkin non fatto
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_in_this_moment_but_other_place));
        } else if (evento != null && evento.fav){
            peopleViewTextHeader.setText(getString(R.string.aggiunto_ai_favoriti));
        }else {
            String hint=String.format(getString(R.string.aggiungi_ai_favoriti), "<font color=blue> <u>", "</u> </font>");
            peopleViewTextHeader.setText(Html.fromHtml(hint));
            peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aggiungiPreferito();
                }
            });
        }
    }

    public void aggiungiPreferito(){

        // Sends the add-favourite request through the shared helper, which gets containerLayout as
        // its view and a fixed label; the outcome arrives in responseListenerFavourite.
        CommonFunctionsEvent.aggiungiPreferito(parentFragment.event, getActivity(), responseListenerFavourite, containerLayout,"In agenda dai partecipanti");

    }

    /**
     * On success the event is marked as a favourite locally and a toast is shown. The participants
     * are then fetched again, so the header can switch to the added-to-favourites text, and the
     * parent's bookmark button is updated. All of this is skipped if the fragment has been
     * detached.
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>() {
        @Override
        public void onResponse(final String response) {
            if(parentFragment != null && parentFragment.event != null && isAdded()) {
                PLog.d("MyRestResponse: " + response);
                parentFragment.event.fav=true;
                Toast.makeText(getActivity(), getString(R.string.salvato_in_agenda), Toast.LENGTH_LONG).show();
                getPartecipants();
                parentFragment.updateButtonBookmark();
            }
        }
    };




    /**
     * Needs parentFragment and its event to be non-null. The request carries the session user id,
     * the device id, the event id and a token.
     */
    public void getPartecipants() {
        if (getActivity() != null && parentFragment.pb != null && isAdded()) {
            parentFragment.pb.setVisibility(View.VISIBLE);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        String stringaFissa = "TOKEN_SALT_PLACEHOLDER";
        params.put("eid", "" + parentFragment.event.id);
        // The token is the MD5 of the fixed string followed by the event id; for id 42 that is md5
        // of the fixed string concatenated with "42".
        params.put("token",Utils.md5(stringaFissa+parentFragment.event.id));

        Thread progressBarDelayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);  //3000 milliseconds is three second.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                PLog.d("MyDetailsResponse: " + response);
                // The pull-to-refresh container is hidden right away; refresh below shows it again
                // if participants come back.
                swipeRefreshLayout.setVisibility(View.GONE);
                if (getActivity() != null && isAdded() && PineventApplication.getInstance() != null) {
                    try {
                        JSONObject eventJSON = new JSONObject(response);
                        JSONArray peopleJSON = JSONParser.getArray(eventJSON, "partecipants");
                        ArrayList<PinEventUser> listaPartecipanti = new ArrayList<PinEventUser>();
                        PinEventUser meUser = null;

                        // A missing or empty array leaves listaPartecipanti empty and does not
                        // touch numeroPartecipanti.
                        if(peopleJSON != null && peopleJSON.length() > 0) {
                            parentFragment.event.numeroPartecipanti = peopleJSON.length();
                            for (int j = 0; j < peopleJSON.length(); j++) {
                                JSONObject pn = peopleJSON.getJSONObject(j);

                                String twid = JSONParser.getString(pn, "twid");

                                String twitter_url = "null";
                                // When twid equals the text "null", twitter_url stays the literal
                                // "null"; otherwise a profile link is built from the id.
                                if (!twid.equals("null")) {
                                    twitter_url = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(pn, "twid");
                                }
                                PLog.d(twid + ", " + twitter_url);

                                PinEventUser user = new PinEventUser(
                                        JSONParser.getString(pn, "uid"),
                                        JSONParser.getString(pn, "name"),
                                        JSONParser.getString(pn, "surname"),
                                        JSONParser.getString(pn, "company"),
                                        JSONParser.getString(pn, "role"),
                                        JSONParser.getString(pn, "pic"),
                                        JSONParser.getString(pn, "fbid"),
                                        JSONParser.getString(pn, "lkurl"),
                                        twitter_url,
                                        JSONParser.getBoolean(pn, "is_checked"),
                                        JSONParser.getBoolean(pn, "is_friend"),null);
                                // The entry whose uid equals the session id (compareTo of 0 means
                                // identical strings) is held apart as meUser instead of being
                                // added to the sorted list.
                                if(PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getId() != null && user.id.compareTo(PineventApplication.getInstance().getSession().getId()) == 0) {
                                    meUser = user;
                                } else {
                                    listaPartecipanti.add(user);
                                }
                            }
                            // Sorting lowercases both surnames, so "rossi" and "Rossi" count as
                            // equal.
                            Collections.sort(listaPartecipanti, new Comparator<PinEventUser>() {
                                @Override
                                public int compare(PinEventUser u1, PinEventUser u2) {
                                    return u1.surname.toLowerCase().compareTo(u2.surname.toLowerCase());
                                }
                            });
                            if(meUser != null) {
                                // The current user is inserted at index 0 after sorting, so they
                                // always come first. Example: Rossi, me, Bianchi becomes me,
                                // Bianchi, Rossi.
                                listaPartecipanti.add(0, meUser);
                            }
                            PLog.d("ORDINATO");
                        }
                        // This also runs when the array was empty, so an old list is replaced by
                        // an empty one and refresh shows the placeholder.
                        parentFragment.event.setListaPartecipanti(listaPartecipanti);
                    } catch (Exception e) {
                        if (!PLog.isDebuggable()) {
                            Crashlytics.logException(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                if (getActivity() != null && isAdded() && parentFragment.pb != null) {
                    parentFragment.pb.setVisibility(View.GONE);
                }
                // refresh runs even after a parse failure or detachment; it checks isAdded itself.
                refresh();

                if(swipeRefreshLayout!=null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        // On a network error the list is not changed and refresh is not called; only the progress
        // bar and the refresh spinner are cleared.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded() && parentFragment.pb != null) {
                    parentFragment.pb.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                if(swipeRefreshLayout!=null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        try {

            // If the request cannot even be queued, the progress bar is hidden and a
            // connection-error toast is shown.
            CommonFunctions.getRequest("get_partecipants.php", responseListener, errorListener, params,true,getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            if (getActivity() != null && isAdded() && parentFragment.pb != null) {
                parentFragment.pb.setVisibility(View.GONE);
            }
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }


    }



    @Override
    public void onResume() {
        super.onResume();
    }
}
