/*
 * onCreate reads the event from the "event" extra, clears the shared question list, attaches a
 * PollCardOrganizerListAdapter and loads once; pull-to-refresh calls instantPooling again.
 * instantPooling sends uid, udid, eid, token and action through CommonFunctions.getRequest. On a
 * good reply it refills questionsList in place and toggles the empty-state views. Because the list
 * is static, the adapter and this loader share one instance, and its contents outlive the activity
 * until the next clear.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.PollCardOrganizerListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organizer's poll management: the event's questions, fetched from organizer.php with action
 * get_poll, each with its show-results and publish switches. The "event" extra holds the event as
 * JSON.
 */
public class PollOrganization extends BaseActivity {

    /** The adapter's rows; refilled in place by each load. */
    public static List<Question> questionsList = new ArrayList<>();

    RelativeLayout progressBar;
    RecyclerView recyclerView;
    TextView placeholder;
    SwipeRefreshLayout swipeRefreshLayout;
    View frame;
    /**
     * Parsed once in onCreate; its id goes into every request.
     */
    Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_activity);
        placeholder = (TextView) findViewById(R.id.placeholder);
        placeholder.setText(getString(R.string.nessun_poll));
        frame = findViewById(R.id.frame);
        findViewById(R.id.container_for_blur).setVisibility(View.GONE);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::instantPooling);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.managementPoll));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null));
        }
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.GESTIONE_SONDAGGIO);

        // The activity must be started with extras that hold this key; without extras, getExtras()
        // is null and onCreate throws.
        event = new Gson().fromJson(getIntent().getExtras().getString("event"), Event.class);
        // Cleared before the adapter is attached, so rows left from an earlier opening never show.
        questionsList.clear();
        recyclerView = (RecyclerView) findViewById(R.id.pdfview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PollCardOrganizerListAdapter(this, event, progressBar));
        instantPooling();
    }

    /**
     * Reloads the questions. A reply whose data has status 0 replaces the list; anything else keeps it.
     */
    public void instantPooling() {
        // Shown on every call; every path below hides it again and stops the swipe spinner.
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("eid", "" + event.id);
        params.put("token", PreferencesManager.getSharePreferenceToken(this));
        params.put("action", "get_poll");

        Response.Listener<String> listener = response -> {
            PLog.d("Response: " + response);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // The reply's "data" field is itself a JSON string, so it is read as text and parsed a
            // second time into o.
            JSONObject o = JSONParser.getObject(JSONParser.getString(JSONParser.getObject(response), "data"));
            JSONArray questions = JSONParser.getArray(o, "questions");
            // Example: {"data":"{\"status\":0,\"questions\":[]}"} empties the list and shows the
            // placeholder. Status 1, or no questions array, leaves the list and the views as they
            // were.
            if (JSONParser.getInt(o, "status") == 0 && questions != null) {
                Gson gson = new Gson();
                questionsList.clear();
                for (int i = 0; i < questions.length(); i++) {
                    // Each element is turned back into a JSON string and parsed by Gson into a
                    // Question.
                    questionsList.add(gson.fromJson(questions.optString(i), Question.class));
                }
                // The adapter must be notified after the in-place refill, because it reads the
                // same list.
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(questionsList.isEmpty() ? View.VISIBLE : View.GONE);
                // frame and placeholder are shown together, and only when there are no questions.
                frame.setVisibility(questionsList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        Response.ErrorListener errorListener = (VolleyError error) -> {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // A network error is only reported; the user sees the spinners stop with the old list
            // still in place.
            PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
        };
        try {
            // Only a failure while building the request reaches the catch below; errors from the
            // network go to errorListener.
            CommonFunctions.getRequest("organizer.php", listener, errorListener, params, true, this);
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the closing uses the slide-right animations instead
        // of the default ones.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
