/*
 * Shows one event's sheet full-screen by placing a fragment, built from the "eid" and "agenda"
 * extras (0 when missing), in android.R.id.content. The fragment is kept in a field because every
 * other method here forwards to it: activity results for a fixed set of request codes, every
 * permission result, back presses while it is attached, and push types 10 and 11 once its event is
 * known.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.elnemex.utility.BaseActivity;

/**
 * Hosts the event sheet of the "eid" extra; "agenda" 1 saves it to the agenda on opening. The
 * sheet's tabs get their activity and permission results and the slide and poll pushes from here.
 */
public class SchedaEventoActivity extends BaseActivity {

    SchedaEventoFragmentCommon fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate always builds a new fragment and replaces whatever the manager holds under
        // "evento", so after a re-creation the field and the shown fragment are the same object.
        fragment = newFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "evento").commit();
    }

    SchedaEventoFragmentCommon newFragment() {
        return SchedaEventoFragment.newInstance(getIntent().getIntExtra("eid", 0), getIntent().getIntExtra("agenda", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only these request codes reach the fragment; any other result stops at BaseActivity.
            case 2: case 3: case 4: case 7: case 103: case 104: case 123: case 140: case 64206:
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Once the fragment is detached, the press goes to the default handling, which finishes
        // the activity.
        if (fragment.isAdded()) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's only item is the back arrow.
        onBackPressed();
        return true;
    }

    @Override
    public void receiverPush(int type, int eid) {
        super.receiverPush(type, eid);
        // Pushes that come before the fragment has its event are not forwarded; BaseActivity has
        // already seen them through super.
        if (fragment.event != null) {
            if (type == 10) {
                fragment.receiverPushUpdateSlide(type, eid);
            } else if (type == 11) {
                fragment.receiverPushUpdatePoll(type, eid);
            }
        }
    }
}
