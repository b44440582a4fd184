/*
 * Hosts a ConversationsFragment, registered under the tag "tag", beneath a toolbar titled for chat
 * with an up arrow. Every menu selection goes back. A push received by the base activity reloads
 * the fragment's conversations through refresh.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

public class ConversationsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversations_activity);


		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			// OTHER_ACTIVITY as parentType makes the fragment skip the MainActivity toolbar and
			// badge handling.
			ConversationsFragment cf = ConversationsFragment.newInstance(Constants.tipoActivity.OTHER_ACTIVITY);

			getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_place, cf, "tag")
                    .commit();
		}

	    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	    
	    if (toolbar != null) {
	    	toolbar.setTitle(getString(R.string.chat));
            setSupportActionBar(toolbar);
            // Show menu icon
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
	    }
	    
	}
	
	/**
	 * Looks the fragment up by the tag used in onCreate, so that tag must match for the cast and
	 * call to work.
	 */
	public void refresh() {
		ConversationsFragment cf = (ConversationsFragment) getSupportFragmentManager().findFragmentByTag("tag");
		cf.refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		// any menu item, including the action bar icon, goes back
		this.onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * After the base activity handles the badge counts, the conversation list is reloaded so new
	 * messages appear.
	 */
	public void receiverPush(int badge, int chatBadge) {
		super.receiverPush(badge, chatBadge);
		PLog.d("receiverPush di ConversationsActivity");
		this.refresh();
	}
}
