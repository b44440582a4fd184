/*
 * Shows an event's photos that still await approval in a grid whose adapter runs in approval mode.
 * onCreate reads the event id from the intent extra "event" and finishes at once if it is missing.
 * The gallery download starts from onResume, not onCreate, so it runs on first display and again
 * whenever the activity returns to the foreground. The response callback fills listPhoto, which
 * this activity shares with the adapter, and then builds a new adapter over it.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityApprovationGallery extends BaseActivity {

    private GridView gridView;
    /**
     * -1 means no event; onCreate finishes the activity in that case, so every request below
     * carries a real id.
     */
    private int eid = -1;

    /**
     * Handed to the adapter by reference; it is emptied at the start of each download and refilled
     * by the response callback.
     */
    private ArrayList<Photo> listPhoto = new ArrayList<>();

    public ActivityApprovationGallery() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {

            eid = getIntent().getIntExtra("event", -1);

            // getIntExtra returns the -1 default when the extra is absent, so a missing id and an
            // explicit -1 both close the screen.
            if (eid == -1) {
                finish();
                return;
            }

        } else {
            finish();
            return;
        }
        // Inflating only after the id check means an early finish never builds the views.
        setContentView(R.layout.organization_approvation_gallery);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.organizer_approvazione_gallery));
        setSupportActionBar(mToolbar);
        // Enable the Up button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.gridView = (GridView) findViewById(R.id.gridview_gallery);

    }

    /**
     * Runs after every download and replaces any previous adapter; approval mode and the event id
     * are set before the adapter is attached.
     */
    private void setupGridView() {

        GalleryGridViewAdapter adapter = new GalleryGridViewAdapter(this, listPhoto);
        adapter.enableApprovationMode();
        adapter.setEventId(eid);

        gridView.setAdapter(adapter);
        PLog.d("gridView items: " + listPhoto.size());

    }

    /**
     * Sends get_gallery for the session user and this event, with the token kept in preferences,
     * to organizer.php; results arrive in the listener below.
     */
    private void downloadNotApprovedPicture() {

        // Emptied first so that a repeat call from onResume does not add the same photos again.
        listPhoto.clear();

        HashMap<String, String> m = new HashMap<String, String>();

        m.put("uid", String.valueOf(PineventApplication.getInstance().getSession().getId()));
        m.put("eid", String.valueOf(eid));
        m.put("action", "get_gallery");
        m.put("token", PreferencesManager.getSharePreferenceToken(this));


        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });


        Response.Listener<String> response = new Response.Listener<String>() {


            @Override
            public void onResponse(String responseString) {
                PLog.d("MyDetailsResponse: " + responseString);
                try {
                    JSONObject json = new JSONObject(responseString);


                    int status = JSONParser.getInt(json, "status");
                    // Only status 0 adds photos. Any other status, or a missing or empty "gallery"
                    // array, leaves the list empty, and the grid is still built below with no
                    // items.
                    if (status == 0) {
                        JSONArray array = JSONParser.getArray(json, "gallery");
                        if (array != null ){
                            if (array.length() > 0){
                                for (int i = 0 ; i< array.length() ; i++){
                                    JSONObject photo = array.getJSONObject(i);
                                    Photo p = CommonFunctionsEvent.fromJsonObjectToPhoto(photo);
                                    listPhoto.add(p);
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Also reached after a JSONException, so any photos parsed before the bad element
                // still appear.
                setupGridView();

            }

        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {


            }
        };
        try {
            PLog.d("UPLOAD PHOTO");
            CommonFunctions.getRequest("organizer.php", response, error, m, true, this);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        downloadNotApprovedPicture();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default back handling has finished the activity, so it sets the exit
        // animation.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, not only Up, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
