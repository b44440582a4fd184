/*
 * Helpers shared by the event sheet tests, on top of AppTestSupport: they start
 * SchedaEventoActivity for an event id, select a tab by the fragment class it shows, read and tap
 * the block alert popup, build activities another activity started, and walk view trees to find
 * views or texts. Most helpers end with settle or a waitFor, so the main looper has run layout and
 * posted work before the caller asserts. Request lookups read what the test server recorded on a
 * path, newest last.
 */
package com.elnemex.pinevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** For the event sheet's tabs: a stored session, the sheet and its tabs, block alerts, started activities. */
public abstract class SheetJobsSupport extends AppTestSupport {

    public MainActivity mario() throws Exception {
        // A stored-session MainActivity showing the event list, obtained through listAs with a
        // fixed test account.
        return listAs("mario.rossi@example.com", "mario123");
    }

    /** The sheet of event eid as its intent starts it, with its tabs. */
    public static SchedaEventoActivity sheet(Activity from, int eid) {
        // The eid extra is the sheet's only input; the tabs may be added after setup, so the
        // helper waits until at least one exists.
        SchedaEventoActivity s = Robolectric.buildActivity(SchedaEventoActivity.class,
                new Intent(from, SchedaEventoActivity.class).putExtra("eid", eid)).setup().get();
        TabLayout tabs = s.findViewById(R.id.tab_layout);
        waitFor("the tabs", () -> tabs.getTabCount() > 0);
        return s;
    }

    /** Taps the tab showing a fragment of that type and returns the fragment. */
    public static <T extends Fragment> T tab(SchedaEventoActivity s, Class<T> type) {
        // getItem is called twice for the matching position, so the adapter must hand back the
        // same fragment instance for a position; otherwise the returned fragment would not be the
        // one on screen. No match fails with an AssertionError naming the type.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) s.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (type.isInstance(adapter.getItem(i))) {
                ((TabLayout) s.findViewById(R.id.tab_layout)).getTabAt(i).select();
                T f = type.cast(adapter.getItem(i));
                waitFor("the tab's view", () -> f.getView() != null);
                settle();
                return f;
            }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Lets layout passes and posted work run. */
    public static void settle() {
        // Advances the main looper's clock by 50 ms, which runs everything due in that window,
        // including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The header message of the block alert shown, once there. */
    public static String alertMessage() {
        // Waits until the latest popup exists and is showing, then reads its header text.
        waitFor("an alert", () -> popup() != null && popup().isShowing());
        return ((TextView) popup().getContentView().findViewById(R.id.header_message)).getText().toString();
    }

    static PopupWindow popup() {
        // Only the most recent popup is seen; earlier alerts still open are ignored.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the item of the latest block alert. */
    public static void choose(int item) {
        // The item is matched by the text of a string resource, not by position. Each row is built
        // fresh with getView and a null convertView, so the tap works only because the adapter
        // attaches the click listener inside getView.
        String title = RuntimeEnvironment.getApplication().getString(item);
        ListView items = popup().getContentView().findViewById(R.id.items);
        ListAdapter a = items.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            TextView t = a.getView(i, null, items).findViewById(R.id.block_item_title);
            if (title.contentEquals(t.getText())) {
                t.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Waits for an activity of that type to be started (by any of the app's activities) and builds it as the system would. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // setup takes the activity through create, start and resume, as the system would after the
        // intent.
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
    }

    /** The last request the server got on a path. */
    public Map<String, String> last(String path) {
        // Fails with an IndexOutOfBoundsException when the path has had no request at all.
        List<Map<String, String>> l = requests(path);
        return l.get(l.size() - 1);
    }

    /** The first view of that type under v. */
    public static <T> T find(View v, Class<T> type) {
        // Depth-first and pre-order: v itself is checked before its children, and null comes back
        // when nothing in the tree matches.
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** The text view under root showing text, or null. */
    public static TextView textView(View root, String text) {
        // contentEquals compares characters against any CharSequence, so a styled text still
        // matches; the first match in depth-first order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = textView(((ViewGroup) root).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Whether a text view under root shows text. */
    public static boolean shows(View root, String text) {
        // Unlike textView, a match must also be shown, so hidden or off-screen text doesn't count.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return true;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            if (shows(((ViewGroup) root).getChildAt(i), text))
                return true;
        return false;
    }

    public static boolean shows(Activity a, int text) {
        return shows(a.getWindow().getDecorView(), a.getString(text));
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The option of the poll question on screen that shows text. */
    public static View option(Activity poll, String text) {
        return textView(poll.findViewById(R.id.options), text);
    }

    /** Taps the poll's arrow and waits for the answer to reach poll.php. */
    public void answer(Activity poll) {
        // The count is taken before the tap, so only a new request to poll.php ends the wait.
        int before = requests("/poll.php").size();
        poll.findViewById(R.id.arrow).performClick();
        waitFor("the answer", () -> requests("/poll.php").size() > before);
        settle();
    }

    /** The results of a poll question as "answer percentage", one a bar. */
    public static List<String> bars(Activity results, String question) {
        // Finds the question's text, goes up to its parent and takes the options under it. In each
        // row, child 0 holds the percentage and child 1's second child the answer text, giving
        // "answer percentage"; a change to that row layout breaks this helper.
        ViewGroup options = ((View) textView(results.getWindow().getDecorView(), question).getParent()).findViewById(R.id.options);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) options.getChildAt(i);
            l.add(((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(0)).getText());
        }
        return l;
    }
}
