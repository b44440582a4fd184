package com.elnemex.pinevent;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        pager.setCurrentItem(3);
        View go = a.findViewById(R.id.gotoLoginButton);
        waitFor("the login button", () -> go.getVisibility() == View.VISIBLE);
        go.performClick();
        waitFor("the start screen", () -> content(a) instanceof StartFragment);
        assertTrue(PineventApplication.getInstance().isMandatoryCode());
        assertTrue(requests("/check.php").isEmpty());
    }

    @Test
    public void aStoredSessionIsLoggedInByCheckAndOpensTheEventList() throws Exception {
        String url = server.port() + "/login.php?mail=mario.rossi@example.com&pass=mario123&code=" + Utils.md5("PIN2024pinevent");
        try (InputStream in = new URL("http://127.0.0.1:" + url).openStream()) {
            JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            PreferencesManager.saveSharePreferenceUid(login.getString("uid"), RuntimeEnvironment.getApplication());
            PreferencesManager.saveSharePreferenceToken(login.getString("token"), RuntimeEnvironment.getApplication());
        }
        PreferencesManager.saveSharePreferenceCode("PIN2024", RuntimeEnvironment.getApplication());
        PreferencesManager.saveSharePreferenceRegId("push-token", RuntimeEnvironment.getApplication());
        MainActivity a = launchAfterTutorial();
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("1", requests("/check.php").get(0).get("uid"));
        assertEquals("Mario", PineventApplication.getInstance().getSession().getFirstName());
        waitFor("searchEventsV3.php", () -> !requests("/searchEventsV3.php").isEmpty());
    }
}
