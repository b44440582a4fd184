/*
 * Shows the speakers (relatori) of the parent fragment's event. onCreateView binds the views and
 * renders whatever speaker list the event already holds through refresh, without a network call.
 * It also wires pull-to-refresh to getRelators, which requests the full event detail, copies only
 * the speaker list into the parent's event and calls refresh again. refresh builds a filterable
 * adapter and shows the search toolbar, or shows a placeholder when there are no speakers.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.RelatorsListAdapter;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Depends on a SchedaEventoFragmentCommon parent; without one, no view is bound and no listener is
 * wired.
 */
public class SchedaEventoRelatorsFragment extends Fragment {
    SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView lista_user;
    private SchedaEventoFragmentCommon parentFragment;
    TextView placeHolder;
    SearchView searchView;
    /**
     * Wraps the search box; this fragment controls search visibility on this toolbar rather than
     * on the SearchView.
     */
    Toolbar toolbarDiRicerca;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.scheda_evento_relators_fragment, container, false);
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();
        if(parentFragment != null) {
            searchView = (SearchView) v.findViewById(R.id.search_box);
            placeHolder = (TextView) v.findViewById(R.id.peopleViewPlaceholder);
            swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
            swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
            toolbarDiRicerca = (Toolbar) v.findViewById(R.id.toolbar_ricerca);

            lista_user = new RecyclerView(getActivity());
            lista_user = (RecyclerView) v.findViewById(R.id.peopleView);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            lista_user.setLayoutManager(layoutManager);


            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


            // Anonymous users never see the search; refresh repeats the login check, so it stays
            // hidden for them.
            if(!PineventApplication.getInstance().getSession().isLogged()) {
                toolbarDiRicerca.setVisibility(View.GONE);
            }

            // The first render uses the list already on the event; a network fetch happens only on
            // pull-to-refresh.
            if (parentFragment.event != null) {
                refresh();
            } else {
                PLog.d("Tentativo di aprire Scheda evento relatori con evento null");
            }

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            // A zero-delay post runs getRelators as a later main-thread message;
                            // the spinner stops in getRelators' response or error listener.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Refresh Your list Here
                                    getRelators();
                                }
                            }, 0);
                        }
                    }
            );
        }
        return v;
    }

    /**
     * The first back press collapses an open search and rebuilds the options menu; otherwise the
     * parent's onBackPressedSuper handles it.
     */
    public void onBackPressed() {
        if(searchView != null && !searchView.isIconified() ) {
            searchView.setIconified(true);
            getActivity().supportInvalidateOptionsMenu();
        } else {
            parentFragment.onBackPressedSuper();
        }
    }

    /**
     * Expects parentFragment and its event to be non-null; onCreateView and getRelators check this
     * before calling.
     */
    public void refresh(){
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
        PLog.d("lista relatori: " + parentFragment.event.getListaRelatori());
        if (parentFragment.event.getListaRelatori() != null && parentFragment.event.getListaRelatori().size() > 0) {
            //sono presenti relatori, li mostro
            final RelatorsListAdapter adapter_user = new RelatorsListAdapter(getActivity(), parentFragment.event);
            lista_user.setScrollContainer(false);
            lista_user.setAdapter(adapter_user);

            // Example: five speakers with a logged-in user show the search toolbar; five speakers
            // for an anonymous user, or three for anyone, hide it.
            if(parentFragment.event.getListaRelatori().size()> 3 && PineventApplication.getInstance().getSession().isLogged()) {
                toolbarDiRicerca.setVisibility(View.VISIBLE);
            }else{
                toolbarDiRicerca.setVisibility(View.GONE);
            }

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    PLog.d("onTextChanged: " + newText);
                    adapter_user.getFilter().filter(newText.toLowerCase());
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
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
                        }
                    });

            searchView.setOnCloseListener(
                    new SearchView.OnCloseListener()
                    {
                        @Override
                        public boolean onClose ()
                        {
                            PLog.d( "chiudo");
                            return false;
                        }
                    });

            // The list is shown and the placeholder hidden only after the adapter is attached.
            lista_user.getAdapter().notifyDataSetChanged();
            lista_user.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.GONE);
        } else {
            //non ci sono relatori, mostro il placeholder
            swipeRefreshLayout.setVisibility(View.GONE);
            if(parentFragment.event.dataObjectEnd != null) {
                if (Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd)) {
                    placeHolder.setText(getString(R.string.nessun_relatore));
                } else {
                    placeHolder.setText(getString(R.string.nessun_relatore));
                }
            }
            placeHolder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses the same parameter and MD5 token scheme as the participants request, but sends it to
     * the event-detail endpoint.
     */
    public void getRelators(){
        if(parentFragment != null && parentFragment.event != null && isAdded()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            String stringaFissa = "TOKEN_SALT_PLACEHOLDER";
            params.put("eid", "" + parentFragment.event.id);
            params.put("token", Utils.md5(stringaFissa + parentFragment.event.id));

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    if (parentFragment != null && parentFragment.event != null && isAdded()) {
                        // The spinner is stopped before parsing, so it stops even when parsing
                        // throws.
                        swipeRefreshLayout.setRefreshing(false);
                        PLog.d("MyDetailsResponse: " + response);
                        try {
                            JSONObject jsonEvent = new JSONObject(response);
                            Event event = new Event();
                            // The whole response is parsed into a temporary Event; only its
                            // speaker list is copied, so the parent event's other fields stay
                            // untouched.
                            event = CommonFunctionsEvent.fromJsonObjectToEvent(jsonEvent, event);
                            parentFragment.event.setListaRelatori(event.getListaRelatori());

                            refresh();
                        } catch (Exception e) {
                            PLog.sendException(e);
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (parentFragment != null && parentFragment.event != null && isAdded()) {
                        swipeRefreshLayout.setRefreshing(false);
                        // On a network error the spinner stops and the error is reported; the
                        // speaker list and the screen stay as they were.
                        PLog.sendException(new RuntimeException("Errore listener event detail relator: " + error.toString() + " --- " + error.getMessage()));

                    }
                }
            };

            try {
                // If queuing the request throws, the exception is reported and a connection-error
                // toast is shown; the spinner is not stopped on this path.
                CommonFunctions.getRequest("eventDetailV2.php", responseListener, errorListener, params,true,getActivity());
            } catch (Exception e) {
                PLog.sendException(e);
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        }
    }


        @Override public void onResume() {
            super.onResume();
        }
    }
