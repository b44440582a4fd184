/*
 * Robolectric tests of two rules behind the account screens. Push channels stored on the server
 * must fill the settings checkboxes and be sent back unchanged. The launch counter in
 * PreferencesManager decides when the rating prompt shows and what its later and never choices do.
 * Helpers come from AccountJobsTest and AppTestSupport, and useTheApp cuts the prompt's real 20 s
 * wait short.
 */
package com.elnemex.pinevent;

import static com.elnemex.pinevent.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import com.elnemex.utility.PreferencesManager;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules J8 and J10 rest on: the channel string both ways, and the count of uses and the prompt's other choices. */
@RunWith(RobolectricTestRunner.class)
public class AccountBranchesTest extends AppTestSupport {

    @Test
    public void theStoredChannelsFillTheBoxesAndGoBackUnchanged() throws Exception {
        String channels = "1101011111111111"; // weekly (2) and check-in (4) off
        JSONObject login = call("/login.php?mail=giulia.bianchi@example.com&pass=giulia123");
        // Stored straight through the server before the app logs in, so the screen can only learn
        // these values by reading them back.
        call("/push_channels.php?uid=2&token=" + login.getString("token") + "&channels=" + channels);
        MainActivity a = listAs("giulia.bianchi@example.com", "giulia123");
        View s = openSettings(a);
        int[] boxes = {R.id.checkBoxNotifiche0, R.id.checkBox0, R.id.checkBox1, R.id.checkBox2, R.id.checkBox4, R.id.checkBox5};
        // Box i mirrors character i. The last ten characters have no box, yet the final check
        // shows they survive the round trip.
        for (int i = 0; i < boxes.length; i++)
            assertEquals("box " + i, channels.charAt(i) == '1', ((CheckBox) s.findViewById(boxes[i])).isChecked());
        s.findViewById(R.id.editProfile).performClick();
        // The count is two because the first request is the one made above to store the channels.
        waitFor("push_channels.php", () -> requests("/push_channels.php").size() == 2);
        assertEquals(channels, requests("/push_channels.php").get(1).get("channels"));
    }

    @Test
    public void theFifthUseIsCountedThenLaterStartsTheCountAgain() throws Exception {
        // Count traced: 4 becomes 5 on this launch with no prompt, the launch at 5 shows the
        // prompt, "later" resets the count to 0, and the next launch counts 1 and shows nothing.
        PreferencesManager.setContatoreAccessi(app(), 4);
        useTheApp();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(5, PreferencesManager.getContatoreAccessi(app()));
        useTheApp();
        PopupWindow prompt = ratingPrompt();
        choose(prompt, R.string.vota_dopo);
        assertEquals(0, PreferencesManager.getContatoreAccessi(app()));
        useTheApp();
        // The latest popup is still the dismissed prompt; a newly built prompt would be showing
        // here.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1, PreferencesManager.getContatoreAccessi(app()));
    }

    @Test
    public void neverStopsThePrompt() throws Exception {
        PreferencesManager.setContatoreAccessi(app(), 5);
        useTheApp();
        PopupWindow prompt = ratingPrompt();
        choose(prompt, R.string.no_voto);
        useTheApp();
        // The same popup object proves no new prompt was built after "never".
        assertSame(prompt, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(prompt.isShowing());
    }

    /** A launch whose rating thread is woken from its 20 s of real sleep: its check runs at once. */
    MainActivity useTheApp() throws Exception {
        // Snapshot so that only the threads this launch starts are considered.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity a = launchAfterTutorial();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && MainActivity.class.getMethod("waitForShowPopup").equals(t.getClass().getEnclosingMethod())) {
                // Interrupting ends its sleep, and join waits until its check has run.
                t.interrupt();
                t.join();
            }
        // Runs what the thread posted to the main thread, such as showing the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
