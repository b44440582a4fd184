/*
 * Lists an event's PDFs for its organizer and reloads them on demand. onCreate wires the views,
 * parses the event from the "event" intent extra with Gson and calls getPdf. Swipe-to-refresh
 * calls getPdf again. getPdf sends an "organizer.php" request with action "get_pdf". On a response
 * whose data.status is 0, it replaces the event's PDF list and goes on through loadPdf,
 * loadFragment and refreshListPdf, which builds a new adapter and switches the placeholder. The
 * progress bar shows while the request runs and is hidden on a response, an error or a failed
 * send.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.adapters.PdfCardOrganizerListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideOrganization extends BaseActivity {


    Toolbar toolbar;
    FrameLayout frame;
    RelativeLayout progressBar;
    RecyclerView recyclerView;
    TextView placeholder;
    SwipeRefreshLayout swipeRefreshLayout;
    FrameLayout containerForBlur;
    /**
     * Parsed from the intent in onCreate; getPdf reads its id and overwrites its PDF list, and the
     * list adapter is built from it.
     */
    Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.organization_activity);
        placeholder = (TextView)findViewById(R.id.placeholder);
        // Only the text is set here; refreshListPdf decides whether the placeholder is visible.
        placeholder.setText(getString(R.string.text_placeholder_no_slide));
        recyclerView = new RecyclerView(this);
        recyclerView = (RecyclerView) findViewById(R.id.pdfview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        frame = (FrameLayout) findViewById(R.id.frame);

        containerForBlur = (FrameLayout)findViewById(R.id.container_for_blur);
        // Hidden from the start; loadFragment hides it again after each successful load.
        containerForBlur.setVisibility(View.GONE);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            toolbar.setTitle(getString(R.string.managementSlide));
            setSupportActionBar(toolbar);
            // The up arrow raises a menu item, which onOptionsItemSelected turns into a back
            // press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null));


        }
        //TRACKING ANALYTICS
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.GESTIONE_SLIDE);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still posts getPdf to the main thread's queue, so it runs after
                // onRefresh has returned rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        getPdf();
                    }
                }, 0);
            }
        });
        Gson gson = new Gson();
        // If the "event" extra is absent, Gson returns null. getPdf then throws on event.id inside
        // its outer try, the exception is reported, and no request is sent.
        event = gson.fromJson(getIntent().getExtras().getString("event"), Event.class);
        getPdf();
    }

    public void getPdf() {


        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }


            // Request parameters: the session user id, a device id, the event id, the stored token
            // and the action name.
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            params.put("eid", "" + event.id);
            params.put("token", PreferencesManager.getSharePreferenceToken(this));
            params.put("action", "get_pdf");

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    PLog.d("Response: " + response);

                    // Views are touched only while the application instance exists; the progress
                    // bar below is hidden in either case.
                    if (PineventApplication.getInstance() != null) {

                        // The refresh spinner stops before parsing, so it also stops when the body
                        // is malformed.
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);


                        List<Pdf> pdfs = new ArrayList<>();

                        try {
                            JSONObject jObject = new JSONObject(response);
                            JSONObject jObjectData = jObject.getJSONObject("data");

                            // getJSONObject throws rather than returning null when "data" is
                            // missing, so that case goes to the catch. Any status other than 0
                            // leaves the current list untouched.
                            if (jObjectData != null && jObjectData.getInt("status") == 0) {
                                JSONArray jArrayPdfs = jObjectData.getJSONArray("pdf");
                                if (jArrayPdfs != null) {
                                    for (int i = 0; i < jArrayPdfs.length(); i++) {
                                        // Each array element must be a JSON object; otherwise the
                                        // cast throws and, because setPdfList follows the loop,
                                        // the old list stays in place.
                                        JSONObject jPdf = (JSONObject) jArrayPdfs.get(i);
                                        Pdf pdf = CommonFunctionsEvent.fromJsonObjectToPdf(jPdf);
                                        pdfs.add(pdf);
                                    }
                                    // The fetched list replaces the event's list; an empty
                                    // array shows the placeholder.
                                    event.setPdfList(pdfs);
                                    loadPdf();
                                }
                            }

                        } catch (Exception e) {

                            // Any parse failure is only reported, and the list already on screen
                            // stays as it was.
                            PLog.sendException(e);
                        }
                    }
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            };
            Response.ErrorListener erroListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);

                    // The Volley error is wrapped only so it can be reported; the user gets no
                    // message on this path.
                    RuntimeException exception = new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage());
                    PLog.sendException(exception);

                }
            };
            try {
                // If building or queueing the request throws right away, the progress bar is
                // hidden and a connection-error toast is shown.
                CommonFunctions.getRequest("organizer.php", listener, erroListener, params, true, this);
            } catch (Exception e) {
                PLog.sendException(e);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // The outer catch covers failures while building the parameters, for example a null
            // event or session.
            PLog.sendException(e);
        }
    }

    public void loadPdf() {

        // Nothing is redrawn until an event exists.
        if (event != null) {
            loadFragment();
        }
    }

    /**
     * The blur container is always hidden and the list refreshed, but the frame is hidden only once
     * there is at least one PDF to show.
     */
    public void loadFragment() {

        PLog.d("no blur");
        containerForBlur.setVisibility(View.GONE);
        // The list and placeholder are rebuilt from event.getPdfList() before the frame check
        // below reads the same list.
        refreshListPdf();
        if (event.getPdfList().size() > 0) {
            PLog.d("no blur lista");
            frame.setVisibility(View.GONE);
        }
    }

    public void refreshListPdf() {

        if (event != null) {

            PLog.d("refreshListPdf: " + event.getListaPartecipanti());
            // A new adapter is built on every refresh; setting it on the RecyclerView replaces the
            // old one, so the list shows exactly the event's current PDFs.
            PdfCardOrganizerListAdapter adapter = new PdfCardOrganizerListAdapter(this,event,progressBar);
            // Marks the list as not a scroll container, so the window does not resize it to make
            // room for the soft keyboard.
            recyclerView.setScrollContainer(false);

            recyclerView.setAdapter(adapter);
            // A null list and an empty list both show the placeholder.
            if (event.getPdfList() != null && event.getPdfList().size() > 0) {
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(View.GONE);
            } else {

                placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: " + requestCode);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        onBackPressed();

        // Back navigation has already started here; the value from super is only returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed so the custom slide animations apply to the closing
        // transition.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
