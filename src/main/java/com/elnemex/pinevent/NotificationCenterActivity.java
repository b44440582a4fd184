/*
 * Full-screen host for NotificationCenterFragment. onCreate marks NOTIFICATION as the current
 * screen and adds the fragment with OTHER_ACTIVITY, so the fragment leaves MainActivity's toolbar
 * and badge alone. It then installs its own toolbar with an up arrow, and any menu item acts as
 * back.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;

public class NotificationCenterActivity extends BaseActivity {

    Context context;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_center_activity);
        context=this;
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);

        // Puts the fragment in fragment_place under the tag "tag".
        NotificationCenterFragment myFragment = NotificationCenterFragment.newInstance(Constants.tipoActivity.OTHER_ACTIVITY);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, myFragment, "tag").commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.notifiche));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        // Every menu item, including the up arrow, is handled as back navigation.
        NotificationCenterActivity.this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
