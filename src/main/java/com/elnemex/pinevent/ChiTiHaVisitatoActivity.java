/*
 * Puts a ChiTiHaVisitatoFragment, made with OTHER_ACTIVITY, into fragment_place and sets up a
 * toolbar with up navigation.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;

/**
 * Hosts the list of the user's profile visitors outside MainActivity, opened from a notification.
 */
public class ChiTiHaVisitatoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_center_activity);
        // replace leaves a single fragment in the place, under the tag "tag".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_place, ChiTiHaVisitatoFragment.newInstance(Constants.tipoActivity.OTHER_ACTIVITY), "tag").commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.visite_profilo));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only the up arrow, goes back.
        onBackPressed();
        return true;
    }
}
