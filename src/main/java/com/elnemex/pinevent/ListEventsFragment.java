/*
 * Fetches events from the server and shows them in a RecyclerView in one of three modes: search,
 * agenda or recently visited. The mode comes from tipoMappa, read from the arguments that
 * newInstance builds. onCreateView binds the views, runs initialSettings and then, unless a
 * required login is missing, calls searchAllEvents. That goes through getEventi, whose Volley
 * callbacks refill the session's listaEventi, copy a subset into listaEventiVisibili, sort it by
 * currentOrder and notify the adapter. Filters are held in fields, sent to FiltersActivity and
 * read back in onActivityResult, which starts a new search. The host must be a MainActivity, whose
 * toolbar, title, searchView, latLng and event ids from pushes or app links are read directly.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.elnemex.adapters.EventListAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.DateComparator;
import com.elnemex.models.DistanceComparator;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListEventsFragment extends Fragment {

    // 0 = ricerca, 1 = agenda, 2 = ultimi visitati
    public int tipoMappa = 0;
    /**
     * Query of the most recent searchAllEvents call; pull-to-refresh reuses it so a refresh
     * repeats the same search.
     */
    public String lastQuery = "";
    /**
     * 0 sorts by date and 1 by distance. Any other value leaves the list in insertion order and
     * disables the order button (see setCurrentOrder).
     */
    public int currentOrder = 0;
    /**
     * Only ever dismissed, in the response and error handlers; nothing in this class assigns it,
     * so it stays null unless set from outside.
     */
    public ProgressDialog load = null;
    /**
     * Filter values sent as request parameters. An empty string means no filter, and for
     * catNumSelected "0" also counts as unset when choosing the filter icon.
     */
    String location = "", catNumSelected = "", typeNumSelected = "";
    /**
     * Epoch milliseconds. filterSettings sets both the current range and the defaults, and
     * getEventi compares them to decide whether the filter icon is shown filled.
     */
    Long minTime, maxTime, minTimeDefault, maxTimeDefault;
    Activity context;
    /**
     * Taken from the arguments. When true it suppresses several analytics events and adds
     * "first"=1 to the request.
     */
    Boolean isFirst;
    View vista;
    RecyclerView listaEventiView;
    public AppCompatTextView placeholderEventi;
    public RelativeLayout listContainerView;
    AppCompatButton buttonOrdina, buttonFiltra;
    LinearLayout listaEventiTabBar, mappaEventiTabBar;
    RelativeLayout containerLayout, bigContainerBottom;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Fetched lazily from PineventMapFragment.getInstance() the first time popolaLista runs.
     */
    PineventMapFragment mapFragment;
    /**
     * The host activity cast to MainActivity; any other host throws ClassCastException in
     * onCreateView.
     */
    MainActivity parent;

    /**
     * Handed to the list adapter and to the share flow; Twitter results with request code 140 are
     * forwarded to it.
     */
    TwitterLoginButton twitterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On Lollipop and later the activity's shared element exit transition is set, so opening
        // an event can animate its icon.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setSharedElementExitTransition(TransitionInflater.from(
                    getActivity()).inflateTransition(R.transition.iconaevento));
        }
        // getArguments() must be non-null, so the fragment has to be created through newInstance;
        // a missing key reads as false or 0.
        isFirst = getArguments().getBoolean("isFirst");
        tipoMappa = getArguments().getInt("tipoMappa");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is looked up once here and kept in fields, because the listeners and the
        // network callbacks later use them.
        View rootView = inflater.inflate(R.layout.list_events, container, false);
        vista = rootView;
        context = getActivity();

        placeholderEventi = (AppCompatTextView) rootView.findViewById(R.id.listViewPlaceholder);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRLayout);
        listaEventiView = (RecyclerView) rootView.findViewById(R.id.listView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        listaEventiView.setLayoutManager(linearLayoutManager);

        listContainerView = (RelativeLayout) rootView.findViewById(R.id.listContainerView);
        buttonOrdina = (AppCompatButton) rootView.findViewById(R.id.buttonOrdina);
        Drawable drawableOrder = getContext().getResources().getDrawable(R.drawable.icon_order_by_distance);
        // MULTIPLY tints the icon with the app colour while keeping its transparency, and the
        // filter button below gets the same treatment.
        drawableOrder.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(null, drawableOrder, null, null);
        buttonFiltra = (AppCompatButton) rootView.findViewById(R.id.buttonFiltra);
        Drawable drawableFilter = getContext().getResources().getDrawable(R.drawable.filter);
        drawableFilter.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        buttonFiltra.setCompoundDrawablesWithIntrinsicBounds(null, drawableFilter, null, null);

        twitterButton = (TwitterLoginButton) rootView.findViewById(R.id.twitter_login_button);
        listaEventiTabBar = (LinearLayout) rootView.findViewById(R.id.listaEventiTabBar);
        mappaEventiTabBar = (LinearLayout) rootView.findViewById(R.id.mappaEventiTabBar);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        bigContainerBottom = (RelativeLayout) rootView.findViewById(R.id.bigContainerBottom);
        // Must be assigned before initialSettings, because generalSettingsTipoLista and initLista
        // both dereference parent.
        parent = (MainActivity) context;

        parent.toolbar.setVisibility(View.VISIBLE);

        // Runs before the login check, so the title, adapter, default filters and order are set
        // even when the login placeholder is shown.
        initialSettings();

        // Controlliamo se siamo loggati
        if (!PineventApplication.getInstance().getSession().isLogged()) {
            // Without a session, agenda and history always need login, and search needs it only
            // when skipping login is not allowed. The early return skips both the first search and
            // listener(), so buttons and refresh stay unwired.
            if (tipoMappa == 2 || tipoMappa == 1 || (tipoMappa == 0 && !PineventApplication.getInstance().isPossibleSkipLogin())) {
                placeholderEventi.setVisibility(View.VISIBLE);
                placeholderEventi.setText(getString(R.string.devi_essere_loggato));
                swipeRefreshLayout.setVisibility(View.GONE);
                return rootView;
            }
        }

        // Starts with an empty query and the progress overlay shown; listener() is attached right
        // after the request is queued.
        searchAllEvents("", true);
        listener();

        return rootView;
    }


    /**
     * Order matters: the list mode needs parent, the adapter must exist before setCurrentOrder
     * notifies it, and filterSettings must fill minTime and maxTime before any search divides
     * them.
     */
    private void initialSettings() {
        generalSettingsTipoLista();
        initLista();
        filterSettings();
        setCurrentOrder(0);

        // The three colours cycle in the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.pinevent_blue), getResources().getColor(R.color.pinevent_blue_dark), getResources().getColor(R.color.pinevent_blue_accented));

        PLog.d("isFirst: " + isFirst);
        if (isFirst) {
            // Only on the first launch is the user asked to turn on GPS.
            Utils.displayPromptForEnablingGPS(context);
        }
    }

    /**
     * Sets the default date window, with both ends at midnight. For search and agenda it runs from
     * today 00:00 to the same day twelve months later. For history (tipoMappa 2) it starts twelve
     * months back. For a day D this gives [D, D+12 months] in ms, or [D-12 months, D+12 months]
     * for history.
     */
    private void filterSettings() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.HOUR_OF_DAY, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);
        // c2 is a separate Calendar so that moving it back does not shift c, which still supplies
        // the upper bound.
        if (tipoMappa != 2) {
            minTime = minTimeDefault = c.getTime().getTime();
        } else {
            c2.add(Calendar.MONTH, -12);
            minTime = minTimeDefault = c2.getTime().getTime();
        }
        // The upper bound is taken from c, so it is always twelve months after today whatever the
        // mode.
        c.add(Calendar.MONTH, 12);
        maxTime = maxTimeDefault = c.getTime().getTime();
    }

    /**
     * Sets the toolbar title, the screen reported to the application and whether the bottom
     * order/filter bar shows. Only search mode keeps the bar and wires the search view.
     */
    private void generalSettingsTipoLista() {
        if (tipoMappa == 2) {
            parent.title.setText(getString(R.string.ultimi_visitati));
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.ULTIMI);
            bigContainerBottom.setVisibility(View.GONE);
        } else if (tipoMappa == 1) {
            parent.title.setText(getString(R.string.in_agenda));
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.AGENDA);
            bigContainerBottom.setVisibility(View.GONE);
        } else { // Ricerca
            parent.title.setText("");
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.RICERCA);
            bigContainerBottom.setVisibility(View.VISIBLE);
            setupSearchView();
        }
    }


    /**
     * Wires the order and filter buttons, pull-to-refresh and keyboard hiding. It is called only
     * when a search is allowed.
     */
    public void listener() {
        buttonOrdina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeOrder();
            }
        });

        buttonFiltra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PLog.d(context, "minTime: " + minTime + ", maxTime: " + maxTime);
                CommonFunctions.analyticsSendEvent("Filtri", "Aperto", null, context);

                // The current filters are passed so FiltersActivity can prefill them. The result
                // comes back in onActivityResult with request code 1.
                Intent intent = new Intent(context, FiltersActivity.class);
                intent.putExtra("location", location);
                intent.putExtra("catNumSelected", catNumSelected);
                intent.putExtra("typeNumSelected", typeNumSelected);
                intent.putExtra("minTime", minTime);
                intent.putExtra("maxTime", maxTime);

                startActivityForResult(intent, 1);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still posts the search to the main thread's queue, so it runs after
                // this refresh callback returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // visibile false keeps the progress overlay hidden, since the swipe
                        // spinner already shows; the response or error handler stops it.
                        searchAllEvents(lastQuery, false);
                    }
                }, 0);
            }
        });

        // Nascondo la tastiera quando scrollo la lista
        listaEventiView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll, in either direction, hides the soft keyboard while some view has
                // focus, for example the toolbar search field.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view = context.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }


    /**
     * Rebuilds listaEventiVisibili from the already fetched listaEventi without a new request.
     * visibile true copies every event. Otherwise a null marker selects the events inside the
     * map's visible bounds, and a marker selects the events behind it and its getMarkers().
     */
    public void popolaLista(final Marker marker, boolean visibile) {
        if (mapFragment == null) {
            mapFragment = PineventMapFragment.getInstance();
        }
        PLog.d(context, "PinEventActivity - popolaLista");
        // The visible list is cleared first, so each call starts from scratch instead of adding to
        // earlier results.
        PineventApplication.getInstance().getSession().listaEventiVisibili.clear();
        if (visibile) {
            for (Event e : PineventApplication.getInstance().getSession().listaEventi) PineventApplication.getInstance().getSession().listaEventiVisibili.add(e);
            placeholderEventi.setText(getString(R.string.nessun_evento_trovato));
        } else {
            if (marker == null) {
                for (final Event e : PineventApplication.getInstance().getSession().listaEventi) {
                    // The bounds test happens inside the map-ready callback, one callback per
                    // event, so events are added to the visible list only when each callback runs.
                    mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(e.latitude, e.longitude))) {
                                PineventApplication.getInstance().getSession().listaEventiVisibili.add(e);
                            }
                        }
                    });
                }
                placeholderEventi.setText(getString(R.string.nessun_evento));
            } else {
                // For each marker returned by getMarkers, the events are scanned until one whose
                // own marker, looked up by event id, equals it. The break stops at the first
                // match, so one marker adds at most one event.
                for (Marker m : marker.getMarkers()) {
                    for (Event e : PineventApplication.getInstance().getSession().listaEventi) {
                        PLog.d("nullo: " + e + ", " + mapFragment);
                        Marker mLookUp = mapFragment.getMarkerFromEvent(e.id);
                        if (mLookUp.equals(m)) {
                            PineventApplication.getInstance().getSession().listaEventiVisibili.add(e);
                            break;
                        }
                    }
                }
                placeholderEventi.setText(getString(R.string.nessun_evento));
            }
        }
        // Distances are recomputed from the activity's last known position before sorting, so
        // DistanceComparator works on current values.
        Event.recalculateDistancesFrom(parent.latLng, PineventApplication.getInstance().getSession().listaEventiVisibili);

        if (currentOrder == 1){
            Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DistanceComparator());
        } else if (currentOrder == 0){
            Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DateComparator());
        }

        // The adapter reads the session list, so a change notification is enough to redraw; the
        // null checks cover calls made before initLista.
        if (listaEventiView != null && listaEventiView.getAdapter() != null) listaEventiView.getAdapter().notifyDataSetChanged();

        // An empty visible list swaps the RecyclerView for the placeholder text chosen above.
        if (PineventApplication.getInstance().getSession().listaEventiVisibili.size() > 0) {
            listaEventiView.setVisibility(View.VISIBLE);
            placeholderEventi.setVisibility(View.GONE);
        } else {
            listaEventiView.setVisibility(View.GONE);
            placeholderEventi.setVisibility(View.VISIBLE);
        }
        PLog.d(context, "PinEventActivity - setSelection 0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Filter result: all five filter fields are replaced. A missing time extra reads as 0,
        // which would send a window starting at epoch zero.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                location = data.getStringExtra("location");
                catNumSelected = data.getStringExtra("catNumSelected");
                typeNumSelected = data.getStringExtra("typeNumSelected");
                minTime = data.getLongExtra("minTime", 0);
                maxTime = data.getLongExtra("maxTime", 0);

                // The search text is cleared so the new search, run with the progress overlay,
                // uses an empty query together with the new filters.
                parent.searchView.setQuery("", false);
                searchAllEvents("", true);
            }
        }

        if (requestCode == 140 && resultCode == Activity.RESULT_OK) {
            try {
                PLog.d("twitter login eseguito");
                // The Twitter SDK finishes its login flow from this result; any exception it
                // throws is only printed.
                twitterButton.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check-in eseguito: aggiorno l'evento nella lista
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // The check-in result carries the event id, and -1 is the default for a missing extra,
            // so nothing is updated then.
            if (data != null) {
                int idEvent = data.getIntExtra("id_event", -1);
                if (idEvent != -1) {
                    updateListEvent(idEvent);
                }
            }
        }
    }

    /**
     * Finds the event by id in the visible list and marks it checked, then refreshes only that
     * row, adds it to favourites and offers sharing. With visible ids [7, 12, 30] and idEvent 12,
     * the loop stops at i = 1 and row 1 is redrawn.
     */
    private void updateListEvent(int idEvent) {
        int i = 0;
        Event event = null;

        for (Event e : PineventApplication.getInstance().getSession().listaEventiVisibili) {
            if (e.id == idEvent) {
                event = e;
                e.checked = true;
                break;
            }
            i++;
        }

        listaEventiView.getAdapter().notifyItemChanged(i);

        aggiungiPreferitoByEvent(event);

        showSharePopup(event);
    }

    /**
     * fav is set in the success listener only, so the local flag changes once the server request
     * returns. The layout and the message are passed on to CommonFunctionsEvent.
     */
    private void aggiungiPreferitoByEvent(final Event event) {
        Response.Listener response = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                PLog.d(context, "MyRestResponse: " + response);
                event.fav = true;
            }
        };

        CommonFunctionsEvent.aggiungiPreferito(event, context, response, containerLayout, "Aggiunto in agenda");
    }

    /**
     * Item id 0 ("OK") shares the event through the host activity and the Twitter button. Item 1
     * runs nothing in this listener.
     */
    private void showSharePopup(final Event event) {
        BlockAlert alert = new BlockAlert(getActivity());
        alert.setHeaderTitle("Check-in effettuato");
        alert.setHeaderMessage("Ora che hai effettuato il check-in, vuoi condividere l'evento?");
        alert.add(0, "OK", 0);
        alert.add(1, "Annulla", 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem selectedItem) {
                if (selectedItem.getItemId() == 0) {
                    CommonFunctionsEvent.shareEvent(event, parent, null, twitterButton);
                }
            }
        });
        alert.show();
    }

    /**
     * Only refreshes the RecyclerView's drawable state; the row data are not rebound.
     */
    public void refreshCheckinAgendaButton() {
        listaEventiView.refreshDrawableState();
    }

    /**
     * Shows or hides the list, with or without animation, and slides the two tab bars the opposite
     * way. When hiding, listaEventiTabBar is also made VISIBLE explicitly after its slide-in.
     */
    public void setListaVisible(boolean visible, boolean animazione) {
        PLog.d(context, "setListaVisible " + visible + animazione);
        if (visible) {
            if (animazione) {
                AnimationFactory.slideIn(listaEventiView);
            } else {
                listaEventiView.setVisibility(View.VISIBLE);
            }
            AnimationFactory.slideOut(listaEventiTabBar);
            AnimationFactory.slideIn(mappaEventiTabBar);
        } else {
            if (animazione) {
                AnimationFactory.slideOut(listaEventiView);
            } else {
                listaEventiView.setVisibility(View.GONE);
            }
            AnimationFactory.slideIn(listaEventiTabBar);
            listaEventiTabBar.setVisibility(View.VISIBLE);
            AnimationFactory.slideOut(mappaEventiTabBar);
        }
    }

    public void initLista() {
        // parent is passed both as the context and as the second argument; containerLayout and
        // twitterButton let the rows show feedback and share.
        EventListAdapter adapter = new EventListAdapter(parent, parent, containerLayout, twitterButton);

        PLog.d(context, "lista: " + listaEventiView);
        // The adapter is wrapped in a ScaleInAnimationAdapter set to 1000 ms, and that wrapper is
        // wrapped again. The RecyclerView holds the outer one, which is what getAdapter() returns
        // for the notify calls elsewhere.
        ScaleInAnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
        animationAdapter.setDuration(1000);

        listaEventiView.setAdapter(new ScaleInAnimationAdapter(animationAdapter));
    }


    /**
     * Connects MainActivity's toolbar SearchView to the host's searchable configuration.
     * Submitting only drops focus. Clearing the text runs a full search with an empty query. Any
     * exception here is printed and the view is left as it was.
     */
    private void setupSearchView() {
        try {
            // Get the SearchView and set the searchable configuration
            final MainActivity parent = (MainActivity) context;
            final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

            // Assumes current activity is the searchable activity
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(context.getComponentName());
            parent.searchView.setSearchableInfo(searchableInfo);

            final SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
                @Override public boolean onQueryTextSubmit(String query) {
                    parent.searchView.clearFocus();
                    // Returning false lets SearchView carry out its default submit action from the
                    // searchable configuration.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Fires on every keystroke, but only a field that has become empty starts a
                    // search, with the progress overlay.
                    if (TextUtils.isEmpty(query)) {
                        searchAllEvents("", true);
                        parent.searchView.clearFocus();
                    }
                    return false;
                }
            };
            parent.searchView.setOnQueryTextListener(textListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between date and distance: (0+1)%2 = 1 and (1+1)%2 = 0. Then popolaLista with
     * visibile true copies every fetched event back into the visible list and sorts it again.
     */
    public void changeOrder() {
        setCurrentOrder((currentOrder + 1) % 2);
        popolaLista(null, true);
    }

    /**
     * The button label names the order a tap will switch to: at 0 (date) it offers distance, at 1
     * it offers date. Any other value disables it with the last-visit label. Sorting and notifying
     * follow, so a call re-sorts the current visible list in place.
     */
    public void setCurrentOrder(int order) {
        currentOrder = order;

        if (currentOrder == 0) {
            buttonOrdina.setEnabled(true);
            buttonOrdina.setText(getString(R.string.ordina_per_distanza));
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_order_by_distance, 0, 0);
            // The date-order event is skipped while isFirst is true, so the initial
            // setCurrentOrder(0) on the first launch sends no analytics.
            if (!isFirst) CommonFunctions.analyticsSendEvent(getString(R.string.lista), getString(R.string.ordina_per_data), null, context);
        } else if (currentOrder == 1) {
            buttonOrdina.setEnabled(true);
            buttonOrdina.setText(getString(R.string.ordina_per_data));
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_order_by_date, 0, 0);
            CommonFunctions.analyticsSendEvent(getString(R.string.lista), getString(R.string.ordina_per_distanza), null, context);
        } else {
            buttonOrdina.setEnabled(false);
            buttonOrdina.setText(getString(R.string.ultima_visita));
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_order_by_date, 0, 0);
        }

        if (currentOrder == 1){
            Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DistanceComparator());
        } else if (currentOrder == 0){
            Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DateComparator());
        }
        // aggiorno la lista
        if (listaEventiView != null && listaEventiView.getAdapter() != null) listaEventiView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Saves the query for pull-to-refresh, logs analytics with "Vuoto" standing for empty values,
     * and hands off to getEventi. Times go from ms to whole seconds by integer division, e.g.
     * 1,700,000,000,999 ms becomes 1,700,000,000 s. Any exception goes to PLog.sendException
     * instead of reaching the caller.
     */
    public void searchAllEvents(String query, boolean visibile) {
        lastQuery = query;
        try {
            PLog.d("isFirst" + isFirst);
            if (!isFirst) CommonFunctions.analyticsSendEvent("Ricerca", location.compareTo("") == 0 ? "Vuoto" : location, query.compareTo("") == 0 ? "Vuoto" : query, context);
            // Passo alla get le restrizioni di time, place e categoria
            getEventi(listaEventiView, currentOrder, placeholderEventi, swipeRefreshLayout, tipoMappa, isFirst, query, minTime / 1000, maxTime / 1000, location, visibile, tipoMappa);

            PLog.d("date - min: " + (minTime / 1000) + " max: "
                    + (maxTime / 1000));
            // The Date objects only feed the debug log, showing the time window in readable form.
            Date d = new Date();
            d.setTime(minTime);
            Date d2 = new Date();
            d2.setTime(maxTime);
            PLog.d("date - min: " + d + " max: " + d2);

        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    /**
     * Builds the search request from the session, the device, the filters and the time window,
     * updates the filter icon, and queues a GET. The results arrive on the Volley listeners below.
     * tipoMappa is passed twice, once as lastSearchType to pick the endpoint.
     */
    public void getEventi(final RecyclerView listaEventiView, final int currentOrder, final AppCompatTextView placeholderEventi, final SwipeRefreshLayout swipeRefreshLayout,
                          int lastSearchType, final boolean isFirst, final String query, final long minTimeSec, final long maxTimeSec, final String location, boolean visibile, final int tipoMappa) {
        PLog.d(context, "getEventi");

        final RelativeLayout progressBar = (RelativeLayout) vista.findViewById(R.id.progress_bar);
        // The overlay is shown only when visibile is true, but both callbacks and the catch hide
        // it anyway.
        if (visibile) progressBar.setVisibility(View.VISIBLE);

        // Stored in a static field so the response handler can choose which "nothing found"
        // message to show.
        Utils.lastSearchType = lastSearchType;

        Map<String, String> request = new HashMap<String, String>();
        request.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        request.put("udid", PineventApplication.getInstance().getDeviceId_2());
        request.put("token", PreferencesManager.getSharePreferenceToken(context));
        request.put("api", Constants.api);
        request.put("device", "2");
        request.put("query", query);
        // Position and deltas are sent empty; any geographic narrowing comes back from the server
        // as forceLat/forceLong.
        request.put("lat", "");
        request.put("long", "");
        request.put("deltaLat", "");
        request.put("deltaLong", "");
        request.put("cat", catNumSelected);
        request.put("type", typeNumSelected + "");
        request.put("timeStart", minTimeSec + "");
        request.put("timeLimit", maxTimeSec + "");
        request.put("location", location);

        // Agenda mode adds fav=true to the request; the other modes omit the parameter.
        if (tipoMappa == 1) {
            request.put("fav", "true");
        }
        PLog.d("location: " + location + ", catNumSelected: " + catNumSelected + ", typeNumSelected: " + typeNumSelected + ", time: " + minTimeSec + ", " + maxTimeSec);

        // && binds tighter than ||, so the category counts only when it is neither empty nor "0".
        // Example: location "", category "0", type "" and both times at their defaults gives the
        // plain icon; changing any one of them gives the filled icon.
        if (!location.equals("") || !catNumSelected.equals("") && !catNumSelected.equals("0") || !typeNumSelected.equals("") || minTime.longValue() != minTimeDefault.longValue() || maxTime.longValue() != maxTimeDefault.longValue()) {
            buttonFiltra.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.filter_filled, 0, 0);
        } else {
            buttonFiltra.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.filter, 0, 0);
        }

        // "first" goes out only while this fragment's isFirst is true. The activity's flag is
        // cleared here, but this fragment's own field keeps its value.
        if (isFirst) {
            request.put("first", "1");
            parent.isFirst = false;
        }

        // Copia della richiesta per i log, senza il token
        Map<String, String> requestLog = new HashMap<String, String>(request);
        // The log copy has the token replaced, while the request that is sent keeps the real
        // value.
        requestLog.put("token", "***");
        PLog.d(context, "" + requestLog);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response listener passes the activity's current position, so distances
                // reflect where the user is when the reply arrives.
                responseListenerGetEventsFunction(response, listaEventiView, currentOrder, placeholderEventi, swipeRefreshLayout, parent.latLng);
                progressBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListenergetEventsFunction(swipeRefreshLayout, error);
                progressBar.setVisibility(View.GONE);
            }
        };

        try {
            // History mode calls get_history.php; search and agenda both call searchEventsV3.php.
            if (lastSearchType == 2) {
                CommonFunctions.getRequest("get_history.php", responseListener, errorListener, request, true, context);
            } else {
                CommonFunctions.getRequest("searchEventsV3.php", responseListener, errorListener, request, true, context);
            }
        } catch (Exception e) {
            // Only exceptions thrown while queueing the request land here. Network failures go to
            // errorListener instead.
            if (PLog.isDebuggable(context)) e.printStackTrace();
            else Crashlytics.getInstance().core.logException(e);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }

        PLog.d(context, "\n REQUEST " + requestLog.toString());
    }

    /**
     * Stops the dialog and the spinner, reports the error and shows a connection toast. The
     * session lists are not touched, so the earlier results stay on screen.
     */
    public void errorListenergetEventsFunction(SwipeRefreshLayout swipeRefreshLayout, VolleyError error) {
        if (load != null) load.dismiss();
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        PLog.sendException(new RuntimeException("Errore listener get events: " + error.toString() + " --- " + error.getMessage()));
        Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
    }

    public void responseListenerGetEventsFunction(String response, RecyclerView listaEventiView, int currentOrder, AppCompatTextView placeholderEventi, SwipeRefreshLayout swipeRefreshLayout, LatLng latLng) {
        if (load != null) load.dismiss();
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        // The map's selected marker is reset because the event set is about to be replaced.
        PineventMapFragment.selectedMarker = null;

        PLog.d("MyEventsResponse: " + response);

        try {
            // listaEventi is emptied before parsing, so it holds only events from this response.
            PineventApplication.getInstance().getSession().listaEventi.clear();

            JSONObject jobj = null;
            JSONArray events = null;
            if (response != null) {
                jobj = new JSONObject(response);
                if (jobj.has("events")) {
                    events = jobj.getJSONArray("events");

                    for (int i = 0; i < events.length(); i++) {

                        JSONObject event = events.getJSONObject(i);

                        // A NumberFormatException in one event is reported and that event is
                        // skipped. Any other exception leaves the loop and goes to the outer
                        // catch.
                        try {
                            Event e = CommonFunctionsEvent.fromJsonObjectToEvent(event, new Event());

                            PineventApplication.getInstance().getSession().listaEventi.add(e);
                        } catch (NumberFormatException ne) {
                            PLog.sendException(ne);
                        }
                    }
                }
            }

            // A null response, a reply without "events" or an empty array shows the message that
            // fits the last search mode (0, 1 or 2).
            if (response == null || events == null || events.length() == 0) {
                if (Utils.lastSearchType == 0) {
                    Toast.makeText(context, context.getString(R.string.nessun_evento_trovato), Toast.LENGTH_SHORT).show();
                } else if (Utils.lastSearchType == 1) {
                    Toast.makeText(context, context.getString(R.string.nessun_evento_preferito), Toast.LENGTH_SHORT).show();
                } else if (Utils.lastSearchType == 2) {
                    Toast.makeText(context, context.getString(R.string.nessun_evento_recente), Toast.LENGTH_SHORT).show();
                }
            }

            double forceLat = 0.0, forceLong = 0.0, forceDeltaLat = 0.0, forceDeltaLong = 0.0;
            boolean nessunoScelto = true;

            // When the server sends forceLat, all four values are parsed, and the visible list
            // keeps only events strictly inside that box. With forceLat 45.0 and forceDeltaLat 0.5
            // an event needs 44.5 < latitude < 45.5, so events exactly on the edge are dropped. A
            // non-numeric value throws into the outer catch.
            if (jobj != null && jobj.has("forceLat")) {
                forceLat = Double.parseDouble(jobj.getString("forceLat"));
                forceLong = Double.parseDouble(jobj.getString("forceLong"));
                forceDeltaLat = Double.parseDouble(jobj.getString("forceDeltaLat"));
                forceDeltaLong = Double.parseDouble(jobj.getString("forceDeltaLong"));
                nessunoScelto = false;
            }

            PLog.d("popolaLista " + nessunoScelto);
            PineventApplication.getInstance().getSession().listaEventiVisibili.clear();
            PLog.d("Appena svuotato: PineventApplication.getInstance().getSession().listaEventiVisibili.size(): " + PineventApplication.getInstance().getSession().listaEventiVisibili.size() + "\n PineventApplication.getInstance().getSession().listaEventi: " + PineventApplication.getInstance().getSession().listaEventi);

            // With no forced area every parsed event becomes visible, and the placeholder text
            // differs from the filtered case.
            if (nessunoScelto) {
                for (Event e : PineventApplication.getInstance().getSession().listaEventi) {
                    PineventApplication.getInstance().getSession().listaEventiVisibili.add(e);
                }
                placeholderEventi.setText(context.getString(R.string.nessun_evento_trovato));
            } else {
                for (Event e : PineventApplication.getInstance().getSession().listaEventi) {
                    if (e != null) {
                        PLog.d(e.latitude + " > " + (forceLat - forceDeltaLat) + " && " + e.latitude + "<" + (forceLat + forceDeltaLat) + " , " + e.longitude + ">" + (forceLong - forceDeltaLong) + " && " + e.longitude + " < " + (forceLong + forceDeltaLong));
                        if (e.latitude > forceLat - forceDeltaLat && e.latitude < forceLat + forceDeltaLat && e.longitude > forceLong - forceDeltaLong && e.longitude < forceLong + forceDeltaLong) {
                            PineventApplication.getInstance().getSession().listaEventiVisibili.add(e);
                        }
                    }
                }
                placeholderEventi.setText(context.getString(R.string.nessun_evento));
            }

            // With no known position the distances are left as they were, and sorting by distance
            // uses those values.
            if (latLng != null) Event.recalculateDistancesFrom(latLng, PineventApplication.getInstance().getSession().listaEventiVisibili);

            // History keeps the order the server returned; the other modes are sorted by the
            // current order.
            if (tipoMappa != 2) {
                if (currentOrder == 1){
                    Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DistanceComparator());
                } else if (currentOrder == 0){
                    Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili, new DateComparator());
                }
            }

            if (listaEventiView != null && listaEventiView.getAdapter() != null) listaEventiView.getAdapter().notifyDataSetChanged();

            PLog.d("PineventApplication.getInstance().getSession().listaEventiVisibili.size(): " + PineventApplication.getInstance().getSession().listaEventiVisibili.size());
            if (PineventApplication.getInstance().getSession().listaEventiVisibili.size() > 0) {
                listaEventiView.setVisibility(View.VISIBLE);
                placeholderEventi.setVisibility(View.GONE);
            } else {
                listaEventiView.setVisibility(View.GONE);
                placeholderEventi.setVisibility(View.VISIBLE);
            }

            // An event id left by a push, or by an app link below, opens its detail page after the
            // list loads; -1 means none. When both ids are set, both pages are started.
            if (parent.eventidFromPush != -1) {
                PLog.d(context, "A partire dalla lista eventi apro la scheda evento dato che è arrivata una push");
                int eid = parent.eventidFromPush;

                final Intent i = new Intent(context, SchedaEventoActivity.class);
                i.putExtra("eid", eid);
                PLog.d(context, "agenda1: " + parent.agenda);
                i.putExtra("agenda", parent.agenda);
                context.startActivity(i);
            }
            if (parent.eventIdFromAppLinks != -1) {
                PLog.d(context, "A partire dalla lista eventi apro la scheda evento dato che è sto aprendo l'app da applinks");
                int eid = parent.eventIdFromAppLinks;

                final Intent i = new Intent(context, SchedaEventoActivity.class);
                i.putExtra("eid", eid);
                PLog.d(context, "agenda1: " + parent.agenda);
                i.putExtra("agenda", parent.agenda);
                context.startActivity(i);
            }
        } catch (Exception e) {
            // Any parsing failure prints the stack trace and shows the "no events found" toast;
            // the views keep whatever state they had reached.
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.nessun_evento_trovato), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reports the mode-matching screen to the application each time the fragment resumes, the
        // same mapping used in generalSettingsTipoLista.
        if (tipoMappa == 2) {
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.ULTIMI);
        } else if (tipoMappa == 1) {
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.AGENDA);
        } else { // Ricerca
            PineventApplication.getInstance().setCurrentScreen(PinEventScreen.RICERCA);
        }
    }

    /**
     * tipoMappa: 0 search, 1 agenda, 2 recently visited.
     */
    public static Fragment newInstance(int sectionNumber, boolean isFirst, int tipoMappa) {
        Fragment fragment = new ListEventsFragment();
        // isFirst and tipoMappa are stored under the keys that onCreate reads back.
        Bundle args = new Bundle();
        args.putInt("", sectionNumber);
        args.putBoolean("isFirst", isFirst);
        args.putInt("tipoMappa", tipoMappa);
        fragment.setArguments(args);
        return fragment;
    }
}
