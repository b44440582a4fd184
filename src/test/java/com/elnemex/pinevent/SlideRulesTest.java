/*
 * Tests the slides tab of the event sheet, MultiPDFFragment, against a reseeded backend. Each test
 * puts pdf entries into the seed's events, opens a sheet, and reads back either the list of slide
 * cards or the single slide shown in place. cards turns each card into one string, so all the
 * rules for one event are checked with a single list comparison. The tests cover which cards open
 * and which show a message, recycled holders when two sheets are open, the single slide's page
 * controls and its timed file cache, reloads on a slide push, and the follow prompts that stand
 * before slides.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.elnemex.pinevent.scheda_evento.FormNewsletter;
import com.elnemex.pinevent.scheda_evento.MultiPDFFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PreferencesManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19's rules: the slide cards by time, enable and check-in; one slide in place, reloaded by a slide push, and its cached file; the follow gate. */
@RunWith(RobolectricTestRunner.class)
public class SlideRulesTest extends SheetJobsSupport {

    static void pdfs(JsonObject event, String... pdfs) {
        // Replaces the event's "pdfs" array. Gson's JsonParser.parse reads leniently, so it
        // accepts the unquoted keys and values the tests write, such as pdfId:201,title:A.
        JsonArray l = new JsonArray();
        for (String p : pdfs)
            l.add(new JsonParser().parse(p));
        event.add("pdfs", l);
    }

