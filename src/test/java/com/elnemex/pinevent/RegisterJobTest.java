/*
 * Exercises registration started from the start screen's dialog: the full RegisterActivity form,
 * and RegisterSimplifiedActivity used when the application's white-label flag is on. Each test
 * fills the form with valid values through fill, breaks or changes what it needs, taps create,
 * then checks either that the form closes and the new user is logged in, or that a toast names the
 * failing rule and nothing reaches register.php. The flag is flipped on the application instance
 * by reflection, and the askPin system property is cleared in a finally so later tests see the
 * default. What was sent is read back from the requests recorded on /register.php.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.elnemex.utility.Utils;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J3 registration: the full and the simplified form, the server's answers and the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest extends AccountTestSupport {

    /** Fills the fields the form has with valid values. */
    static void fill(Activity f, String mail) {
        // ids and values are parallel: values[i] goes into ids[i], so both arrays must keep the
        // same length and order. A field missing from the form, such as the access code on the
        // simplified one, is skipped, which lets one helper serve both forms.
        int[] ids = {R.id.editCreateProfileName, R.id.editCreateProfileSurname, R.id.editCreateProfileCompany,
                R.id.editCreateProfilePosition, R.id.editCreateProfileMail, R.id.editCreateProfilePwd,
                R.id.editCreateProfileConfirmPwd, R.id.edit_codice};
        String[] values = {"Eva", "Blu", "Blu Srl", "CEO", mail, "eva12345", "eva12345", "PIN2024"};
        for (int i = 0; i < ids.length; i++)
            if (f.findViewById(ids[i]) != null) type(f, ids[i], values[i]);
    }

    /** The white-label flag for the simplified form, a field PineventApplication loads in onCreate. */
    static void simply(boolean on) throws Exception {
        // The field is not public, so it is set by reflection on the instance getInstance returns;
        // the new value stays until another call sets it.
        Field flag = PineventApplication.class.getDeclaredField("registrationMoreSimply");
        flag.setAccessible(true);
        flag.setBoolean(PineventApplication.getInstance(), on);
    }

    /**
     * Shared success check: the form must finish, MainActivity must come back to the event list,
     * the drawer header must show the new name and mail, and the server must accept a login with
     * the registered password (error 0).
     */
    void registered(MainActivity a, Activity f) throws Exception {
        waitFor("the form to close", f::isFinishing);
        back(a, f);
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("Eva Blu / eva@example.com", header(a));
        assertEquals(0, call("/login.php?mail=eva@example.com&pass=eva12345").getInt("error"));
    }

    @Test
    public void registrationCreatesTheUserAndLogsIn() throws Exception {
        MainActivity a = start();
        RegisterActivity f = open(a, R.id.dialog_no, RegisterActivity.class);
        fill(f, "eva@example.com");
        click(f, R.id.checkbox_third_marketing_consent);
        click(f, R.id.createProfile);
        registered(a, f);
        Map<String, String> sent = requests("/register.php").get(0);
        // The access code is never sent as typed: "PIN2024" goes out as Utils.md5 of the code with
        // "pinevent" appended.
        assertEquals(Utils.md5("PIN2024pinevent"), sent.get("code"));
        // Only the third-party marketing box was clicked, yet privacy is sent as 1 and marketing
        // as 0; joining the three values lets one assert cover them all.
        assertEquals("1 1 0", sent.get("privacy") + " " + sent.get("thirdMarketing") + " " + sent.get("marketing"));
        // The consent is also kept in the session, not just sent.
        assertEquals(1, PineventApplication.getInstance().getSession().getThirdMarketingFlag());
    }

    @Test
    public void theSimplifiedFormWhenTheWhiteLabelSaysSo() throws Exception {
        simply(true);
        System.setProperty("pinevent.askPin", "0"); // the form has no access code field
        // The finally clears the property even when an assertion fails, so it can't leak into
        // other tests.
        try {
            MainActivity a = launchAfterTutorial();
            waitFor("the start screen", () -> content(a) instanceof StartFragment);
            RegisterSimplifiedActivity f = open(a, R.id.dialog_no, RegisterSimplifiedActivity.class);
            fill(f, "eva@example.com");
            click(f, R.id.createProfile);
            registered(a, f);
        } finally {
            System.clearProperty("pinevent.askPin");
        }
        // The simplified form still sends the company it was given.
        assertEquals("Blu Srl", requests("/register.php").get(0).get("company"));
    }

    @Test
    public void theServerAnswersShowTheirMessages() {
        RegisterActivity f = open(start(), R.id.dialog_no, RegisterActivity.class);
        // Each case is mail, access code, expected toast: a mail already in use, a wrong code, and
        // a mail the server rejects. All three must be sent (three requests) and leave the form
        // open.
        Object[][] cases = {{"mario.rossi@example.com", "PIN2024", R.string.errore_mail},
                {"eva@example.com", "WRONG", R.string.access_code_wrong},
                {"eva.blu@example", "PIN2024", R.string.dati_errati}};
        for (Object[] c : cases) {
            // Reset so waitToast sees this case's toast and not the one from the case before.
            ShadowToast.reset();
            fill(f, (String) c[0]);
            // Replaces the access code fill just typed.
            type(f, R.id.edit_codice, (String) c[1]);
            click(f, R.id.createProfile);
            waitToast((Integer) c[2]);
        }
        assertEquals(3, requests("/register.php").size());
        assertFalse(f.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures: the explanation takes two lines
    public void aConsentsExplanationGrowsToTheHeightOfItsText() {
        RegisterActivity f = open(start(), R.id.dialog_no, RegisterActivity.class);
        View more = f.findViewById(R.id.tetview_profiling_consent_more_info);
        click(f, R.id.link_profiling_consent_more_info);
        // Read right after the click, before the expand animation runs, so it is the height the
        // view will end at. The wait then requires WRAP_CONTENT and a real height, and the final
        // height must equal this target.
        int target = more.getMeasuredHeight(); // the height the expand animation grows it to
        waitFor("the explanation", () -> more.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && more.getHeight() > 0);
        assertEquals(more.getHeight(), target);
    }

    @Test
    public void bothFormsCheckTheirFieldsBeforeSending() throws Exception {
        MainActivity a = start();
        // Each rule is the expected toast followed by id and text pairs. Since fill makes every
        // field valid first, only the listed fields break the rule; for example psw_corta sets
        // both password fields to "eva", which match but are too short.
        Object[][] rules = {{R.string.nome_mancante, R.id.editCreateProfileName, ""},
                {R.string.cognome_mancante, R.id.editCreateProfileSurname, ""},
                {R.string.mail_mancante, R.id.editCreateProfileMail, ""},
                {R.string.mail_non_valida2, R.id.editCreateProfileMail, "eva@example"},
                {R.string.password_mancante, R.id.editCreateProfilePwd, "", R.id.editCreateProfileConfirmPwd, ""},
                {R.string.psw_corta, R.id.editCreateProfilePwd, "eva", R.id.editCreateProfileConfirmPwd, "eva"},
                {R.string.psw_non_corrispondenti, R.id.editCreateProfileConfirmPwd, "eva54321"},
                {R.string.azienda_mancante, R.id.editCreateProfileCompany, ""},
                {R.string.text_toast_code_mandatory, R.id.edit_codice, ""}};
        for (Class<? extends Activity> form : Arrays.asList(RegisterActivity.class, RegisterSimplifiedActivity.class)) {
            // Set before opening, so the dialog's button opens the form class that matches the
            // flag.
            simply(form == RegisterSimplifiedActivity.class);
            Activity f = open(a, R.id.dialog_no, form);
            for (Object[] r : rules) {
                if (f.findViewById((Integer) r[1]) == null || f instanceof RegisterSimplifiedActivity && r[1].equals(R.id.editCreateProfileCompany))
                    continue; // the simplified form has no access code and an optional company
                ShadowToast.reset();
                fill(f, "eva@example.com");
                // Pairs start at index 1 and step by two, so a rule may override one field or
                // several.
                for (int i = 1; i < r.length; i += 2) type(f, (Integer) r[i], (String) r[i + 1]);
                click(f, R.id.createProfile);
                waitToast((Integer) r[0]);
            }
        }
        // Back to the full form, which is the one the privacy check below uses.
        simply(false);
        RegisterActivity f = open(a, R.id.dialog_no, RegisterActivity.class);
        CheckBox privacy = f.findViewById(R.id.privacy_checkbox);
        // Ticking privacy must leave it checked and show a popup whose header carries the
        // privacy_mandatory text.
        privacy.performClick();
        assertTrue(privacy.isChecked());
        TextView msg = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.header_message);
        assertEquals(f.getString(R.string.privacy_mandatory), msg.getText().toString());
        // Every refused attempt above, on both forms, must have sent nothing.
        assertTrue(requests("/register.php").isEmpty());
    }
}
