/*
 * Job tests of the event sheet, driven through the real activities against the per-test backend.
 * Each test reaches a sheet through openFromList, open or sheet, and moves between pages with tab
 * and page. It then checks both what the screen shows and the requests the backend recorded, such
 * as eventDetailV2.php, agenda.php, checkin.php and poll.php. Outside effects are set up in
 * Robolectric: a maps activity, granted permissions and a calendar cursor. Activities started for
 * a result are built by hand, and their result is handed back to the sheet.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragmentCommon;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.utility.PreferencesManager;
import com.google.gson.JsonParser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/** J15, J16, J18: the event sheet, its info tab, speakers and sponsors. */
@RunWith(RobolectricTestRunner.class)
public class EventSheetJobTest extends SheetTestSupport {

    static String label(android.app.Activity s) {
        // The agenda_checkin text carries the sheet's state, one of save, saved, check-in or
        // checked.
        return ((TextView) s.findViewById(R.id.agenda_checkin)).getText().toString();
    }

    /** A maps app that takes geo: views. */
    static void mapsInstalled() {
        // Registering the activity with a geo: VIEW filter lets the shadow package manager resolve
        // geo intents to it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(maps);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("geo");
        pm.addIntentFilterForActivity(maps, f);
    }

    @Test
    public void aCardOpensTheSheetWhoseToolbarSharesAndBookmarks() throws Exception {
        SchedaEventoActivity s = openFromList("mario.rossi@example.com", "mario123", "Startup Meetup");
        // Opening the card fetched the detail of event 104. Pages are named by their fragment
        // class.
        assertEquals("104", requests("/eventDetailV2.php").get(0).get("eid"));
        assertEquals("Startup Meetup", ((Toolbar) s.findViewById(R.id.toolbar)).getTitle());
        assertEquals("[LiveTweetFragmentFabric, ExternalInfoFragment, PartecipantiFragment, RelatorsFragment]", pages(s).toString());
        s.findViewById(R.id.buttonShareToolbar).performClick();
        // The share choices are found by one of their labels. waitFor keeps idling until they are
        // laid out.
        waitFor("the share choices", () -> text("LinkedIn") != null);
        assertNotNull(text(s.getString(R.string.share_event_title)));
        s.findViewById(R.id.buttonBookmarkToolbar).performClick();
        // The bookmark posts req=add for this event. The label switches to saved only once that
        // answer has been handled.
        waitFor("agenda.php", () -> !requests("/agenda.php").isEmpty());
        assertEquals("add", requests("/agenda.php").get(0).get("req"));
        assertEquals("104", requests("/agenda.php").get(0).get("eid"));
        waitFor("the saved label", () -> text(s.getString(R.string.saved)) != null);
    }

