/*
 * Tests social sign-in from the start screen and account joining from the profile, driven through
 * the app's own buttons. Each test clicks a button, takes the activity that was started for a
 * result, and returns the result that provider's login would give. Twitter results carry an id, a
 * screen name, a token and a secret; Facebook results are built with the SDK's own result factory;
 * LinkedIn returns only a token, and its API answers are preloaded into the Volley cache. From
 * @Before until @After, Facebook's Graph requests are held by a replaced executor and then
 * answered through the SDK's response parsing over an in-memory connection.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.linkedin.LinkedinAuthActivity;
import com.elnemex.utility.linkedin.LinkedinSession;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6: social sign-in from the start screen and the account join from the profile. Twitter runs on its stand-in;
 * Facebook's and LinkedIn's servers can't be reached, so their answers are handed in where the app's requests wait.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInJobTest extends AppTestSupport {

    /**
     * These are the exact URLs of LinkedinSession's requests. Volley keys cached entries by
     * request URL, so these must match character for character or the preloaded answers are never
     * served.
     */
    static final String LK_ME = "https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,profilePicture(displayImage~:playableStreams))",
            LK_EMAIL = "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";

    private Executor facebookExecutor;
    /** The Graph requests the app started: FacebookSdk's executor keeps them here instead of sending them. */
    private final List<Runnable> graph = new CopyOnWriteArrayList<>();

    @Before
    public void holdGraphRequests() {
        facebookExecutor = FacebookSdk.getExecutor();
        // graph::add stores every task the SDK submits without running it, so no Graph call is
        // made during the test.
        FacebookSdk.setExecutor(graph::add);
    }

    @After
    public void releaseFacebook() {
        FacebookSdk.setExecutor(facebookExecutor);
        // Clearing the token stops a Facebook sign-in from carrying over into the next test.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void twitterSignInLogsInAKnownUser() {
        MainActivity a = startScreen();
        a.findViewById(R.id.loginOther).performClick();
        a.findViewById(R.id.twitter_login_button_finto).performClick();
        signInToTwitter(a, 1001, "mariorossi");
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("Mario Rossi", a.name.getText().toString());
        // Both the Twitter user lookup and the app's login carry the signed-in id, 1001.
        assertEquals("1001", requests("/twitter/1.1/users/show.json").get(0).get("id"));
        assertEquals("1001", requests("/login.php").get(0).get("id_twitter"));
    }

    @Test
    public void twitterUnknownUserGoesToRegistrationWithItsNames() {
        MainActivity a = startScreen();
        a.findViewById(R.id.twitter_login_button_finto).performClick();
        signInToTwitter(a, 1004, "annamarianeri");
        RegisterActivity r = registration(a);
        // The unknown Twitter id leads to registration, prefilled with the first names and surname
        // from the profile lookup.
        assertEquals("Anna Maria", text(r, R.id.editCreateProfileName));
        assertEquals("Neri", text(r, R.id.editCreateProfileSurname));
        assertEquals("1004", requests("/login.php").get(0).get("id_twitter"));
    }

    @Test
    public void twitterSignInWhoseTokenTwitterRefusesStaysOnTheStartScreen() {
        MainActivity a = startScreen();
        a.findViewById(R.id.twitter_login_button_finto).performClick();
        // "expired-token" is not the token form the Twitter API knows, so the user lookup is
        // refused. The dialog closes and login.php is never called.
        signInToTwitter(a, 1001, "mariorossi", "expired-token");
        waitFor("the refused user lookup", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(content(a) instanceof StartFragment);
        assertTrue(requests("/login.php").isEmpty());
    }

    @Test
    public void facebookMeAnswerRegistersAnUnknownUserAndLogsInAKnownOne() throws Exception {
        MainActivity a = startScreen();
        a.findViewById(R.id.loginFacebook).performClick();
        // The first sign-in grants a token for Facebook user 10099. The Graph answer below names
        // an id the backend does not know, so registration opens prefilled from it.
        signInToFacebook(a, "fb-token-0099");
        answerGraphMe("{\"id\":\"10099\",\"first_name\":\"Marta\",\"last_name\":\"Blu\",\"email\":\"marta.blu@example.com\"}");
        RegisterActivity r = registration(a);
        assertEquals("Marta", text(r, R.id.editCreateProfileName));
        assertEquals("marta.blu@example.com", text(r, R.id.editCreateProfileMail));

        a.findViewById(R.id.loginFacebook).performClick(); // signed in already: straight to the Graph request
        // This second answer carries id 10004, a known user, so the app logs in. The second
        // login.php request carries that id together with the token from the first sign-in.
        answerGraphMe("{\"id\":\"10004\",\"first_name\":\"Anna\",\"last_name\":\"Neri\",\"link\":\"https://www.facebook.com/anna.neri\"}");
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("Anna Neri", a.name.getText().toString());
        assertEquals("10004", requests("/login.php").get(1).get("id_facebook"));
        assertEquals("fb-token-0099", requests("/login.php").get(1).get("token_facebook"));
    }

    @Test
    public void linkedinAnswersRegisterAnUnknownUserAndLogInAKnownOne() throws Exception {
        MainActivity a = startScreen();
        // Preloads the profile and e-mail answers for an unknown LinkedIn id. Registration takes
        // the surname from the localized lastName and the e-mail from the first element's handle~
        // entry.
        linkedinAnswers(linkedinMe("lkSara9", "Sara", "Viola"),
                "{\"elements\":[{\"handle\":\"urn:li:emailAddress:9\",\"handle~\":{\"emailAddress\":\"sara.viola@example.com\"}}]}");
        signInToLinkedin(a, "lk-token-sara-0009");
        RegisterActivity r = registration(a);
        assertEquals("Viola", text(r, R.id.editCreateProfileSurname));
        assertEquals("sara.viola@example.com", text(r, R.id.editCreateProfileMail));

        // For the known id the e-mail answer is an empty object, and the login still goes through
        // on the id and the token.
        linkedinAnswers(linkedinMe("lkLuca3", "Luca", "Verdi"), "{}");
        signInToLinkedin(a, "lk-token-luca-0003");
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        assertEquals("Luca Verdi", a.name.getText().toString());
        assertEquals("lkLuca3", requests("/login.php").get(1).get("id_linkedin"));
        assertEquals("lk-token-luca-0003", requests("/login.php").get(1).get("token_linkedin"));
    }

    @Test
    public void linkedinDeniedByTheUserEndsItsSignInCancelled() {
        MainActivity a = startScreen();
        a.findViewById(R.id.loginLinkedIn).performClick();
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        LinkedinAuthActivity auth = Robolectric.buildActivity(LinkedinAuthActivity.class, signIn.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the WebView client's URL check directly acts as LinkedIn redirecting back with
        // an error. The activity must then finish cancelled and pass the error code back in its
        // "error" extra.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://linkedin/?error=user_cancelled_authorize&error_description=The+user+cancelled+the+authorization");
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertEquals("user_cancelled_authorize", shadowOf(auth).getResultIntent().getStringExtra("error"));
    }

    @Test
    public void aLinkedinLoginFailingAfterTheUserLeftIsToldWithoutACrash() throws Exception {
        // Marking the second tutorial as shown lets the launch intent go straight on to the start
        // screen.
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        waitFor("the start screen", () -> content(app.get()) instanceof StartFragment);
        linkedinAnswers(linkedinMe("lkLuca3", "Luca", "Verdi"), "{}");
        // With the server stopped, the backend login that follows the LinkedIn answers fails.
        server.stop(); // offline
        signInToLinkedin(app.get(), "lk-token-luca-0003");
        // MainActivity is destroyed before the failure arrives; the error toast must still appear
        // and the app must not crash.
        app.pause().stop().destroy(); // the user leaves with Back
        waitFor("the failed login's message", () -> app.get().getString(R.string.errore_login).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Luca's list, then his profile from the drawer header, where he taps to join Twitter. */
    MainActivity joiningTwitterFromTheProfile() throws Exception {
        MainActivity a = listAs("luca.verdi@example.com", "luca123");
        a.headerLayout.performClick();
        waitFor("the profile", () -> content(a) instanceof IlTuoProfilo);
        a.findViewById(R.id.tw).performClick();
        return a;
    }

    @Test
    public void joinsTwitterFromTheProfile() throws Exception {
        MainActivity a = joiningTwitterFromTheProfile();
        signInToTwitter(a, 1003, "lucaverdi");
        waitFor("socialjoin.php", () -> !requests("/socialjoin.php").isEmpty());
        // The join request names the logged-in user's uid, 3, and the new Twitter id, 1003.
        assertEquals("3", requests("/socialjoin.php").get(0).get("uid"));
        assertEquals("1003", requests("/socialjoin.php").get(0).get("id_twitter"));
        waitFor("the joined message", () -> a.getString(R.string.account_associato).equals(ShadowToast.getTextOfLatestToast()));
        // Keeping the current fragment lets the next wait tell a newly opened profile apart from
        // the old one.
        Fragment joining = content(a);
        a.headerLayout.performClick();
        waitFor("the profile again", () -> content(a) != joining && content(a).getView() != null);
        // Once the account is joined, the Twitter button in the new profile is disabled.
        assertFalse(content(a).getView().findViewById(R.id.tw).isEnabled());
    }

    @Test
    public void twitterJoinWhoseTokenTwitterRefusesJoinsNothing() throws Exception {
        MainActivity a = joiningTwitterFromTheProfile();
        signInToTwitter(a, 1003, "lucaverdi", "expired-token");
        waitFor("the refused user lookup", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(requests("/socialjoin.php").isEmpty());
        // A refused token joins nothing, so the button stays enabled.
        assertTrue(a.findViewById(R.id.tw).isEnabled());
    }

    MainActivity startScreen() {
        MainActivity a = launchAfterTutorial();
        waitFor("the start screen", () -> content(a) instanceof StartFragment);
        return a;
    }

    /** The Twitter sign-in the button asked for answers with this account. */
    static void signInToTwitter(Activity a, long id, String screenName) {
        // The default token is the id followed by "-token"; for example, id 1001 gives
        // "1001-token", the form the Twitter API accepts.
        signInToTwitter(a, id, screenName, id + "-token");
    }

    /** The same with the token the sign-in gives (Twitter's API answers 401 to one it doesn't know). */
    static void signInToTwitter(Activity a, long id, String screenName, String token) {
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        // Fails at once if the next activity started for a result is not Twitter's sign-in.
        assertEquals(TwitterLoginButton.ACTION_SIGN_IN, signIn.intent.getAction());
        // receiveResult delivers these extras to the activity's onActivityResult, as Twitter's
        // sign-in would; the secret is always "s".
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", id)
                .putExtra("screen_name", screenName).putExtra("token", token).putExtra("secret", "s"));
    }

    /** The Facebook sign-in the login button asked for (FacebookActivity) ends with this token, granting the e-mail. */
    static void signInToFacebook(Activity a, String token) throws Exception {
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The login request the SDK packed into the intent is needed to build a result that
        // matches it.
        Parcelable request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result's createTokenResult is not public, so it is reached by reflection,
        // using the request's runtime class and AccessToken as the parameter types.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token belongs to user 10099 and is granted only the email permission; the remaining
        // arguments are null.
        Object result = tokenResult.invoke(null, request, new AccessToken(token, FacebookSdk.getApplicationId(), "10099",
                Collections.singleton("email"), null, null, null, null, null));
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
    }

    /** LinkedinAuthActivity opens LinkedIn's page (its scope encoded once, also after a resume) and gives its token. */
    static void signInToLinkedin(MainActivity a, String token) {
        a.findViewById(R.id.loginLinkedIn).performClick();
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        // Pausing and resuming before the URL is read checks that a resume does not encode the
        // scope a second time. The scope's values must end the URL, joined with plus signs.
        LinkedinAuthActivity auth = Robolectric.buildActivity(LinkedinAuthActivity.class, signIn.intent).setup().pause().resume().get();
        WebView page = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("&scope=r_emailaddress+r_liteprofile+w_member_social"));
        // The result carries only the access_token extra, which is all the app reads back from the
        // sign-in.
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    static String linkedinMe(String id, String first, String last) {
        // Each localized name is keyed it_IT, matching the language and country in
        // preferredLocale.
        String locale = "\"preferredLocale\":{\"country\":\"IT\",\"language\":\"it\"}";
        return "{\"id\":\"" + id + "\",\"firstName\":{\"localized\":{\"it_IT\":\"" + first + "\"}," + locale
                + "},\"lastName\":{\"localized\":{\"it_IT\":\"" + last + "\"}," + locale + "}}";
    }

    /** LinkedIn's answers wait in the Volley cache of LinkedinSession's queue, which serves them to its requests. */
    static void linkedinAnswers(String me, String email) throws Exception {
        // volleyQueue is private, so it is read by reflection from the LinkedinSession singleton.
        Field queue = LinkedinSession.class.getDeclaredField("volleyQueue");
        queue.setAccessible(true);
        Cache cache = ((RequestQueue) queue.get(LinkedinSession.getInstance())).getCache();
        for (String[] answer : new String[][]{{LK_ME, me}, {LK_EMAIL, email}}) {
            Cache.Entry e = new Cache.Entry();
            e.data = answer[1].getBytes(StandardCharsets.UTF_8);
            // Setting both TTLs to Long.MAX_VALUE keeps the entries fresh, so Volley answers from
            // the cache with no network call and no refresh.
            e.ttl = e.softTtl = Long.MAX_VALUE;
            // Putting the same key again replaces the earlier answer, which is how a second
            // sign-in gets a different profile.
            cache.put(answer[0], e);
        }
    }

    /** The app's Graph "me" request, held by the executor, gets this answer through the SDK's response handling. */
    void answerGraphMe(final String me) throws Exception {
        // The SDK submits its request asynchronously, so this polls until the request shows up
        // among the held tasks.
        waitFor("the Graph request", () -> myGraphRequest() != null);
        GraphRequestBatch batch = myGraphRequest();
        // Clearing the held tasks means the next answer can only match a request started after
        // this point.
        graph.clear();
        // executeConnectionAndWait reads the body from this connection and runs the batch's
        // callbacks as a real response would. connect and disconnect do nothing, and the answer is
        // status 200 with the given JSON.
        GraphRequest.executeConnectionAndWait(new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public int getResponseCode() { return 200; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(me.getBytes(StandardCharsets.UTF_8)); }
        }, batch);
    }

    /** The app's request for the user's profile and e-mail, among the Graph requests held. */
    GraphRequestBatch myGraphRequest() {
        try {
            for (Runnable task : graph) {
                // AsyncTask submits an inner task class of its own to the executor, so only tasks
                // enclosed by AsyncTask can hold a Graph request; anything else is skipped.
                if (task.getClass().getEnclosingClass() != AsyncTask.class) continue;
                Field outer = task.getClass().getDeclaredField("this$0"); // the AsyncTask the executor runs
                outer.setAccessible(true);
                if (!(outer.get(task) instanceof GraphRequestAsyncTask)) continue;
                // GraphRequestAsyncTask's getRequests is reached by reflection to read the batch
                // the task will send.
                Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
                requests.setAccessible(true);
                GraphRequestBatch batch = (GraphRequestBatch) requests.invoke(outer.get(task));
                // Only a batch whose first request is for the "me" path, with "email" among its
                // fields, counts as the sign-in's profile request. Any other Graph call is passed
                // over, and the method returns null until the profile request appears.
                if ("me".equals(batch.get(0).getGraphPath()) && batch.get(0).getParameters().getString("fields", "").contains("email"))
                    return batch;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A reflection failure ends the test, instead of returning null and looking like a
            // request that has not been sent yet.
            throw new AssertionError(e);
        }
    }

    /** The registration the app opened (passing over the location permission MainActivity asks for 10 s after its start). */
    static RegisterActivity registration(MainActivity a) {
        // The one-element array lets the lambda store the intent it found.
        Intent[] reg = new Intent[1];
        waitFor("the registration", () -> {
            // Each poll takes the next intent started for a result and keeps it only if it targets
            // RegisterActivity, so other intents are used up and skipped.
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            if (r != null && r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(RegisterActivity.class.getName()))
                reg[0] = r.intent;
            return reg[0] != null;
        });
        return Robolectric.buildActivity(RegisterActivity.class, reg[0]).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
