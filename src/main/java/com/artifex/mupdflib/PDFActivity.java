/*
 * Hosts a PDFFragment full-screen for one PDF of an event, both read as JSON from the intent
 * extras. The fragment receives the pdf, the event, the activity's progress overlay and
 * showFabAndArrow set to false before it is added to fragment_place, after which the open
 * analytics events are sent.
 */
package com.artifex.mupdflib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;

public class PDFActivity extends AppCompatActivity
        {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_activity);
        RelativeLayout pb = (RelativeLayout) findViewById(R.id.progress_bar);
        // The overlay starts hidden and is handed to the fragment below instead of being managed
        // by this activity.
        pb.setVisibility(View.GONE);

        Gson gson = new Gson();
        Pdf pdf = gson.fromJson(getIntent().getExtras().getString("pdf"), Pdf.class);
        Event event = gson.fromJson(getIntent().getExtras().getString("event"),Event.class);
        PDFFragment fragment = new PDFFragment();
        fragment.pdf = pdf;
        fragment.event = event;
        // The fragment's fields are assigned directly before the transaction is committed, so they
        // are already set when the fragment is attached.
        fragment.showFabAndArrow = false;
        fragment.progressBar = pb;
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_place,fragment,"tag").commit();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CommonFunctions.analyticsSendEvent("Slide","Open",event.name,PDFActivity.this);
        // The Firebase VIEW_SLIDE event is sent only when the application, its session and the
        // session mail are all non-null; the plain analytics event above has no such guard.
        if(PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "VIEW_SLIDE", getBaseContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the viewer.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
