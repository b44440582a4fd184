/*
 * Gives the message tests their shared toolkit: resetting the app's static state, draining late
 * answers, calling the backend as another device, logging a seed user in through stored
 * preferences, and finding, tapping and reading views by the text they show. Pushes are delivered
 * either straight to the Firebase messaging service or as a GCM broadcast. Most helpers end with
 * idle so main-thread work posted by a step runs before the caller checks its results, and request
 * counting reads what the test server recorded.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;
import com.elnemex.pinevent.gcm.GcmListenerService;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.google.firebase.messaging.RemoteMessage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Helpers of the message, notification and push job tests. */
public abstract class MessagesTestSupport extends AppTestSupport {

    static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.bianchi@example.com", LUCA = "luca.verdi@example.com";

    /** The app's statics outlive a test: start each as a fresh process would. */
    @Before
    public void freshProcess() {
        BaseActivity.isAppInForeground = false;
        // Chained assignment: all three push fields get -1.
        MainActivity.typeNotification = MainActivity.eventidFromPush = MainActivity.agenda = -1;
        MainActivity.checkin = false;
    }

    /** Answers still on their way when a test ends would reach the next test's app: let them land first. */
    @After
    public void drain() throws InterruptedException {
        // Waits until no new request has reached the server for 0.4 s: quiet restarts whenever the
        // count changes, and idle runs posted work between 20 ms sleeps; seen starts at -1 so the
        // first pass always records the count.
        long quiet = System.nanoTime();
        for (int seen = -1, n; System.nanoTime() - quiet < 400_000_000L; Thread.sleep(20), idle())
            if ((n = server.requests.size()) != seen) {
                seen = n;
                quiet = System.nanoTime();
            }
    }

    /** A backend call as another device makes it. */
    String get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + pathAndQuery).openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** login.php for a seed user (whose password is the mail's first name plus 123). */
    JSONObject login(String mail) throws Exception {
        String pass = mail.substring(0, mail.indexOf('.')) + "123";
        return new JSONObject(get("/login.php?mail=" + mail + "&pass=" + pass + "&code=" + Utils.md5("PIN2024pinevent")));
    }

    /** The launcher activity with a stored session, on its event list. */
    ActivityController<MainActivity> loggedIn(String mail, Intent intent) throws Exception {
        storeSession(mail, mail.substring(0, mail.indexOf('.')) + "123");
        // Marking the tutorial shown lets the launch go straight to the session check.
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Done once the session is logged and the content is a fragment other than StartFragment.
        waitFor("the logged screen", () -> PineventApplication.getInstance().getSession().isLogged() && content(c.get()) != null
                && !(content(c.get()) instanceof StartFragment));
        return c;
    }

    MainActivity loggedIn(String mail) throws Exception {
        // Launches with the package's launcher intent, as tapping the app icon would, then waits
        // for the event list in particular.
        MainActivity a = loggedIn(mail, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).get();
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        return a;
    }

    static void drawer(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static void idle() {
        // Runs the tasks now queued on the main looper, such as answers the network code posted
        // back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown under v, one a line. */
    static String texts(View v) {
        // An invisible view counts as empty with all its children, a TextView is a leaf, and a
        // group concatenates its children in order; any other view gives "".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The child of a list (or any group) that shows text. */
    static View row(ViewGroup list, String text) {
        // Only direct children are searched, so for an adapter view only rows currently laid out
        // can be found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** The window added last (a popup or a dialog): the one on top. */
    static View top() {
        idle();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        String[] names = g.getViewRootNames();
        // Root names are kept in the order windows were added, so the last is the newest window.
        return g.getRootView(names[names.length - 1]);
    }

    /** Taps what shows text in the window on top. */
    static void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        View root = top();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no " + text + " in " + texts(root), found.isEmpty());
        View v = found.get(0);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        if (v.hasOnClickListeners()) v.performClick();
        else ((AbsListView) v.getParent()).performItemClick(v, ((AbsListView) v.getParent()).getPositionForView(v), 0);
        idle();
    }

    /** The activity the system starts for an intent an activity asked for. */
    static <T extends android.app.Activity> T open(Class<T> cls, Intent started) {
        // Fails if the app asked for another activity, then builds and sets up the one asked for
        // with that very intent.
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /**
     * A finger pulling the list down from its top. The spinner's return animation ends in a
     * frame Robolectric does not draw, so its end is signalled as the drawing would.
     */
    static void pullToRefresh(ViewGroup swipe) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // All events share one timestamp; the finger goes down at y 20 and moves in 40-pixel steps
        // to 600, a drag long enough to start refreshing, as the assertion checks.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // Every child whose simple class name is CircleImageView gets its onAnimationEnd called by
        // reflection.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                Method end = swipe.getChildAt(i).getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(swipe.getChildAt(i));
            }
        idle();
    }

    /** A push as Firebase hands it to the app's messaging service, not in the same millisecond as the one before. */
    static void push(String... kv) throws InterruptedException {
        Thread.sleep(2);
        Map<String, String> data = new HashMap<>();
        // Arguments are key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // A fresh service per push, with the pairs handed to onMessageReceived as the message
        // data.
        Robolectric.buildService(GcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** A push as GCM broadcasts it to the app while it runs. */
    static void pushForeground(String... kv) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        // Only receivers holding the SEND permission get this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(i, "com.google.android.c2dm.permission.SEND");
        idle();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** How many requests on path the server got with these keys and values. */
    long count(String path, String... kv) {
        // A request matches when every listed key's recorded value equals the given one; unlisted
        // keys are ignored, and an absent key never matches since equals(null) is false.
        return requests(path).stream().filter(r -> {
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(r.get(kv[i]))) return false;
            return true;
        }).count();
    }

    boolean sent(String path, String... kv) {
        // True once at least one matching request has been recorded.
        return count(path, kv) > 0;
    }
}
