/*
 * Drives the account screens from the start screen. start() brings the app past the tutorial and
 * returns only once the start fragment is showing and the app reports the access code as
 * mandatory. open() then clicks the login button and a button in the e-mail dialog, and builds the
 * activity the start screen asked to start for a result. back() hands that activity's result code
 * and intent back to the start screen. A test therefore calls start, then open, then types and
 * clicks on the opened screen, then back, and reads the outcome through waitToast and header.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the account job tests: the start screen's e-mail dialog and the screens it opens. */
public abstract class AccountTestSupport extends AppTestSupport {

    /** Past the tutorial to the start screen, once get_pin.php has made the access code mandatory. */
    MainActivity start() {
        MainActivity a = launchAfterTutorial();
        // Each condition has its own waitFor, so a timeout names the step that never arrived; each
        // wait fails after 15 s.
        waitFor("the start screen", () -> content(a) instanceof StartFragment);
        waitFor("get_pin.php", () -> PineventApplication.getInstance().isMandatoryCode());
        return a;
    }

    /** Start screen -> e-mail -> the dialog's button (dialog_ok login, dialog_no register) -> the screen it starts. */
    static <T extends Activity> T open(MainActivity a, int button, Class<T> type) {
        a.findViewById(R.id.loginPE).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // This call takes the queued start request off the shadow's queue. The assert fails the
        // test if the dialog button started any other screen.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Hands the finished screen's result back to the start screen that started it. */
    static void back(MainActivity a, Activity done) {
        // done.getIntent() is the intent open() built the activity from, so receiveResult can
        // match it to the start screen's pending request.
        shadowOf(a).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void waitToast(int res) {
        String text = PineventApplication.getInstance().getString(res);
        // Only the latest toast is compared, so a different toast shown after this one makes the
        // wait time out.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String header(MainActivity a) {
        // Returns the navigation drawer's first header as "name / email".
        return ((TextView) a.navigationView.getHeaderView(0).findViewById(R.id.name)).getText() + " / "
                + ((TextView) a.navigationView.getHeaderView(0).findViewById(R.id.email)).getText();
    }
}
