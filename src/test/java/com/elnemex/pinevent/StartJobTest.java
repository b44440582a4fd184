/*
 * Robolectric tests of how the app opens, checked against what requests() reports the app sent. On
 * a first run the tutorial appears once the pin query is sent. Its four-page pager ends on a login
 * button that leads to the start screen, with isMandatoryCode set. With a stored session,
 * check.php carries uid 1, the session gets its first name, and the event list opens and then
 * searches events.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestSupport {

    @Test
    public void firstRunShowsTheTutorialThenTheStartScreen() {
        MainActivity a = launch();
        waitFor("get_pin.php", () -> !requests("/get_pin.php").isEmpty());
        assertTrue(content(a) instanceof TutorialFragment);
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages, and the button is waited for rather than asserted
        // at once.
        pager.setCurrentItem(3);
        View go = a.findViewById(R.id.gotoLoginButton);
        waitFor("the login button", () -> go.getVisibility() == View.VISIBLE);
        go.performClick();
        waitFor("the start screen", () -> content(a) instanceof StartFragment);
        assertTrue(PineventApplication.getInstance().isMandatoryCode());
        // With no stored session, no request should reach check.php.
        assertTrue(requests("/check.php").isEmpty());
    }

    @Test
    public void aStoredSessionIsLoggedInByCheckAndOpensTheEventList() throws Exception {
        storeSession("mario.rossi@example.com", "mario123");
        MainActivity a = launchAfterTutorial();
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("1", requests("/check.php").get(0).get("uid"));
        assertEquals("Mario", PineventApplication.getInstance().getSession().getFirstName());
        waitFor("searchEventsV3.php", () -> !requests("/searchEventsV3.php").isEmpty());
    }
}
