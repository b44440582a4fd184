/*
 * Drives the organizer tab of an event sheet against the test server, checking each tool's
 * organizer.php requests and what its screens show afterwards. Every test opens the sheet on tab
 * 7, taps one of its buttons and builds the started tool with started, which first asserts the
 * intent's target class. list waits for an exact row count, toggle clicks a row's Switch, and nth
 * waits for the count-th organizer.php request with the screen settled. put flattens a request
 * into one comparable line. thirty and firstRowAgain seed long lists and force rows to be
 * recycled, so that per-row switch state is exercised.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.Switch;
import android.view.View;
import android.widget.TextView;
import com.elnemex.pinevent.scheda_evento.ActivityApprovationGallery;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.pinevent.scheda_evento.PollOrganization;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SlideOrganization;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: the organizer's tools. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerJobTest extends SheetTestSupport {

    /** The activity a tap started, built as the system would. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded start, so each tap can be read once; a
        // second read for the same tap gets null and fails on getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the captured intent keeps its extras, so the tool gets the same event id
        // the sheet passed.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static RecyclerView list(Activity a, int rows) {
        RecyclerView list = a.findViewById(R.id.pdfview);
        // Exact equality: a list showing more rows than expected never satisfies the wait, so
        // callers must know how many rows fit on screen.
        waitFor(rows + " rows", () -> list.getChildCount() == rows);
        return list;
    }

    static Switch toggle(RecyclerView list, int row, int id) {
        Switch s = list.getChildAt(row).findViewById(id);
        // The returned switch shows its state right after the click, before the server answers.
        s.performClick();
        return s;
    }

    /** The count-th organizer.php request, once the screen has its answers. */
    Map<String, String> nth(Activity a, int count) {
        // count is 1-based: nth(a, 2) returns index 1. The progress bar check makes the caller
        // read rows only after the screen has applied the answer, not just after the request left.
        waitFor("organizer.php", () -> requests("/organizer.php").size() >= count && a.findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);
        return requests("/organizer.php").get(count - 1);
    }

    @Test
    public void theOrganizerBroadcastsAndManagesSlidesPollsAndPhotos() throws Exception {
        SchedaEventoActivity s = openFromList("giulia.bianchi@example.com", "giulia123", "Digital Summit");
        // Tab 7 is the organizer page in every test of this class.
        tab(s, 7);
        page(s, 7).findViewById(R.id.sendBroadcast).performClick();
        Intent chat = shadowOf(s).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("broadcast", 0));
        assertEquals(101, chat.getIntExtra("eid", 0));

        page(s, 7).findViewById(R.id.slideButton).performClick();
        SlideOrganization slides = started(s, SlideOrganization.class);
        RecyclerView pdfs = list(slides, 2);
        // The slide screen's first organizer.php request, index 0, is its list load.
        assertEquals("get_pdf", requests("/organizer.php").get(0).get("action"));
        assertEquals("Keynote - Il futuro del digitale", ((TextView) pdfs.getChildAt(0).findViewById(R.id.row2)).getText().toString());
        toggle(pdfs, 0, R.id.switch_presale);
        // Toggling presale on row 0 sends the second request; put gives pdf 201, type 1 (presale)
        // and status 1 (now on).
        assertEquals("put_pdf 201 1 1", put(nth(slides, 2)));

        page(s, 7).findViewById(R.id.pollButton).performClick();
        PollOrganization polls = started(s, PollOrganization.class);
        RecyclerView questions = list(polls, 4);
        // requests() numbers every organizer.php call of the test, so the poll screen's load is
        // the third after the slide load and put.
        assertEquals("get_poll", nth(polls, 3).get("action"));
        assertTrue(toggle(questions, 3, R.id.switch_publish).isChecked());
        // Publishing row 3 sends question 304, type 2, status 0, and the screen then reloads with
        // get_poll, checked as the fifth request.
        assertEquals("put_poll 304 2 0", put(nth(polls, 4)));
        assertEquals("get_poll", nth(polls, 5).get("action"));
        // After the reload the rebound row still shows the switch on.
        assertTrue(((Switch) list(polls, 4).getChildAt(3).findViewById(R.id.switch_publish)).isChecked());

        page(s, 7).findViewById(R.id.photoApprovazioneButton).performClick();
        ActivityApprovationGallery approval = started(s, ActivityApprovationGallery.class);
        GridView grid = approval.findViewById(R.id.gridview_gallery);
        waitFor("the photo to approve", () -> grid.getChildCount() == 1);
        // The gallery load is the sixth request (index 5), after the five slide and poll requests.
        assertEquals("get_gallery", requests("/organizer.php").get(5).get("action"));
        grid.getChildAt(0).performClick();
        ActivityGallery photo = started(approval, ActivityGallery.class);
        photo.findViewById(R.id.accept_button).performClick();
        waitFor("approved", photo::isFinishing);
        Map<String, String> approve = requests("/organizer.php").get(6);
        // Accepting sends acceptance 1 for photo 504; the rejecting test below checks 0.
        assertEquals("approve_gallery 504 1", approve.get("action") + " " + approve.get("photo_id") + " " + approve.get("acceptance"));
    }

    /** Thirty items of one kind for the Digital Summit, so that its organizer's lists reuse their rows. */
    void thirty(String key, String item) throws Exception {
        // reseed rewrites event 101 in the server's seed; each item's %d gets 400 + i, so ids run
        // from 400 to 429.
        reseed(seed -> {
            JsonArray l = new JsonArray();
            for (int i = 0; i < 30; i++)
                l.add(new JsonParser().parse(String.format(item, 400 + i)));
            event(seed, 101).add(key, l);
        });
    }

    /** Scrolls the list to its end and back, so that its first row is bound again. */
    static View firstRowAgain(RecyclerView list) {
        // 100000 pixels is far more than thirty rows, so the list reaches its end and the first
        // row's view is reused before scrolling back binds it again.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100000);
        return list.getChildAt(0);
    }

    /** The organizer's tool that the button opens, from Giulia's organizer tab of the Digital Summit. */
    <T extends Activity> T tool(int button, Class<T> type) throws Exception {
        SchedaEventoActivity s = open("giulia.bianchi@example.com", "giulia123", 101);
        tab(s, 7);
        page(s, 7).findViewById(button).performClick();
        return started(s, type);
    }

    @Test
    public void aSlideSwitchWhoseRequestFailsIsOffAgainWhenItsRowComesBack() throws Exception {
        thirty("pdfs", "{pdfId:%d,title:S}");
        SlideOrganization slides = tool(R.id.slideButton, SlideOrganization.class);
        // Waits for the first load so the stop below hits the toggle's request only.
        nth(slides, 1);
        // With the server stopped, the presale request cannot succeed.
        server.stop();
        Switch presale = toggle(slides.findViewById(R.id.pdfview), 0, R.id.switch_presale);
        waitFor("the failed request", () -> !presale.isChecked());
        // The rebound row must show off too, not the on state set by the tap.
        assertFalse(((Switch) firstRowAgain(slides.findViewById(R.id.pdfview)).findViewById(R.id.switch_presale)).isChecked());
    }

    @Test
    public void aPollsRowBoundAgainBeforeTheServerAnswersShowsTheSwitchJustTurned() throws Exception {
        thirty("questions", "{question_id:%d,description:Q,type:0}");
        PollOrganization polls = tool(R.id.pollButton, PollOrganization.class);
        nth(polls, 1);
        // The toggled publish switch reads off; the rebound row must keep that and leave
        // show_results on, before any server answer.
        assertFalse(toggle(polls.findViewById(R.id.pdfview), 0, R.id.switch_publish).isChecked());
        View row = firstRowAgain(polls.findViewById(R.id.pdfview));
        assertFalse(((Switch) row.findViewById(R.id.switch_publish)).isChecked());
        assertTrue(((Switch) row.findViewById(R.id.switch_show_results)).isChecked());
    }

    @Test
    public void slidesGoneFromTheServerLeaveTheListForItsPlaceholderOnRefresh() throws Exception {
        SlideOrganization slides = tool(R.id.slideButton, SlideOrganization.class);
        list(slides, 2);
        // the slides deleted on the backend, which the restart makes log in again
        reseed(seed -> event(seed, 101).add("pdfs", new JsonArray()));
        // Stores a session again so the refreshed screen can log in after the reseed.
        storeSession("giulia.bianchi@example.com", "giulia123");
        pull(slides.findViewById(R.id.swipeRefreshLayout));
        // Request numbering restarts after reseed, so the refresh's get_pdf is the first again.
        assertEquals("get_pdf", nth(slides, 1).get("action"));
        assertEquals(0, ((RecyclerView) slides.findViewById(R.id.pdfview)).getChildCount());
        assertTrue(slides.findViewById(R.id.placeholder).isShown());
    }

    static String put(Map<String, String> r) {
        // Uses pdf_id when present, else question_id, so one helper serves both tools; a request
        // with action put_pdf, pdf_id 201, type 2 and status 0 gives "put_pdf 201 2 0".
        return r.get("action") + " " + (r.containsKey("pdf_id") ? r.get("pdf_id") : r.get("question_id")) + " " + r.get("type") + " " + r.get("status");
    }

    @Test
    public void eachSwitchSendsItsTypeAndNewStatusAndARejectedPhotoIsGone() throws Exception {
        SchedaEventoActivity s = open("giulia.bianchi@example.com", "giulia123", 101);
        tab(s, 7);
        page(s, 7).findViewById(R.id.slideButton).performClick();
        SlideOrganization slides = started(s, SlideOrganization.class);
        // Switch types seen here: download 2 and enable 3 for slides, show results 1 and publish 2
        // for polls.
        assertFalse(toggle(list(slides, 2), 0, R.id.switch_download).isChecked());
        assertEquals("put_pdf 201 2 0", put(nth(slides, 2)));
        toggle(list(slides, 2), 0, R.id.switch_enable);
        assertEquals("put_pdf 201 3 0", put(nth(slides, 3)));

        page(s, 7).findViewById(R.id.pollButton).performClick();
        PollOrganization polls = started(s, PollOrganization.class);
        assertFalse(toggle(list(polls, 4), 0, R.id.switch_show_results).isChecked());
        assertEquals("put_poll 301 1 1", put(nth(polls, 5)));
        // Waits for the poll reload that follows the put before toggling the same row again.
        nth(polls, 6);
        toggle(list(polls, 4), 0, R.id.switch_publish);
        assertEquals("put_poll 301 2 1", put(nth(polls, 7)));

        page(s, 7).findViewById(R.id.photoApprovazioneButton).performClick();
        ActivityApprovationGallery approval = started(s, ActivityApprovationGallery.class);
        GridView grid = approval.findViewById(R.id.gridview_gallery);
        waitFor("the photo to approve", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        ActivityGallery photo = started(approval, ActivityGallery.class);
        photo.findViewById(R.id.reject_button).performClick();
        waitFor("rejected", photo::isFinishing);
        // Index 9 is the tenth request: three slide requests, the poll load, two puts each
        // followed by a reload, the gallery load, then this reject.
        Map<String, String> reject = requests("/organizer.php").get(9);
        assertEquals("approve_gallery 504 0", reject.get("action") + " " + reject.get("photo_id") + " " + reject.get("acceptance"));
        page(s, 7).findViewById(R.id.photoApprovazioneButton).performClick();
        GridView again = started(s, ActivityApprovationGallery.class).findViewById(R.id.gridview_gallery);
        waitFor("the photos left", () -> again.getAdapter() != null);
        // Reopening the approval gallery after the reject leaves its adapter with no photos.
        assertEquals(0, again.getAdapter().getCount());
    }
}
