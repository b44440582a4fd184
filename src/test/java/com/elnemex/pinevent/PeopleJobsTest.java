/*
 * Covers the drawer screens for business cards, profile visitors and favourite photos, and the
 * visit push that opens the visitors. loggedIn stores a session, marks the tutorial preference as
 * shown and starts the launcher intent with the given extras; mario waits for the event list, and
 * tapDrawer selects a drawer item and idles the main looper. Each test waits for its fragment's
 * server call, checks rows and title, and openRow taps a row to build the ProfiloPartecipante it
 * starts and check get_user.php's pid. Request lists are per test, so openRow can assume the first
 * get_user.php call is its own.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.PreferencesManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J28 business cards, J29 who visited me, J30 favourite photos. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends AppTestSupport {

    /** Stores a session of the seed user (as StartJobTest does) and starts the launcher activity with the extras given. */
    static MainActivity loggedIn(AppTestSupport t, String mail, String pass, Intent extras) throws Exception {
        // The session is stored before the activity is built, so MainActivity starts logged in.
        t.storeSession(mail, pass);
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static MainActivity mario(AppTestSupport t) throws Exception {
        MainActivity a = loggedIn(t, "mario.rossi@example.com", "mario123", new Intent());
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        return a;
    }

    static void tapDrawer(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Idling the main looper runs the posted fragment change before the caller checks
        // content(a).
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a row of the list and opens the profile it starts; returns the profile after get_user.php answered. */
    ProfiloPartecipante openRow(Activity a, ListView list, int row, String pid) {
        // Waits until the list has more children than the row index, so getChildAt(row) is not
        // null.
        waitFor("the rows", () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.user_front).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfiloPartecipante.class.getName(), next.getComponent().getClassName());
        ProfiloPartecipante p = Robolectric.buildActivity(ProfiloPartecipante.class, next).setup().get();
        waitFor("get_user.php", () -> !requests("/get_user.php").isEmpty());
        // Only index 0 is checked, so a test may call openRow once.
        assertEquals(pid, requests("/get_user.php").get(0).get("pid"));
        return p;
    }

    static String title(ProfiloPartecipante p) {
        // An empty title means get_user.php has not answered yet.
        waitFor("the profile", () -> ((CollapsingToolbarLayout) p.findViewById(R.id.collapsing_toolbar)).getTitle().length() > 0);
        return ((CollapsingToolbarLayout) p.findViewById(R.id.collapsing_toolbar)).getTitle().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void businessCardsListTheContactsAndOpenTheirProfile() throws Exception {
        MainActivity a = mario(this);
        tapDrawer(a, R.id.contatti);
        assertTrue(content(a) instanceof BigliettiDaVisitaFragment);
        waitFor("contacts.php", () -> !requests("/contacts.php").isEmpty());
        assertEquals("list", requests("/contacts.php").get(0).get("method"));
        ListView list = a.findViewById(R.id.contListView);
        waitFor("the contacts", () -> list.getChildCount() == 1);
        assertEquals(a.getString(R.string.contatti), a.title.getText().toString());
        // The row joins first name and surname with a newline.
        assertEquals("Luca\nVerdi", text(list.getChildAt(0), R.id.user_row1));
        assertEquals("Luca Verdi", title(openRow(a, list, 0, "3")));
    }

    @Test
    public void aBusinessCardWithoutAPictureKeepsThePlaceholderOnARowThatWasLoadingAnother() throws Exception {
        reseed(seed -> {
            // users and contacts are read or built inside one reseed, so the contact list refers
            // to uids added in the same seed.
            JsonArray users = seed.getAsJsonArray("users"), contacts = new JsonArray();
            for (int i = 0; i < 16; i++) {
                // Sixteen users get uids 20 to 35: the first eight have surnames A0 to A7 and
                // pictures avatar0 to avatar7, the rest surnames Z8 to Z15 and no picture.
                users.add(new JsonParser().parse("{uid:" + (20 + i) + ",mail:'c" + i + "@example.com',pass:p,name:C,surname:"
                        + (i < 8 ? "A" + i + ",pic:avatar" + i : "Z" + i) + "}"));
                contacts.add(20 + i);
            }
            // All sixteen become contacts of the first seed user.
            users.get(0).getAsJsonObject().add("contacts", contacts);
        });
        MainActivity a = mario(this);
        tapDrawer(a, R.id.contatti);
        ListView list = a.findViewById(R.id.contListView);
        // the first cards are laid out and start loading their pictures; the list is flung to its end at once,
        // so the cards of contacts without a picture take the rows that were loading those
        long end = System.currentTimeMillis() + 15000;
        // Idles by hand with a fifteen-second limit instead of waitFor, so scrolling starts as
        // soon as two rows exist, while their pictures may still be loading.
        while (list.getChildCount() < 2 && System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(list.getChildCount() >= 2);
        // Measures and lays out at the current size so getLastVisiblePosition and scrollListBy see
        // real row positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        while (list.getLastVisiblePosition() < 15)
            list.scrollListBy(list.getHeight() / 2);
        long loaded = System.currentTimeMillis() + 1000;
        // Waits a full second so any picture load begun for an earlier contact can arrive.
        waitFor("the pictures", () -> System.currentTimeMillis() > loaded);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every visible row must belong to a Z contact, so every row was reused from one
            // loading a picture.
            assertTrue(text(list.getChildAt(i), R.id.user_row1).startsWith("C\nZ"));
            // getCreatedFromResId shows the drawable still comes from R.drawable.placeholder, not
            // a late picture.
            assertEquals(R.drawable.placeholder, shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.user_pic)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void whoVisitedMeListsTheVisitsAndOpensTheVisitorsProfile() throws Exception {
        MainActivity a = mario(this);
        tapDrawer(a, R.id.visitato);
        assertTrue(content(a) instanceof ChiTiHaVisitatoFragment);
        ListView list = a.findViewById(R.id.visitListView);
        waitFor("the visitors", () -> list.getChildCount() == 2);
        assertEquals(a.getString(R.string.visite_profilo), a.title.getText().toString());
        // The visit row's text names the source of the visit.
        assertTrue(text(list.getChildAt(0), R.id.quando_ti_ha_visitato).contains("LinkedIn"));
        assertEquals("Anna\nNeri", text(list.getChildAt(1), R.id.user_row1));
        assertTrue(text(list.getChildAt(1), R.id.quando_ti_ha_visitato).contains("Facebook"));
        // visitors.php is asked for uid 1, the logged-in user.
        assertEquals("1", requests("/visitors.php").get(0).get("uid"));
        assertEquals("Luca Verdi", title(openRow(a, list, 0, "3")));
    }

    @Test
    public void aVisitPushAndAVisitNotificationOpenTheVisitors() throws Exception {
        // Extras type 5 and push_id 3 make the launch behave like a tapped visit push.
        MainActivity a = loggedIn(this, "mario.rossi@example.com", "mario123", new Intent().putExtra("type", 5).putExtra("push_id", 3));
        waitFor("the visitors", () -> content(a) instanceof ChiTiHaVisitatoFragment);
        waitFor("read_push.php", () -> !requests("/read_push.php").isEmpty());
        // Opening from the push marks push 3 read.
        assertEquals("3", requests("/read_push.php").get(0).get("push_id"));
        tapDrawer(a, R.id.notifiche);
        RecyclerView notifications = a.findViewById(R.id.listView);
        waitFor("the notifications", () -> notifications.getChildCount() == 4);
        View visit = null;
        for (int i = 0; i < 4; i++)
            if (text(notifications.getChildAt(i), R.id.row).contains("ha visitato"))
                visit = notifications.getChildAt(i);
        visit.findViewById(R.id.cell).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChiTiHaVisitatoActivity.class.getName(), next.getComponent().getClassName());
        ChiTiHaVisitatoActivity v = Robolectric.buildActivity(ChiTiHaVisitatoActivity.class, next).setup().get();
        ListView list = v.findViewById(R.id.visitListView);
        waitFor("the visitors", () -> list.getChildCount() == 2);
        // Two visitors.php requests: one from the push launch, one from the activity opened from
        // the notification.
        assertEquals(2, requests("/visitors.php").size());
    }

    @Test
    public void favouritePhotosShowTheUsersFavourites() throws Exception {
        MainActivity a = mario(this);
        tapDrawer(a, R.id.gallery);
        assertTrue(content(a) instanceof GalleryFavouriteFragment);
        waitFor("gallery.php", () -> !requests("/gallery.php").isEmpty());
        assertEquals("get_favourite", requests("/gallery.php").get(0).get("action"));
        GridView grid = a.findViewById(R.id.gridview);
        waitFor("the photos", () -> grid.getChildCount() == 1);
        // The adapter item is a Photo; its id is checked, not its image.
        assertEquals("502", ((Photo) grid.getAdapter().getItem(0)).getPhoto_id());
        assertEquals(View.VISIBLE, a.findViewById(R.id.swipeRefreshLayout).getVisibility());
        // With photos the placeholder is gone and the refresh layout shown.
        assertEquals(View.GONE, a.findViewById(R.id.peopleViewPlaceholder).getVisibility());
        assertEquals(a.getString(R.string.title_tab_gallery), a.title.getText().toString());
    }
}
