/*
 * Drives the event sheet, SchedaEventoActivity, under Robolectric. After a login through listAs it
 * opens the sheet in one of two ways: by tapping the event's card in the list, or by building the
 * activity straight from an intent that carries "eid". It then reads the sheet's tabs, their
 * fragments and their people lists. View lookups walk every window's root, and only shown views
 * match. Both ways of opening wait until the ViewPager's adapter reports at least one tab, so
 * callers can index pages at once.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragmentCommon;
import com.elnemex.utility.Utils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Shared steps of the event sheet's job tests: a stored session, the sheet opened from a card or an intent, its tabs and lists; a tall screen shows whole lists. */
@Config(qualifiers = "h1200dp")
public abstract class SheetTestSupport extends AppTestSupport {

    JSONObject login(String mail, String pass) throws Exception {
        // Sends mail and pass as they are in the query string, with the md5 of a fixed string as
        // the code parameter, and returns whatever call gives back for that path.
        return call("/login.php?mail=" + mail + "&pass=" + pass + "&code=" + Utils.md5("PIN2024pinevent"));
    }

    /** The shown view (in any window: activities and popups) with this text. */
    static TextView text(String s) {
        // Searches each window root in turn and returns the first match, so a dialog or popup
        // above the activity is searched as well; returns null when no window shows the text.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView t = text(root, s);
            if (t != null)
                return t;
        }
        return null;
    }

    static TextView text(View v, String s) {
        // A view that is not shown cuts off its whole subtree, since isShown is also false for
        // every child of an invisible parent.
        if (!v.isShown())
            return null;
        // contentEquals compares characters, so styled (spanned) text still matches a plain string
        // with the same characters.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        // Goes depth-first through children in index order; for a view that is not a ViewGroup the
        // instanceof test fails at once and the loop never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Logs in, taps the event's card in the list and opens the sheet the card starts. */
    SchedaEventoActivity openFromList(String mail, String pass, String name) throws Exception {
        MainActivity a = listAs(mail, pass);
        RecyclerView list = a.findViewById(R.id.listView);
        // The card may not be laid out yet, so each poll scrolls the RecyclerView to every
        // position in the session's visible-event list whose event has this name (the last such
        // position wins). The poll succeeds once a shown view carries the name.
        waitFor("the card of " + name, () -> {
            List<Event> shown = PineventApplication.getInstance().getSession().listaEventiVisibili;
            for (int i = 0; i < shown.size(); i++)
                if (name.equals(shown.get(i).name))
                    list.scrollToPosition(i);
            return text(name) != null;
        });
        View card = text(name);
        // The match is a text inside the card, so the loop climbs through the parents until it
        // reaches the view with the event_cell_bg id, which is the one that takes the click.
        while (card.getId() != R.id.event_cell_bg)
            card = (View) card.getParent();
        card.performClick();
        // In Robolectric the click only records the intent. The sheet is built from that same
        // intent, so it gets whatever extras the card put in.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SchedaEventoActivity.class.getName(), next.getComponent().getClassName());
        SchedaEventoActivity s = Robolectric.buildActivity(SchedaEventoActivity.class, next).setup().get();
        // The pager gets its tabs only after the sheet has set its adapter, so later calls to page
        // or tab would fail without this wait.
        waitFor("the tabs", () -> pages(s).size() > 0);
        return s;
    }

    /** The fragments of the sheet's tabs, by class name. */
    static List<String> pages(android.app.Activity s) {
        List<String> out = new ArrayList<>();
        ViewPager p = s.findViewById(R.id.pager);
        // While the adapter is still null this returns an empty list, which is exactly what the
        // waits poll on.
        for (int i = 0; p.getAdapter() != null && i < p.getAdapter().getCount(); i++)
            out.add(((FragmentPagerAdapter) p.getAdapter()).getItem(i).getClass().getSimpleName().replace("SchedaEvento", ""));
        return out;
    }

    static SchedaEventoFragmentCommon sheet(SchedaEventoActivity s) {
        // The main sheet fragment is found by the tag "evento" in the support fragment manager;
        // the result is null until that fragment has been added.
        return (SchedaEventoFragmentCommon) s.getSupportFragmentManager().findFragmentByTag("evento");
    }

    static void tab(android.app.Activity s, int i) {
        ((TabLayout) s.findViewById(R.id.tab_layout)).getTabAt(i).select();
        // Idling the main looper runs the pending page change and fragment work, so the page is
        // laid out before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and opens the event's sheet as a notification does. */
    SchedaEventoActivity open(String mail, String pass, int eid) throws Exception {
        // Unlike openFromList, no card is clicked: the intent carries only the event id, the way a
        // notification would open the sheet.
        return sheet(listAs(mail, pass), eid);
    }

    static SchedaEventoActivity sheet(MainActivity a, int eid) {
        SchedaEventoActivity s = Robolectric.buildActivity(SchedaEventoActivity.class, new Intent(a, SchedaEventoActivity.class).putExtra("eid", eid)).setup().get();
        waitFor("the tabs", () -> pages(s).size() > 0);
        return s;
    }

    static View page(android.app.Activity s, int i) {
        // Returns the view of the fragment that the adapter's getItem gives for position i; this
        // is null while that fragment has no view.
        return ((FragmentPagerAdapter) ((ViewPager) s.findViewById(R.id.pager)).getAdapter()).getItem(i).getView();
    }

    static int count(View page) {
        // Counts the adapter's items, so people scrolled out of sight are included; rows, below,
        // sees only the laid-out children.
        return ((RecyclerView) page.findViewById(R.id.peopleView)).getAdapter().getItemCount();
    }

    /** The first lines of the rows a people list shows. */
    static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.peopleView);
        List<String> out = new ArrayList<>();
        // Reads only the RecyclerView's attached children, which is why the class asks for a
        // 1200dp screen: on a shorter one the rows past the bottom would be missing.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.user_row1)).getText().toString().replace('\n', ' '));
        return out;
    }

    /** A finger pulling the list down; the spinner's animation, which Robolectric does not draw, then ends. */
    static void pull(ViewGroup v) throws Exception {
        // Every event shares the same downTime t and adds an offset to eventTime, so the whole
        // gesture reads as one drag lasting 420 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // After the down at y=10, moves go from y=30 to y=410 in steps of 20, which is 20 moves
        // and a 400-pixel pull before the up.
        for (int y = 30; y <= 410; y += 20)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 100, 410, 0));
        // View.onAnimationEnd is protected, so it is called through reflection on each child that
        // still holds an animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++)
            if (v.getChildAt(i).getAnimation() != null)
                end.invoke(v.getChildAt(i));
    }
}
