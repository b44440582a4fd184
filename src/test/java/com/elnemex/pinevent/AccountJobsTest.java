/*
 * Robolectric tests of the account screens reached from MainActivity's drawer: the profile, the
 * settings, About and Powered-by, and the rating prompt. Each test drives the real activity, then
 * checks views, recorded requests, toasts, preferences or started intents. The static helpers at
 * the end are shared with AccountBranchesTest. ratingPrompt and choose work with the prompt shown
 * after a timed wait, and openSettings waits for a freshly built settings fragment.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PreferencesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J7 my profile, J8 settings, J9 About and Powered-by, J10 the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    @Test
    public void theDrawerHeaderOpensMyProfile() throws Exception {
        MainActivity a = listAs("luca.verdi@example.com", "luca123");
        a.headerLayout.performClick();
        // The fragment swap and its view arrive asynchronously, so the wait covers both.
        waitFor("the profile", () -> content(a) instanceof IlTuoProfilo && content(a).getView() != null);
        View p = content(a).getView();
        assertEquals("Luca Verdi", ((TextView) p.findViewById(R.id.profileName)).getText().toString());
        assertEquals("Verdi Tech", ((TextView) p.findViewById(R.id.profileCompany)).getText().toString());
        assertEquals("CTO", ((TextView) p.findViewById(R.id.profilePosition)).getText().toString());
        // A disabled LinkedIn button stands for an account already joined, and an enabled Twitter
        // button for one still to join.
        assertFalse("LinkedIn joined", p.findViewById(R.id.lk).isEnabled());
        assertTrue("Twitter to join", p.findViewById(R.id.tw).isEnabled());
    }

    @Test
    public void settingsSendTheChannelsOfTheBoxesAndKeepTheCalendarChoice() throws Exception {
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        View s = openSettings(a);
        // The expected string implies this account starts with all sixteen channels on. Unticking
        // checkBox1 and checkBox5 clears characters 2 and 5, in the box order that
        // AccountBranchesTest lists.
        s.findViewById(R.id.checkBox1).performClick();
        s.findViewById(R.id.checkBox5).performClick();
        // Toggles the calendar choice, which the reopened screen must then show as unticked.
        s.findViewById(R.id.eventi_sul_cal).performClick();
        s.findViewById(R.id.editProfile).performClick();
        waitFor("push_channels.php", () -> !requests("/push_channels.php").isEmpty());
        assertEquals("1101101111111111", requests("/push_channels.php").get(0).get("channels"));
        waitFor("the saved message", () -> a.getString(R.string.modifica_fatta).equals(ShadowToast.getTextOfLatestToast()));
        // A new settings fragment, so its boxes show what was saved rather than the old screen's
        // state.
        View again = openSettings(a);
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox2)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.eventi_sul_cal)).isChecked());
    }

    @Test
    public void aboutOpensFromTheDrawerAndPoweredByOpensItsAddressInMaps() throws Exception {
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        Menu drawer = a.navigationView.getMenu();
        assertTrue(drawer.findItem(R.id.about).isVisible());
        drawer.performIdentifierAction(R.id.about, 0);
        waitFor("About", () -> content(a) instanceof About && content(a).getView() != null);
        assertEquals(a.getString(R.string.credits), a.title.getText().toString());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registers a Maps activity that handles http VIEW intents, so the click can resolve to an
        // installed app.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(maps, view);
        drawer.performIdentifierAction(R.id.powered_by, 0);
        waitFor("Powered by", () -> content(a) instanceof PoweredBy && content(a).getView() != null);
        assertEquals(a.getString(R.string.powered_by), a.title.getText().toString());
        content(a).getView().findViewById(R.id.place).performClick();
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        // The query is the address from R.string.indirizzo, appended without encoding.
        assertEquals("http://maps.google.com/?q=" + a.getString(R.string.indirizzo), shown.getDataString());
        // The intent is pinned to the Maps package rather than left to any browser.
        assertEquals(maps.getPackageName(), shown.getPackage());
    }

    @Test
    public void theRatingPromptAfterTheFifthUseOpensTheStore() {
        // A count already at 5 makes this launch show the prompt.
        PreferencesManager.setContatoreAccessi(app(), 5);
        MainActivity a = launchAfterTutorial();
        choose(ratingPrompt(), R.string.vota_ora);
        Intent store = shadowOf(a).getNextStartedActivity();
        // The store link is built from Constants.idApp.
        assertEquals("market://details?id=" + Constants.idApp, store.getDataString());
        // Rating now clears the review flag, which turns the prompt off for later launches.
        assertFalse(PreferencesManager.getSharePreferenceShowReview(app()));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static View openSettings(MainActivity a) {
        Fragment before = content(a);
        a.navigationView.getMenu().performIdentifierAction(R.id.impostazioni, 0);
        // Requires a fragment other than the one shown before, so a second opening of the settings
        // is not satisfied by the old instance.
        waitFor("the settings", () -> content(a) != before && content(a) instanceof SettingsFragment && content(a).getView() != null);
        return content(a).getView();
    }

    /** The prompt MainActivity shows 20 s (a real wait) after its start. */
    static PopupWindow ratingPrompt() {
        // Thirty seconds allows for the prompt's real 20 s wait plus slack.
        long end = System.currentTimeMillis() + 30000;
        PopupWindow p;
        while ((p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) == null || !p.isShowing()) {
            assertTrue("no rating prompt", System.currentTimeMillis() < end);
            // Runs posted main-thread work, so a show posted by the waiting thread actually
            // happens.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Wrapped in an unchecked exception because the helper declares no exceptions.
                throw new RuntimeException(e);
            }
        }
        // Checks the header title so that some other popup cannot pass as the rating prompt.
        assertEquals(app().getString(R.string.vota), ((TextView) p.getContentView().findViewById(R.id.header_title)).getText().toString());
        return p;
    }

    /** Taps the prompt's row with that text. */
    static void choose(PopupWindow prompt, int text) {
        ListView items = prompt.getContentView().findViewById(R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row is built anew through the adapter. The click therefore reaches the listener
            // the adapter puts on that title view, not a ListView item click.
            TextView row = items.getAdapter().getView(i, null, items).findViewById(R.id.block_item_title);
            if (row.getText().toString().equals(app().getString(text))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text matches.
        fail("no choice " + app().getString(text));
    }
}
