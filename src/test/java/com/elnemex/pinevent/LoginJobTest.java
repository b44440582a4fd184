/*
 * Drives the login screen against the test server: each test opens LoginActivity from the start
 * dialog, types credentials, taps a button, then checks the screen that follows, the toast, the
 * session singleton and the query parameters the server recorded. The stored-session tests write
 * uid, token and push id into preferences before launch, so the app goes through check.php instead
 * of login.php. Seed users behave differently on the server, e.g. Paolo is asked for an access
 * code, and each test relies on that.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2 e-mail login, J4 password recovery, J5 guest, and the login.php and check.php answers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends AccountTestSupport {

    /**
     * The value the app is expected to send as code once the user types PIN2024, the md5 of that
     * text with "pinevent" appended; the register call passes it so Eva logs in without being
     * asked for it.
     */
    static final String CODE = Utils.md5("PIN2024pinevent");

    /**
     * The form must finish itself on the tap even when the server later refuses, so the caller
     * goes back to MainActivity and waits there for the answer's effects.
     */
    LoginActivity login(MainActivity a, String mail, String pwd) {
        LoginActivity l = open(a, R.id.dialog_ok, LoginActivity.class);
        type(l, R.id.editLoginMail, mail);
        type(l, R.id.editLoginPwd, pwd);
        click(l, R.id.loginButton);
        assertTrue(l.isFinishing());
        back(a, l);
        return l;
    }

    @Test
    public void mailLoginFillsTheDrawerHeaderAndOpensTheList() throws Exception {
        call("/register.php?name=Eva&surname=Blu&mail=eva@example.com&pwd=eva12345&thirdMarketing=1&code=" + CODE);
        MainActivity a = start();
        login(a, "eva@example.com", "eva12345");
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("Eva Blu / eva@example.com", header(a));
        // The password reaches login.php under "pass" exactly as typed, not hashed.
        assertEquals("eva12345", requests("/login.php").get(0).get("pass"));
        // thirdMarketing=1 given at registration comes back through the login answer into the
        // session.
        assertEquals(1, PineventApplication.getInstance().getSession().getThirdMarketingFlag());
        assertTrue(PineventApplication.getInstance().getSession().isLogged());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        MainActivity a = start();
        // A wrong password still closes the form; the refusal shows as a toast over the start
        // screen.
        login(a, "mario.rossi@example.com", "wrong-pass");
        waitToast(R.string.utente_inesistente);
        assertTrue(content(a) instanceof StartFragment);
        assertFalse(PineventApplication.getInstance().getSession().isLogged());
    }

    @Test
    public void aMandatoryCodeIsAskedAndTheLoginRetried() {
        MainActivity a = start();
        login(a, "paolo.gialli@example.com", "paolo123");
        // The server asks Paolo for a code, so no session comes back and the popup appears;
        // confirming it retries the login.
        waitFor("the code popup", () -> ShadowDialog.getLatestDialog() instanceof PopupInsertCode);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("PIN2024");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        // Two login.php requests: the refused first one and the retry, whose code is the hash of
        // the typed text.
        assertEquals(2, requests("/login.php").size());
        assertEquals(CODE, requests("/login.php").get(1).get("code"));
        assertEquals("Paolo Gialli / paolo.gialli@example.com", header(a));
    }

    @Test
    public void theLoginFormChecksItsFieldsAndRecoveryItsMail() {
        LoginActivity l = open(start(), R.id.dialog_ok, LoginActivity.class);
        // Each row holds mail, password, the button to tap and the expected toast; a
        // five-character password is reported as missing.
        Object[][] cases = {{"", "secret1", R.id.loginButton, R.string.mail_mancante},
                {"a@b", "secret1", R.id.loginButton, R.string.mail_non_valida},
                {"mario.rossi@example.com", "12345", R.id.loginButton, R.string.password_mancante},
                {"", "", R.id.recuper_psw, R.string.email_obbligatoria},
                {"a@b", "", R.id.recuper_psw, R.string.recuper_psw_mail_errata}};
        for (Object[] c : cases) {
            // Clears the toasts shown so far, so an earlier row's toast cannot satisfy this row's
            // wait.
            ShadowToast.reset();
            type(l, R.id.editLoginMail, (String) c[0]);
            type(l, R.id.editLoginPwd, (String) c[1]);
            click(l, (Integer) c[2]);
            waitToast((Integer) c[3]);
        }
        assertFalse(l.isFinishing());
        // Every row is refused before any network call: neither login.php nor
        // recupera_password.php was requested.
        assertTrue(server.requests.stream().noneMatch(r -> r.get("path").matches("/(login|recupera_password).php")));
    }

    @Test
    public void recoverySendsTheMailOnceAWhile() {
        LoginActivity l = open(start(), R.id.dialog_ok, LoginActivity.class);
        type(l, R.id.editLoginMail, "mario.rossi@example.com");
        click(l, R.id.recuper_psw);
        waitToast(R.string.recuper_psw_mail);
        assertEquals("mario.rossi@example.com", requests("/recupera_password.php").get(0).get("mail"));
        // A second tap right after the first gets the "again" toast instead of the plain
        // confirmation.
        click(l, R.id.recuper_psw);
        waitToast(R.string.recuper_psw_mail_again);
    }

    @Test
    public void recoveryOfAnUnknownMail() {
        LoginActivity l = open(start(), R.id.dialog_ok, LoginActivity.class);
        type(l, R.id.editLoginMail, "nobody@example.com");
        click(l, R.id.recuper_psw);
        waitToast(R.string.pass_recovery_mail_not_found);
    }

    @Test
    public void aGuestSkipsToTheListWithoutLogin() {
        MainActivity a = start();
        click(a, R.id.skipButton);
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        // Skipping still calls check.php, with skip=1, and the list then searches events with no
        // login at all.
        assertEquals("1", requests("/check.php").get(0).get("skip"));
        waitFor("searchEventsV3.php", () -> !requests("/searchEventsV3.php").isEmpty());
        assertFalse(PineventApplication.getInstance().getSession().isLogged());
        assertTrue(requests("/login.php").isEmpty());
    }

    @Test
    public void withoutTheSkipFlagThereIsNoSkipButton() throws Exception {
        // possibleSkipLogin is a private field of the application, set by reflection before
        // start() so the start screen is built with it off.
        Field f = PineventApplication.class.getDeclaredField("possibleSkipLogin");
        f.setAccessible(true);
        f.setBoolean(PineventApplication.getInstance(), false);
        assertEquals(View.GONE, start().findViewById(R.id.skipButton).getVisibility());
    }

    /** A stored session of Paolo, whose access code the server has not had yet. */
    @Test
    public void checkAsksForAMissingCodeAndChecksAgain() throws Exception {
        // With pinevent.askPin set to 0 around this one call, login.php hands out Paolo's uid and
        // token without the code; the finally clears it so later requests ask for the code again.
        System.setProperty("pinevent.askPin", "0");
        JSONObject s;
        try {
            s = call("/login.php?mail=paolo.gialli@example.com&pass=paolo123");
        } finally {
            System.clearProperty("pinevent.askPin");
        }
        // Launching with that stored session goes through check.php, which now asks for the
        // missing code.
        MainActivity a = launchStored(s.getString("uid"), s.getString("token"));
        waitFor("the code popup", () -> ShadowDialog.getLatestDialog() instanceof PopupInsertCode);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("PIN2024");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        // The second check.php request (index 1) is the retry carrying the hashed code.
        assertEquals(CODE, requests("/check.php").get(1).get("code"));
        assertEquals("Paolo", PineventApplication.getInstance().getSession().getFirstName());
    }

    @Test
    public void checkRefusesAStaleSession() {
        // uid 1 with a token the server never issued: check.php rejects it and the app stays on
        // the start screen, logged out.
        MainActivity a = launchStored("1", "stale-token");
        waitToast(R.string.utente_inesistente);
        assertTrue(content(a) instanceof StartFragment);
        assertFalse(PineventApplication.getInstance().getSession().isLogged());
    }

    /**
     * Writes what an earlier login would have left in preferences, push registration id included,
     * then launches past the tutorial so MainActivity checks the stored session on start.
     */
    MainActivity launchStored(String uid, String token) {
        PreferencesManager.saveSharePreferenceUid(uid, RuntimeEnvironment.getApplication());
        PreferencesManager.saveSharePreferenceToken(token, RuntimeEnvironment.getApplication());
        PreferencesManager.saveSharePreferenceRegId("push-token", RuntimeEnvironment.getApplication());
        return launchAfterTutorial();
    }
}