    /** Each card as "open" when it opens, else its message, and its button's text when shown. */
    static List<String> cards(SchedaEventoActivity s) {
        RecyclerView cards = tab(s, MultiPDFFragment.class).getView().findViewById(R.id.pdfview);
        // Waits for more than one laid-out card, so every event read through cards must carry at
        // least two slides.
        waitFor("the cards", () -> cards.getChildCount() > 1);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View c = cards.getChildAt(i);
            TextView button = c.findViewById(R.id.buyButton);
            // A card counts as "open" when its front view has a click listener. The text in row3
            // follows, and the button text is added after " + " only when the button is visible.
            // For example, an openable card with an empty row3 and a hidden button gives just
            // "open".
            l.add((c.findViewById(R.id.user_front).hasOnClickListeners() ? "open" : "") + ((TextView) c.findViewById(R.id.row3)).getText()
                    + (button.getVisibility() == View.VISIBLE ? " + " + button.getText() : ""));
        }
        return l;
    }

    @Test
    public void cardsFollowTheTimeEnableAndCheckInRules() throws Exception {
        reseed(seed -> {
            // Emptying the first seeded user's "checked" array means every slide that needs a
            // check-in shows the check-in message instead of opening.
            seed.getAsJsonArray("users").get(0).getAsJsonObject().add("checked", new JsonArray());
            // Event 101 is traced by the first assertion: A may open without a check-in and gives
            // "open", B needs a check-in and gives the check-in message, and C is disabled and
            // gives the disabled message.
            pdfs(event(seed, 101), "{pdfId:201,title:A,pdfVisibleAlsoWithoutCheckin:true}", "{pdfId:202,title:B}", "{pdfId:205,title:C,enable:false}");
            // Event 104 has not started. Only D, which is allowed before the start, opens; E gets
            // the before-event message; F is both allowed early and disabled, and the disabled
            // message wins.
            pdfs(event(seed, 104), "{pdfId:206,title:D,pdfVisibleBeforeStartingEvent:true}", "{pdfId:207,title:E}",
                    "{pdfId:208,title:F,enable:false,pdfVisibleBeforeStartingEvent:true}");
            // Event 107 is over, so both cards show the finished message. G adds the download
            // button, and H, a presale slide, shows the buy button even though it is disabled.
            pdfs(event(seed, 107), "{pdfId:209,title:G,downloadPdf:true}", "{pdfId:210,title:H,presale:true,enable:false}");
        });
        MainActivity a = mario();
        String disabled = a.getString(R.string.text_slide_card_for_event_disabled), finished = a.getString(R.string.text_slide_card_for_event_finished);
        assertEquals(Arrays.asList("open", a.getString(R.string.text_slide_card_have_to_checkin), disabled), cards(sheet(a, 101)));
        assertEquals(Arrays.asList("open", a.getString(R.string.text_slide_card_before_event), disabled), cards(sheet(a, 104)));
        assertEquals(Arrays.asList(finished + " + " + a.getString(R.string.pdf_download), finished + " + " + a.getString(R.string.pdf_buy)),
                cards(sheet(a, 107)));
    }

    @Test
    public void cardsScrolledIntoViewShowTheirOwnSlideAndGateWithASecondSheetOpen() throws Exception {
        // Builds twenty slides, S0 to S19 with ids 400 to 419, none of which need a check-in. The
        // first ten are enabled and the last ten are disabled, so scrolling to the end must rebind
        // recycled holders with different states.
        String[] slides = new String[20];
        for (int i = 0; i < 20; i++)
            slides[i] = "{pdfId:" + (400 + i) + ",title:S" + i + ",pdfVisibleAlsoWithoutCheckin:true" + (i < 10 ? "}" : ",enable:false}");
        reseed(seed -> {
            pdfs(event(seed, 101), slides);
            pdfs(event(seed, 104), "{pdfId:420,title:T0,pdfVisibleBeforeStartingEvent:true}", "{pdfId:421,title:T1}");
        });
        MainActivity a = mario();
        SchedaEventoActivity summit = sheet(a, 101);
        cards(summit);
        // A second sheet, event 104, is opened between the two reads of the first, so any card
        // state carried across sheets would show up afterwards.
        cards(sheet(a, 104));
        // back on the summit, its last cards (disabled slides) take the holders of its first ones
        RecyclerView list = tab(summit, MultiPDFFragment.class).getView().findViewById(R.id.pdfview);
        // Scrolling 10000 pixels stops at the list's end, which brings the last card, S19, into
        // view.
        list.scrollBy(0, 10000);
        settle();
        List<String> shown = cards(summit);
        assertEquals("S19", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.row2)).getText().toString());
        // Every card laid out now comes from the disabled tail, so each must show the disabled
        // message; a holder still carrying an enabled slide's listener would read "open".
        assertEquals(Collections.nCopies(shown.size(), a.getString(R.string.text_slide_card_for_event_disabled)), shown);
    }

    /** The slide shown in the slides tab, once there. */
    static View slide(MultiPDFFragment slides) {
        // The single slide is a child fragment tagged "tag" that appears only after it loads, so
        // the helper polls for it before reading its view.
        waitFor("the slide", () -> slides.getChildFragmentManager().findFragmentByTag("tag") != null);
        return slides.getChildFragmentManager().findFragmentByTag("tag").getView();
    }

    @Test
    public void oneSlideShowsInPlaceWithArrowsAndGoToPageAndItsFileIsKeptAWeek() throws Exception {
        // Event 102 carries one slide, which the tab shows in place instead of as a card.
        SchedaEventoActivity s = sheet(mario(), 102);
        View slide = slide(tab(s, MultiPDFFragment.class));
        // Before the slide is shown, a newsletter-status request goes out with the logged-in
        // user's e-mail.
        assertEquals("mario.rossi@example.com", requests("/newsletter_status.php").get(0).get("email"));
        TextView page = slide.findViewById(R.id.page_number);
        waitFor("the pages", () -> "1 / 3".contentEquals(page.getText()));
        // Three taps on next, starting at 1 / 3, end at 3 / 3, so next does not go past the last
        // page.
        for (int i = 0; i < 3; i++)
            slide.findViewById(R.id.next_page).performClick();
        assertEquals("3 / 3", page.getText().toString());
        slide.findViewById(R.id.previous_page).performClick();
        assertEquals("2 / 3", page.getText().toString());
        slide.findViewById(R.id.fab_go_to_page).performClick();
        settle();
        // The go-to-page dialog takes the number typed into its field; entering 1 brings the
        // counter back to 1 / 3.
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.number).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("1 / 3", page.getText().toString());

        // The preferences map pairs each cached file name with its expiry in seconds. Its only
        // entry here is the downloaded slide, whose name starts with its pdf id, 203.
        HashMap<String, Long> cache = PreferencesManager.getMap(s);
        String name = cache.keySet().iterator().next();
        File file = new File(s.getCacheDir(), name);
        assertTrue(name, name.startsWith("pdf_203_") && file.exists());
        // The expiry is now plus 7 × 24 × 3600 = 604800 seconds, one week, checked with 60 seconds
        // of slack for the test's own run time.
        assertEquals((double) (CommonFunctions.getTimestamp() + 7 * 24 * 3600), cache.get(name), 60);
        // Setting the expiry one second in the past and relaunching lets the start-up sweep delete
        // the file and empty the map.
        cache.put(name, CommonFunctions.getTimestamp() - 1);
        PreferencesManager.replaceMap(cache, s);
        launch();
        assertFalse(file.exists());
        assertTrue(PreferencesManager.getMap(s).isEmpty());
    }

    @Test
    public void aSlidePushReloadsTheOneSlideInPlaceAndThePlaceholderOnceItIsGone() throws Exception {
        // Event 101 is given a single slide, so it shows in place as event 102's does.
        reseed(seed -> pdfs(event(seed, 101), "{pdfId:201,title:A}"));
        MultiPDFFragment slides = tab(sheet(mario(), 101), MultiPDFFragment.class);
        slide(slides);
        ViewGroup frame = slides.getView().findViewById(R.id.frame);
        // A foreground push of type 10 for event 101 brings a second get_pdf request; each push
        // carries its own push_id, 30 here and 31 later.
        MessagesTestSupport.pushForeground("type", "10", "push_id", "30", "eid", "101");
        waitFor("the reload", () -> requests("/get_pdf.php").size() == 2 && slides.progressBar.getVisibility() == View.GONE);
        settle();
        // After the reload the frame still holds exactly one child, so the new slide replaced the
        // old one rather than being stacked on top of it.
        assertEquals(1, frame.getChildCount());
        // the slide deleted on the backend, which the restart makes log in again
        reseed(seed -> event(seed, 101).add("pdfs", new JsonArray()));
        storeSession("mario.rossi@example.com", "mario123");
        MessagesTestSupport.pushForeground("type", "10", "push_id", "31", "eid", "101");
        waitFor("the second reload", () -> !requests("/get_pdf.php").isEmpty() && slides.progressBar.getVisibility() == View.GONE);
        settle();
        // With no slide left, the frame is hidden and the placeholder is shown in its place.
        assertEquals(View.GONE, frame.getVisibility());
        assertTrue(slides.getView().findViewById(R.id.placeholder).isShown());
    }

    @Test
    public void slidesAskingAFollowTakeTheNewsletterInstead() throws Exception {
        // This user has no Twitter session, so opening the tab shows the Twitter prompt asserted
        // below, and no slide fragment exists until that prompt is passed.
        SchedaEventoActivity s = sheet(listAs("anna.neri@example.com", "anna123"), 102);
        MultiPDFFragment slides = tab(s, MultiPDFFragment.class);
        assertEquals(s.getString(R.string.text_dialog_login_su_twitter_per_slide), alertMessage());
        assertNull(slides.getChildFragmentManager().findFragmentByTag("tag"));
        // Turning Twitter down and then saying yes leads to the newsletter form, which is started
        // for a result.
        choose(R.string.button_dialog_no_twitter);
        choose(R.string.si);
        Intent form = shadowOf(s).getNextStartedActivityForResult().intent;
        FormNewsletter f = Robolectric.buildActivity(FormNewsletter.class, form).setup().get();
        f.findViewById(R.id.invia).performClick();
        // The form's result is handed back to the sheet explicitly, because Robolectric does not
        // deliver it by itself; the slide loads only after it arrives.
        shadowOf(s).receiveResult(form, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        slide(slides);
        // The subscription is sent to newsletter_status with action "post" and the user's e-mail,
        // and a toast confirms it.
        assertEquals("post", last("/newsletter_status.php").get("action"));
        assertEquals("anna.neri@example.com", last("/newsletter_status.php").get("email"));
        assertEquals(s.getString(R.string.text_toast_newsletter_post_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidesAskingAFollowFollowTheOrganizerOnTwitter() throws Exception {
        // Emptying the seed's Twitter follows means nobody follows the organizer, so the sheet
        // asks the user to follow.
        reseed(seed -> seed.getAsJsonObject("twitter").add("follows", new JsonArray()));
        MainActivity a = mario();
        // An active Twitter session for user 1001 lets the sheet skip the login prompt and go
        // straight to the follow question.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("1001-t", "s"), 1001, "mariorossi"));
        MultiPDFFragment slides = tab(sheet(a, 102), MultiPDFFragment.class);
        assertEquals(String.format(a.getString(R.string.text_dialog_follow_organizer), "AndroidLabIT"), alertMessage());
        choose(R.string.response_dialog_follow);
        slide(slides);
        // Agreeing sends friendships/create with the organizer's screen name, and only after that
        // does the slide appear.
        assertEquals("AndroidLabIT", requests("/twitter/1.1/friendships/create.json").get(0).get("screen_name"));
    }
}
