/*
 * Robolectric tests that drive MainActivity's event list, card actions, filter screen and map
 * against a local server whose requests and answers are counted per endpoint path. loggedList
 * stores a session and launches the app. shown waits for the list fragment and its endpoint's n-th
 * answer, and last reads the newest request's parameters. cards lays out the RecyclerView so that
 * the card helpers and the popup helpers can read and click what is on screen. Every helper that
 * reads ctl needs loggedList to have run first in the same test.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.android.volley.NetworkDispatcher;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.elnemex.pinevent.scheda_evento.MappaActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J11-J14: the event lists, the card actions and the map. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest extends AppTestSupport {

    /**
     * Set by loggedList and read by shown and the tests; it stays null until loggedList runs, so
     * shown called before it fails on ctl.get().
     */
    ActivityController<MainActivity> ctl;

    @After
    public void clearLocation() {
        // latLng is a static field and so outlives the activity; clearing it after each test keeps
        // a location fed in one test from reordering lists in the next.
        MainActivity.latLng = null;
    }

    /** Mario's stored session, then the launch: the search list once loaded. */
    ListEventsFragment loggedList() throws Exception {
        // Both the session and the preference are written before the launch, so the activity finds
        // them when it first starts.
        storeSession("mario.rossi@example.com", "mario123");
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        // The launcher intent comes from the package manager, so the activity starts the way the
        // manifest's launcher entry starts it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume before returning.
        ctl = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The launch produces the first answer of the search endpoint, hence 1.
        return shown(1);
    }

    /** The list on screen once the n-th answer of its endpoint is in. */
    ListEventsFragment shown(int n) {
        shadowOf(Looper.getMainLooper()).idle(); // a replaced list is on screen once its transaction has run
        // A replacing transaction may still be pending, so this waits until the content really is
        // a list fragment before casting it.
        waitFor("the event list", () -> content(ctl.get()) instanceof ListEventsFragment);
        ListEventsFragment f = (ListEventsFragment) content(ctl.get());
        // The recently visited list (tipoMappa 2) loads from the history endpoint; every other
        // list loads from the search endpoint.
        String path = f.tipoMappa == 2 ? "/get_history.php" : "/searchEventsV3.php";
        // n is a running total of answers for that path since the test began, so callers pass 2,
        // 3, 4… as searches repeat. The hidden progress bar shows that the answer has also been
        // put on screen, not only received.
        waitFor(path, () -> answers(path) >= n && f.vista.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return f;
    }

    Map<String, String> last(String path) {
        // With no request recorded for the path, l.size() - 1 is -1 and get throws.
        List<Map<String, String>> l = requests(path);
        return l.get(l.size() - 1);
    }

    /** The cards, top to bottom. */
    static List<View> cards(ListEventsFragment f) {
        RecyclerView rv = f.listaEventiView;
        // Unless measured and laid out, the RecyclerView has no children to read. An exact 1080 ×
        // 20000 px box is tall enough to bind every card in these lists as a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        // Child index follows layout order, so the list is top to bottom.
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(rv.getChildAt(i));
        return out;
    }

    /** Volley's request threads alive (each RequestQueue has its own). */
    static long volleyThreads() {
        // Counts live NetworkDispatcher threads across the whole JVM; each RequestQueue starts its
        // own, so a second queue would raise the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view has no such id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static List<String> names(ListEventsFragment f) {
        List<String> out = new ArrayList<>();
        for (View c : cards(f))
            out.add(text(c, R.id.event_row1));
        return out;
    }

    static View card(ListEventsFragment f, String name) {
        // Returns the first card whose title matches exactly, so a duplicate title yields the top
        // one.
        for (View c : cards(f))
            if (text(c, R.id.event_row1).equals(name))
                return c;
        throw new AssertionError("no card " + name);
    }

    static PopupWindow alert() {
        // Always the newest popup of the application, so every alert helper reads whatever popup
        // opened last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String alertText() {
        // Title and message are joined as "title|message", so tests can check either half with
        // startsWith or endsWith.
        return text(alert().getContentView(), R.id.header_title) + "|" + text(alert().getContentView(), R.id.header_message);
    }

    static void choose(int item) {
        ListView l = alert().getContentView().findViewById(R.id.items);
        // The item row is built straight from the adapter rather than taken from the ListView's
        // children, which may not be laid out; the click goes to the row's title view.
        l.getAdapter().getView(item, null, l).findViewById(R.id.block_item_title).performClick();
    }

    /** Types the code into the open code popup and confirms. */
    static void typeCode(String code) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Guards against typing into a dialog that is already closed.
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.editText)).setText(code);
        d.findViewById(R.id.ok).performClick();
        // Waiting for the dialog to close means the code has been handled before the caller
        // asserts on the outcome.
        waitFor("the popup to close", () -> !d.isShowing());
    }

    @Test
    public void eventListShowsCardsSortsRefreshesSearchesAndFilters() throws Exception {
        ListEventsFragment f = loggedList();
        MainActivity a = ctl.get();
        // Date order with the featured Digital Summit first.
        assertEquals(Arrays.asList("Digital Summit", "Board Meeting", "Webinar Cloud Native", "Workshop Android", "Startup Meetup",
                "Webinar AI per tutti"), names(f));
        View workshop = card(f, "Workshop Android");
        assertEquals("150€", text(workshop, R.id.price));
        assertEquals("Economia e finanza", text(workshop, R.id.categoria));
        assertTrue(text(workshop, R.id.event_data).startsWith("Torino, "));

        // by distance from the device in Torino (the featured event stays on top)
        Location here = new Location("gps");
        // A device position in Torino for the distance sort.
        here.setLatitude(45.07);
        here.setLongitude(7.69);
        a.onLocationChanged(here);
        // The first click switches to distance order, after which the button offers the date
        // order.
        f.buttonOrdina.performClick();
        assertEquals(a.getString(R.string.ordina_per_data), f.buttonOrdina.getText().toString());
        assertEquals(Arrays.asList("Digital Summit", "Workshop Android", "Webinar AI per tutti", "Startup Meetup",
                "Webinar Cloud Native", "Board Meeting"), names(f));
        // A second click goes back to date order, so Board Meeting returns to second place as at
        // launch.
        f.buttonOrdina.performClick();
        assertEquals("Board Meeting", names(f).get(1));

        // text search: nothing found shows the placeholder; a found event; the query is kept as a suggestion
        a.searchView.setQuery("Napoli", true);
        // Besides the query set in the view, the ACTION_SEARCH intent is delivered to the activity
        // as a new intent, which starts the request.
        ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Napoli"));
        // Second answer of the search endpoint since launch.
        shown(2);
        assertEquals("Napoli", last("/searchEventsV3.php").get("query"));
        assertEquals(View.VISIBLE, f.placeholderEventi.getVisibility());
        assertEquals(a.getString(R.string.nessun_evento_trovato), f.placeholderEventi.getText().toString());
        a.searchView.setQuery("Torino", true);
        ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Torino"));
        shown(3);
        assertEquals(Arrays.asList("Workshop Android"), names(f));
        assertEquals(View.GONE, f.placeholderEventi.getVisibility());
        Uri suggestions = Uri.parse("content://com.elnemex.search.PineventSuggestionProvider/suggestions");
        // Both submitted queries, Napoli and Torino, are stored as suggestions, hence a count of
        // 2.
        waitFor("the suggestion", () -> {
            try (Cursor c = a.getContentResolver().query(suggestions, null, null, null, null)) {
                return c != null && c.getCount() == 2;
            }
        });

        // pull to refresh repeats the search, on the app's one request queue (no more request threads)
        long threads = volleyThreads();
        // The refresh listener is held in SwipeRefreshLayout's private mListener, read here by
        // reflection so onRefresh can be fired without a swipe gesture.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(f.swipeRefreshLayout)).onRefresh();
        shown(4);
        assertEquals("Torino", last("/searchEventsV3.php").get("query"));
        // An unchanged thread count shows the refresh used an existing RequestQueue instead of
        // creating one.
        assertEquals(threads, volleyThreads());

        // filters: place, category, type and dates with their checks
        f.buttonFiltra.performClick();
        // The filter screen is started for a result; its intent is taken here and the activity is
        // built by hand from it.
        Intent toFilters = shadowOf(a).getNextStartedActivityForResult().intent;
        FiltersActivity fa = Robolectric.buildActivity(FiltersActivity.class, toFilters).setup().get();
        fa.place.setText("Bologna");
        fa.catSpinnerListContainer.findViewById(4004).performClick();
        fa.tipiSpinnerListContainer.findViewById(4001).performClick();
        Calendar day = Calendar.getInstance();
        // Yesterday is before the earliest allowed start, so the first date is refused with
        // min_date_alert.
        day.add(Calendar.DAY_OF_MONTH, -1);
        fa.startDateView.performClick();
        fa.getSupportFragmentManager().executePendingTransactions();
        CalendarDatePickerDialog from = (CalendarDatePickerDialog) fa.getSupportFragmentManager().findFragmentByTag("da");
        fa.onDateSet(from, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(fa.getString(R.string.min_date_alert), text(alert().getContentView(), R.id.header_message));
        // Yesterday plus 3 days is two days from today; this start is accepted and kept in
        // minTime.
        day.add(Calendar.DAY_OF_MONTH, 3);
        fa.onDateSet(from, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long start = fa.minTime.getTime();
        // Tomorrow falls before the chosen start, so the end date is refused with max_date_alert.
        day.add(Calendar.DAY_OF_MONTH, -1);
        fa.endDateView.performClick();
        fa.getSupportFragmentManager().executePendingTransactions();
        CalendarDatePickerDialog to = (CalendarDatePickerDialog) fa.getSupportFragmentManager().findFragmentByTag("a");
        fa.onDateSet(to, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(fa.getString(R.string.max_date_alert), text(alert().getContentView(), R.id.header_message));
        // Tomorrow plus 3 days is four days from today, after the start, and is accepted.
        day.add(Calendar.DAY_OF_MONTH, 3);
        fa.onDateSet(to, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The end date shows as day/month/year; Calendar.MONTH counts from 0, so January shows as
        // 1.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR),
                fa.endDateView.getText().toString());
        fa.filterButton.performClick();
        assertTrue(fa.isFinishing());
        // The filter activity was built separately, so its result intent is handed to MainActivity
        // by hand.
        shadowOf(a).receiveResult(toFilters, Activity.RESULT_OK, shadowOf(fa).getResultIntent());
        shown(5);
        Map<String, String> sent = last("/searchEventsV3.php");
        // The filtered search sends an empty text query; the earlier "Torino" is not carried over.
        assertEquals("", sent.get("query"));
        assertEquals("Bologna", sent.get("location"));
        assertEquals("4", sent.get("cat"));
        assertEquals("0,1,2", sent.get("type"));
        // The server takes times in seconds: minTime in milliseconds divided by 1000.
        assertEquals(start / 1000 + "", sent.get("timeStart"));
        assertEquals(fa.maxTime.getTime() / 1000 + "", sent.get("timeLimit"));
        assertEquals(Arrays.asList("Startup Meetup"), names(f));
    }

    @Test
    public void aCategoryTheAppDoesNotKnowIsLeftOffTheCard() throws Exception {
        // The Workshop's categories become an array that also holds a value the app cannot map;
        // the card must still show the one it can.
        reseed(seed -> event(seed, 102).add("eventCategory", new JsonParser().parse("[11, 3]")));
        assertEquals("Economia e finanza", text(card(loggedList(), "Workshop Android"), R.id.categoria));
    }

    @Test
    public void agendaAndRecentlyVisitedOpenFromTheDrawer() throws Exception {
        // parent is the MainActivity that hosts the list.
        MainActivity a = loggedList().parent;
        a.navigationView.getMenu().performIdentifierAction(R.id.in_agenda, 0);
        // The agenda list is the second search answer since launch, hence shown(2).
        ListEventsFragment agenda = shown(2);
        assertEquals(1, agenda.tipoMappa);
        assertEquals("In agenda", a.title.getText().toString());
        assertEquals("true", last("/searchEventsV3.php").get("fav"));
        assertEquals(Arrays.asList("Digital Summit", "Webinar Cloud Native"), names(agenda));
        // The agenda asks for events starting from today's midnight, sent in seconds.
        Calendar midnight = Utils.getDateOfToday();
        assertEquals(midnight.getTimeInMillis() / 1000 + "", last("/searchEventsV3.php").get("timeStart"));

        a.navigationView.getMenu().performIdentifierAction(R.id.ultimi_visitati, 0);
        // The recent list is the first answer of the history endpoint.
        ListEventsFragment recent = shown(1);
        assertEquals(2, recent.tipoMappa);
        assertEquals("Visti di recente", a.title.getText().toString());
        // The history request reaches back twelve months from that midnight.
        midnight.add(Calendar.MONTH, -12);
        assertEquals(midnight.getTimeInMillis() / 1000 + "", last("/get_history.php").get("timeStart"));
        assertEquals(Arrays.asList("Digital Summit - Edizione precedente", "Digital Summit"), names(recent));
    }

    /** The device calendar: one writable calendar, keeping the titles of the events put in it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Titles keyed by the ids that insert hands out; tests read this map to see what the app
         * wrote.
         */
        Map<Long, String> events = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            // Whatever the uri or selection, the cursor holds one row whose value is 1, so any
            // calendar lookup finds exactly one calendar.
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{1L});
            return c;
        }

        @Override public Uri insert(Uri u, ContentValues v) {
            // Ids are the map size plus one: the first insert gets 1, a second with one entry
            // present gets 2.
            long id = events.size() + 1;
            events.put(id, v.getAsString(CalendarContract.Events.TITLE));
            return ContentUris.withAppendedId(u, id);
        }

        @Override public int delete(Uri u, String sel, String[] args) {
            // Returns 1 when an entry with the uri's id was removed, 0 otherwise, following the
            // contract of counting deleted rows.
            return events.remove(ContentUris.parseId(u)) != null ? 1 : 0;
        }

        @Override public String getType(Uri u) { return null; }

        @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
    }

    @Test
    public void cardAddsToAgendaChecksInSharesAndAsksAReservedEventsCodeOnce() throws Exception {
        // Granted up front so the app can read and write the calendar without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registered under CalendarContract.AUTHORITY, so the app's calendar calls reach this
        // provider.
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        ListEventsFragment f = loggedList();
        MainActivity a = ctl.get();

        // agenda, with the calendar entry the setting asks for
        card(f, "Startup Meetup").findViewById(R.id.imageButtonBookmark).performClick();
        assertEquals(a.getString(R.string.saved), text(card(f, "Startup Meetup"), R.id.agenda_checkin));
        waitFor("agenda add", () -> calendar.events.containsValue("Startup Meetup"));
        assertEquals("add", last("/agenda.php").get("req"));
        assertEquals("104", last("/agenda.php").get("eid"));
        // A second click removes the event; the calendar entry is deleted, leaving the map empty.
        card(f, "Startup Meetup").findViewById(R.id.imageButtonBookmark).performClick();
        assertEquals(a.getString(R.string.save), text(card(f, "Startup Meetup"), R.id.agenda_checkin));
        waitFor("agenda remove", () -> calendar.events.isEmpty());
        assertEquals("remove", last("/agenda.php").get("req"));

        // share
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("t", "s"), 1001, "mariorossi"));
        card(f, "Workshop Android").findViewById(R.id.imageButtonShare).performClick();
        assertTrue(alertText().endsWith("|Workshop Android"));
        choose(1);
        Intent tweet = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("Workshop Android #AndroidLab", tweet.getStringExtra(Intent.EXTRA_TEXT));

        // the reserved event: a wrong code is refused, a right one (typed in capitals) checks in and is remembered
        View board = card(f, "Board Meeting");
        // A reserved event asks for a code before checking in.
        board.findViewById(R.id.imageButtonBookmark).performClick();
        typeCode("wrong");
        assertEquals(a.getString(R.string.event_code_wrong), text(alert().getContentView(), R.id.header_message));
        // A wrong code sends no check-in request at all.
        assertTrue(requests("/checkin.php").isEmpty());
        board.findViewById(R.id.imageButtonBookmark).performClick();
        // The same code as in the other tests but in capitals, so the comparison ignores case.
        typeCode("BOARD");
        waitFor("check-in", () -> !requests("/checkin.php").isEmpty());
        assertEquals("105", last("/checkin.php").get("eid"));
        waitFor("checked", () -> a.getString(R.string.checked).equals(text(board, R.id.agenda_checkin)));
        assertTrue(alertText().startsWith("Check-in effettuato|"));
        choose(1);
        // Once the code is accepted it is remembered: opening the card shows no new dialog and
        // starts the sheet for event 105 straight away.
        Dialog asked = ShadowDialog.getLatestDialog();
        card(f, "Board Meeting").findViewById(R.id.event_cell_bg).performClick();
        assertSame(asked, ShadowDialog.getLatestDialog());
        Intent sheet = shadowOf(a).getNextStartedActivity();
        assertEquals(SchedaEventoActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(105, sheet.getIntExtra("eid", 0));
    }

    @Test
    public void aRefusedCheckInFromACardDoesNotShowAsDone() throws Exception {
        ListEventsFragment f = loggedList();
        MainActivity a = ctl.get();
        // Swapping the stored token makes the server refuse the check-in.
        PreferencesManager.saveSharePreferenceToken("expired", a);
        View board = card(f, "Board Meeting");
        board.findViewById(R.id.imageButtonBookmark).performClick();
        typeCode("board");
        waitFor("check-in", () -> !requests("/checkin.php").isEmpty());
        // The refusal brings no visible change to wait for, so the test waits a second past the
        // request before checking that the label is still the check-in prompt.
        long answered = System.currentTimeMillis() + 1000;
        waitFor("the answer", () -> System.currentTimeMillis() > answered);
        assertEquals(a.getString(R.string.checkin_maiuscolo), text(board, R.id.agenda_checkin));
    }

    static int pin(Marker m) throws Exception {
        // Marker keeps its icon in a private field, and that object keeps the drawable in
        // resourceId; both are read by reflection. NoSuchFieldException follows if either field is
        // missing.
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object d = icon.get(m);
        Field res = d.getClass().getDeclaredField("resourceId");
        res.setAccessible(true);
        return res.getInt(d);
    }

    /** The last edition, moved to the days ahead, shares its spot with the Digital Summit. */
    void lastEditionOnTheSummitsSpot() throws Exception {
        reseed(seed -> event(seed, 107).addProperty("startH", 100));
    }

    @Test
    public void mapShowsPinsFillsThePanelAndReturnsASpotsEventsToTheList() throws Exception {
        lastEditionOnTheSummitsSpot();
        ListEventsFragment f = loggedList();
        MainActivity a = ctl.get();
        // The moved last edition joins the six launch events, making 7.
        assertEquals(7, names(f).size());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_mappa));
        Intent toMap = shadowOf(a).getNextStartedActivityForResult().intent;
        MappaActivity m = Robolectric.buildActivity(MappaActivity.class, toMap).setup().get();
        // getInstance gives the fragment the map screen created; its map is usable only once
        // isInit is true.
        PineventMapFragment pf = PineventMapFragment.getInstance();
        waitFor("the map", () -> pf.isInit);
        // A one-element array lets the callback hand out the map, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        pf.getExtendedMapAsync(g -> map[0] = g);
        assertEquals(R.drawable.event_pin_convegno_featured, pin(pf.getMarkerFromEvent(101)));
        assertEquals(R.drawable.event_pin_formazione, pin(pf.getMarkerFromEvent(102)));
        assertEquals(R.drawable.event_pin_convegno, pin(pf.getMarkerFromEvent(104)));

        TextView title = m.findViewById(R.id.title);
        // Tapping a pin loads that event's detail into the panel and switches the pin to the
        // selected icon.
        map[0].performMarkerClick(pf.getMarkerFromEvent(104));
        waitFor("the sheet of 104", () -> !requests("/eventDetailV2.php").isEmpty());
        assertEquals("104", last("/eventDetailV2.php").get("eid"));
        assertEquals("Startup Meetup", title.getText().toString());
        assertEquals(R.drawable.event_pin_selected, pin(pf.getMarkerFromEvent(104)));

        map[0].performMarkerClick(pf.getMarkerFromEvent(105));
        // The reserved event asks for its code before its detail is fetched, hence the second
        // detail request only afterwards.
        typeCode("board");
        waitFor("the sheet of 105", () -> requests("/eventDetailV2.php").size() == 2);
        assertEquals("105", last("/eventDetailV2.php").get("eid"));
        assertEquals("Board Meeting", title.getText().toString());

        // Event 107 shares its spot with the Digital Summit; tapping that spot closes the map and
        // returns both events, so the list then shows only those two.
        map[0].performMarkerClick(pf.getMarkerFromEvent(107));
        assertTrue(m.isFinishing());
        shadowOf(a).receiveResult(toMap, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals(Arrays.asList("Digital Summit", "Digital Summit - Edizione precedente"), names(f));
    }

    @Test
    public void aSpotChosenOnTheMapFromTheStartScreenLeavesTheStartScreen() throws Exception {
        lastEditionOnTheSummitsSpot();
        loggedList();
        // With the server stopped, the recreated activity returns to the start screen because its
        // automatic login fails.
        server.stop(); // offline, the device turns: the start screen again, its automatic login failing
        ctl.recreate();
        MainActivity a = ctl.get();
        waitFor("the start screen", () -> content(a) instanceof StartFragment);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_mappa));
        Intent toMap = shadowOf(a).getNextStartedActivityForResult().intent;
        MappaActivity m = Robolectric.buildActivity(MappaActivity.class, toMap).setup().get();
        PineventMapFragment pf = PineventMapFragment.getInstance();
        waitFor("the map", () -> pf.isInit);
        pf.getExtendedMapAsync(g -> g.performMarkerClick(pf.getMarkerFromEvent(107)));
        assertTrue(m.isFinishing());
        // The returned spot must not replace the start screen with a list.
        shadowOf(a).receiveResult(toMap, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertTrue(content(a) instanceof StartFragment);
    }
}