    @Test
    public void theInfoTabShowsTheEventItsPlaceAndLinkAndChecksInByQrCodeBeforeThePoll() throws Exception {
        // This runs before the sheet opens, so the place click below has an activity to start.
        mapsInstalled();
        SchedaEventoActivity s = openFromList("anna.neri@example.com", "anna123", "Digital Summit");
        tab(s, 1);
        Event e = sheet(s).event;
        TextView time = s.findViewById(R.id.time1);
        // Only the start time is compared, as a prefix of the text.
        assertTrue(time.getText().toString().startsWith(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm").format(new Date(e.getTimestampStart() * 1000))));
        assertEquals("Medicina e salute, Tecnologia", ((TextView) s.findViewById(R.id.category)).getText().toString());
        assertTrue(shadowOf((WebView) s.findViewById(R.id.eventDescWebView)).getLastLoadDataWithBaseURL().data.contains("Il summit sul digitale"));
        TextView place = s.findViewById(R.id.place);
        assertEquals("Viale Eginardo - MiCo - Milano Congressi", place.getText().toString());
        place.performClick();
        Intent maps = shadowOf(s).getNextStartedActivity();
        // The geo: URI carries the coordinates and the place name as its query.
        assertEquals("geo:45.478,9.1535?q=MiCo - Milano Congressi", maps.getData().toString());
        s.findViewById(R.id.link).performClick();
        assertEquals("https://digitalsummit.example.com", shadowOf(s).getNextStartedActivity().getDataString());
        // Before any check-in, the label offers check-in here rather than save.
        assertEquals(s.getString(R.string.checkin_maiuscolo), label(s));
        s.findViewById(R.id.imageButtonBookmark).performClick();
        // the Digital Summit checks in only by scanning its code
        ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
        // Camera permission is granted before the QR activity is built from the intent the sheet
        // started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, scan.intent).setup().get();
        // QrJobTest.scan feeds the code. checkin.php is sent from the QR screen, which finishes
        // once it succeeds.
        QrJobTest.scan(qr, "event_101");
        waitFor("the check-in", qr::isFinishing);
        assertEquals("101", requests("/checkin.php").get(0).get("eid"));
        // Handing the QR result back to the sheet turns its label to checked and shows the poll
        // row.
        shadowOf(s).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        assertEquals(s.getString(R.string.checked), label(s));
        assertEquals(View.VISIBLE, s.findViewById(R.id.poll_layout).getVisibility());
        s.findViewById(R.id.poll).performClick();
        // startedIntent skips any other started activities until InstantPoolingGet appears.
        startedIntent(s, InstantPoolingGet.class);
        assertEquals("get", requests("/poll.php").get(0).get("action"));
    }

    @Test
    public void aCategoryNewerThanTheAppIsLeftOutOfTheInfoTab() throws Exception {
        // Event 107 gets category 12 next to 1, and only the name for 1 is shown.
        reseed(seed -> event(seed, 107).add("eventCategory", new JsonParser().parse("[1, 12]")));
        SchedaEventoActivity s = open("mario.rossi@example.com", "mario123", 107);
        tab(s, 1);
        assertEquals("Medicina e salute", ((TextView) s.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void openedWithAgendaTheSheetSavesTheEventAndTheCalendarWhereSetAndUnbookmarkingRemovesBoth() throws Exception {
        // Calendar saving is turned on, and with both calendar permissions the sheet writes an
        // entry.
        PreferencesManager.setEventiSulCal(RuntimeEnvironment.getApplication(), 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ShadowContentResolver calendar = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // A cursor that always has a first row and returns the same id for every long column, so
        // any calendar lookup succeeds.
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public long getLong(int column) { return 7; }
            public void close() { }
        });
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        // The agenda extra makes the sheet save the event as soon as it opens, with no click.
        Intent push = new Intent(a, SchedaEventoActivity.class).putExtra("eid", 104).putExtra("agenda", 1);
        SchedaEventoActivity s = Robolectric.buildActivity(SchedaEventoActivity.class, push).setup().get();
        // Three signals together: the view exists, the label reads saved, and the calendar got an
        // insert.
        waitFor("saved", () -> s.findViewById(R.id.agenda_checkin) != null && s.getString(R.string.saved).equals(label(s))
                && !calendar.getInsertStatements().isEmpty());
        assertEquals("add 104", requests("/agenda.php").get(0).get("req") + " " + requests("/agenda.php").get(0).get("eid"));
        assertEquals("Startup Meetup", calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        tab(s, 1);
        s.findViewById(R.id.imageButtonBookmark).performClick();
        // the calendar entry goes once the server has answered
        waitFor("removed", () -> requests("/agenda.php").size() == 2 && s.getString(R.string.save).equals(label(s))
                && PreferencesManager.getSharePreferenceEventCalendar(s, "calendar_104") == null);
        // The second agenda.php call is the removal. Exactly one calendar delete follows it, and
        // the stored calendar_104 key is cleared.
        assertEquals("remove", requests("/agenda.php").get(1).get("req"));
        assertEquals(1, calendar.getDeleteStatements().size());
    }

    @Test
    public void aRefusedCheckInDoesNotShowAsDone() throws Exception {
        SchedaEventoActivity s = open("anna.neri@example.com", "anna123", 105);
        tab(s, 1);
        // The token is swapped after the sheet has loaded, so only the check-in request carries
        // it.
        PreferencesManager.saveSharePreferenceToken("expired", RuntimeEnvironment.getApplication());
        s.findViewById(R.id.imageButtonBookmark).performClick();
        waitFor("checkin.php", () -> !requests("/checkin.php").isEmpty());
        // The progress bar going away shows the answer was handled, so the label and image read
        // below are final.
        waitFor("the answer", () -> s.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(s.getString(R.string.checkin_maiuscolo), label(s));
        // After the refusal the button keeps its check-in image as well as its label.
        assertEquals(R.drawable.btn_checkin, shadowOf(((ImageButton) s.findViewById(R.id.imageButtonBookmark)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSpeakersTabListsSearchesAndRefreshesAndASponsorOpensItsPage() throws Exception {
        SchedaEventoActivity s = openFromList("mario.rossi@example.com", "mario123", "Digital Summit");
        tab(s, 3);
        View speakers = page(s, 3);
        // Four speakers are listed. The search below matches regardless of case, since "ANNA"
        // finds one row.
        assertEquals(4, count(speakers));
        assertEquals("Luca Verdi", rows(speakers).get(0));
        ((SearchView) speakers.findViewById(R.id.search_box)).setQuery("ANNA", false);
        waitFor("the search", () -> count(speakers) == 1);
        assertEquals("[Anna Neri]", rows(speakers).toString());
        // Pull-to-refresh sends a second eventDetailV2.php. Afterwards all four speakers show
        // again although the query is still set.
        pull(speakers.findViewById(R.id.swipeRefreshLayout));
        waitFor("the refresh", () -> requests("/eventDetailV2.php").size() == 2 && count(speakers) == 4);
        tab(s, 6);
        ListView sponsors = page(s, 6).findViewById(R.id.list_sponsor);
        assertEquals("Acme Cloud", ((TextView) sponsors.getChildAt(0).findViewById(R.id.name_sponsor)).getText().toString());
        // The sponsor is picked by position 1, and its page is built from the intent the click
        // started.
        sponsors.performItemClick(sponsors.getChildAt(1), 1, 1);
        Intent next = shadowOf(s).getNextStartedActivity();
        SponsorDetailActivity d = Robolectric.buildActivity(SponsorDetailActivity.class, next).setup().get();
        assertEquals("Beta Bank", ((TextView) d.findViewById(R.id.name_sponsor)).getText().toString());
        assertEquals("La banca delle startup", ((TextView) d.findViewById(R.id.descrizione_sponsor)).getText().toString());
    }

    @Test
    public void aSponsorWithoutLinkOrDescriptionOpensAndALinkNoAppCanViewLeavesItsPageOpen() throws Exception {
        SchedaEventoActivity s = openFromList("mario.rossi@example.com", "mario123", "Digital Summit");
        tab(s, 6);
        ListView sponsors = page(s, 6).findViewById(R.id.list_sponsor);
        // Rows are taken from the adapter rather than getChildAt, because rows off screen may have
        // no child view.
        sponsors.performItemClick(sponsors.getAdapter().getView(3, null, sponsors), 3, 3);
        SponsorDetailActivity delta = Robolectric.buildActivity(SponsorDetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Delta Design", ((TextView) delta.findViewById(R.id.name_sponsor)).getText().toString());
        // A sponsor without a link hides the website row.
        assertEquals(View.GONE, delta.findViewById(R.id.websiteItemView).getVisibility());
        sponsors.performItemClick(sponsors.getAdapter().getView(2, null, sponsors), 2, 2);
        SponsorDetailActivity gamma = Robolectric.buildActivity(SponsorDetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        gamma.findViewById(R.id.link_url).performClick();
        // No activity resolves this link, so nothing is started and the sponsor page stays open.
        assertNull(shadowOf(gamma).getNextStartedActivity());
    }

    @Test
    public void aSpeakersSearchKeepsToItsOwnSheetWithASecondSheetOpen() throws Exception {
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        // Two sheets are opened from the same list. The search is typed into the first one only
        // after the second has loaded its speakers.
        SchedaEventoActivity summit = sheet(a, 101);
        tab(summit, 3);
        View speakers = page(summit, 3);
        waitFor("the speakers", () -> count(speakers) == 4);
        SchedaEventoActivity meetup = sheet(a, 104);
        tab(meetup, 3);
        waitFor("its speaker", () -> count(page(meetup, 3)) == 1);
        ((SearchView) speakers.findViewById(R.id.search_box)).setQuery("VERDI", false);
        // The filtered row comes from the first sheet's own four speakers.
        waitFor("the search", () -> rows(speakers).size() == 1);
        assertEquals("[Luca Verdi]", rows(speakers).toString());
    }

    @Test
    public void theTabsFollowTheEventsFlagsAndEachTabItsTitle() throws Exception {
        MainActivity a = listAs("giulia.bianchi@example.com", "giulia123");
        SchedaEventoActivity s = sheet(a, 101);
        // For this user, event 101 shows all eight pages. Events 102 and 107 below show fewer
        // pages.
        assertEquals("[LiveTweetFragmentFabric, ExternalInfoFragment, PartecipantiFragment, RelatorsFragment, MultiPDFFragment, "
                + "GalleryFragment, SponsorFragment, OrganizerFragment]", pages(s).toString());
        List<String> titles = new ArrayList<>();
        // Tabs are walked from last to first, each title prepended, so the list ends in tab order.
        // Tab 1's title is empty.
        for (int i = 7; i >= 0; i--) {
            tab(s, i);
            titles.add(0, ((TextView) s.findViewById(R.id.title)).getText().toString());
        }
        assertEquals("[Live tweet, , Partecipanti, Relatori, Slide, Galleria, Sponsor, Organizzatore]", titles.toString());
        assertEquals("[LiveTweetFragmentFabric, ExternalInfoFragment, PartecipantiFragment, RelatorsFragment, MultiPDFFragment, OrganizerFragment]",
                pages(sheet(a, 102)).toString());
        assertEquals("[LiveTweetFragmentFabric, ExternalInfoFragment, PartecipantiFragment, OrganizerFragment]", pages(sheet(a, 107)).toString());
    }

    @Test
    public void inSingleEventModeMainActivityShowsTheSheetItself() throws Exception {
        // The property is cleared in finally, so later tests launch into the list as usual.
        System.setProperty("pinevent.singleEid", "101");
        try {
            storeSession("mario.rossi@example.com", "mario123");
            MainActivity a = launchAfterTutorial();
            // MainActivity shows the sheet fragment in its content frame instead of the list.
            waitFor("the sheet", () -> content(a) instanceof SchedaEventoFragment && pages(a).size() > 0);
            assertEquals("101", requests("/eventDetailV2.php").get(0).get("eid"));
            assertEquals("Digital Summit", ((SchedaEventoFragmentCommon) content(a)).event.name);
        } finally {
            System.clearProperty("pinevent.singleEid");
        }
    }
}
