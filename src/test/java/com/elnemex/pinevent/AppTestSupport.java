/*
 * Gives each job test its own backend on the port of Constants.SERVER, plus helpers to drive the
 * app against it. startBackend clears FileProvider's cache, starts the server and registers
 * onAnswer on the app's Volley queue. stopBackend wakes the app's sleeping threads, drains the
 * looper, unregisters the listener and stops the server, in that order. Two logs are kept:
 * answered lists what the app finished handling, and server.requests lists what the server
 * received. All waits go through the single polling loop in waitFor.
 */
package com.elnemex.pinevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the job tests: a fresh backend stand-in on Constants.SERVER's port for each test (its seed changed where a test needs), and waits. */
public abstract class AppTestSupport {

    /**
     * reseed replaces this field with a new server, so helpers must read it here rather than keep
     * an earlier reference.
     */
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache: each test has its own files folder
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, hence setAccessible here and get(null) below.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = BackendServer.start(URI.create(Constants.SERVER).getPort());
        // The listener is added once the server is up and is removed again in stopBackend, so each
        // test's answered list sees only its own requests.
        CommonFunctions.getRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(onAnswer);
    }

    @After
    public void stopBackend() throws InterruptedException {
        // The app's own timers still asleep (MainActivity asks for the location 10 s after its start)
        // wake now and post their work here, where it runs in this test, not while the next one starts.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith("com.elnemex.")) {
                // join waits at most 1 s per thread, so a thread that ignores the interrupt slows
                // teardown but cannot hang it.
                t.interrupt();
                t.join(1000);
            }
        // Runs the work those threads posted while the listener is still registered and the server
        // still up.
        shadowOf(Looper.getMainLooper()).idle();
        CommonFunctions.getRequestQueue(RuntimeEnvironment.getApplication()).removeRequestFinishedListener(onAnswer);
        server.stop();
    }

    /** The addresses of the app's requests whose answer (or failure) its listener has had, in this test. */
    private final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the URL is kept, query included. answers() strips the query when it matches.
     */
    private final RequestQueue.RequestFinishedListener<Object> onAnswer = r -> answered.add(r.getUrl());

    /** How many of the app's requests on a path (e.g. "/login.php") have had their answer handled by the app. */
    public int answers(String path) {
        synchronized (answered) {
            // Iterating a synchronized list needs its lock held by hand. The query is cut at the
            // first '?' and the rest is matched by suffix: "/api/login.php?mail=x" becomes
            // "/api/login.php", which counts for "/login.php".
            return (int) answered.stream().filter(u -> u.replaceFirst("[?].*", "").endsWith(path)).count();
        }
    }

    /**
     * Runs the main looper until cond holds (Volley answers arrive on it), failing after 15 s. A
     * NullPointerException in cond counts as not yet: a view or adapter not made so far.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is fixed once, so the 15 s covers all rounds together rather than each
        // round.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(cond)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // idle() only runs tasks that are already posted. The sleep gives network threads
                // time to post their answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after success runs whatever the satisfying event posted, so callers see a
        // settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the backend directly, not through the app: its JSON answer. */
    public JSONObject call(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + pathAndQuery).openStream()) {
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Stores the session login.php gives a seed user, as an earlier run of the app leaves it. */
    public JSONObject storeSession(String mail, String pass) throws Exception {
        // mail and pass go into the query unencoded, so they must not contain URL-reserved
        // characters. The code parameter is an MD5 hash computed by Utils.
        JSONObject login = call("/login.php?mail=" + mail + "&pass=" + pass + "&code=" + Utils.md5("PIN2024pinevent"));
        Context app = RuntimeEnvironment.getApplication();
        PreferencesManager.saveSharePreferenceUid(login.getString("uid"), app);
        PreferencesManager.saveSharePreferenceToken(login.getString("token"), app);
        PreferencesManager.saveSharePreferenceCode("PIN2024", app);
        PreferencesManager.saveSharePreferenceRegId("push-token", app);
        return login;
    }

    private static boolean holds(BooleanSupplier cond) {
        try {
            return cond.getAsBoolean();
        } catch (NullPointerException notYet) {
            return false;
        }
    }

    /** The app started with the seed user's stored session (check.php logs it in), showing its event list. */
    public MainActivity listAs(String mail, String pass) throws Exception {
        storeSession(mail, pass);
        MainActivity a = launchAfterTutorial();
        // Waits for both the fragment and at least one handled searchEventsV3.php answer, so the
        // list has its data and not only its frame.
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment && answers("/searchEventsV3.php") > 0);
        return a;
    }

    /** The requests the server got on a path (e.g. "/login.php"). */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> out = new ArrayList<>();
        // Each recorded request is a map holding its path under "path" and the parameters the
        // tests read by name.
        for (Map<String, String> r : server.requests)
            if (path.equals(r.get("path")))
                out.add(r);
        return out;
    }

    /** The launcher activity as the manifest starts it. */
    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so it is returned
        // on screen. The controller itself is dropped.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return c.get();
    }

    /** A launch past the tutorial, with a stored session of the seed's user 1 when logged. */
    public MainActivity launchAfterTutorial() {
        // Only the tutorial flag is set here. Any session must already be stored, as storeSession
        // does.
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        return launch();
    }

    /** Waits for an activity of that type to be started (by any of the app's activities), passing over the others: its intent. */
    public static Intent startedIntent(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns, so non-matching intents are
            // lost for later callers. The loop stops at the first match, which leaves later starts
            // queued.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    public static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Restarts the backend on a copy of the seed changed by edit. */
    public void reseed(Consumer<JsonObject> edit) throws Exception {
        // Every reseed starts again from the file on disk, so edits from an earlier reseed in the
        // same test are not kept.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The property is set only around this start and cleared in finally, so later server
        // starts do not see it.
        System.setProperty("pinevent.seed", f.getPath());
        try {
            server = BackendServer.start(URI.create(Constants.SERVER).getPort());
        } finally {
            System.clearProperty("pinevent.seed");
        }
    }

    public static JsonObject event(JsonObject seed, int id) {
        // This is a linear search by "id". An event with no id field throws NullPointerException
        // at getAsInt.
        for (JsonElement e : seed.getAsJsonArray("events"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        throw new AssertionError("no event " + id);
    }
}
