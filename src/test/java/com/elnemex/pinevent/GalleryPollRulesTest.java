/*
 * Robolectric tests for the photo gallery's two sort orders and for the poll's rules on an event
 * sheet, each run against reseeded server data. Photos are given ages relative to now so that the
 * time order is predictable, and the poll helpers step through questions while counting the
 * requests to the poll endpoint.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoExternalInfoFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoGalleryFragment;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J20's photo orders and J21's poll rules. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPollRulesTest extends SheetJobsSupport {

    @Test
    public void galleryOrdersByLikesThenByTimeAcrossNoon() throws Exception {
        // Today at 12:30, moved to yesterday unless it is at least two minutes in the past, so
        // every photo time lies before now.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 30);
        if (noon.getTimeInMillis() > System.currentTimeMillis() - 120000)
            noon.add(Calendar.DAY_OF_MONTH, -1);
        // The age of 12:30 in hours, at 3600000 ms per hour. Photo 612 is that old, 611 an hour
        // older and 613 three hours older.
        double age = (System.currentTimeMillis() - noon.getTimeInMillis()) / 3600000.0;
        reseed(seed -> {
            JsonArray photos = new JsonArray();
            photos.add(new JsonParser().parse("{photo_id:'611',eid:101,uid:3,img:ph_a,likes:[1,3],ageH:" + (age + 1) + "}"));
            photos.add(new JsonParser().parse("{photo_id:'612',eid:101,uid:3,img:ph_b,ageH:" + age + "}"));
            photos.add(new JsonParser().parse("{photo_id:'613',eid:101,uid:3,img:ph_c,likes:[4],ageH:" + (age + 3) + "}"));
            seed.add("photos", photos);
        });
        SchedaEventoGalleryFragment gallery = tab(sheet(mario(), 101), SchedaEventoGalleryFragment.class);
        GridView grid = gallery.gridView;
        waitFor("the photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The first click orders by likes: 611 has two, 613 one, 612 none.
        gallery.getView().findViewById(R.id.buttonOrdina).performClick();
        assertEquals(Arrays.asList("611", "613", "612"), SheetJobsTest.photoIds(grid));
        // The second click orders by time, newest first: 612, then 611, then 613.
        gallery.getView().findViewById(R.id.buttonOrdina).performClick();
        assertEquals(Arrays.asList("612", "611", "613"), SheetJobsTest.photoIds(grid));
    }

    @Test
    public void pollRefusesEmptyMandatoryAnswersCapsChoicesAndGivesPercentagesOfVoters() throws Exception {
        reseed(seed -> {
            // Every question becomes mandatory, so an empty answer must be refused.
            for (JsonElement q : event(seed, 101).getAsJsonArray("questions"))
                q.getAsJsonObject().addProperty("mandatory", 1);
        });
        SchedaEventoActivity s = sheet(mario(), 101);
        tab(s, SchedaEventoExternalInfoFragment.class).getView().findViewById(R.id.poll).performClick();
        InstantPoolingGet poll = started(s, InstantPoolingGet.class);
        // Before any choice the arrow is hidden.
        assertFalse(poll.findViewById(R.id.arrow).isShown());
        option(poll, "Ottimo").performClick();
        answer(poll);
        // Clicking AI twice unchecks it, leaving the question unanswered, which is refused.
        option(poll, "AI").performClick();
        option(poll, "AI").performClick();
        refused(poll);
        // Choices are capped at two, so the third click leaves Security unchecked.
        for (String o : new String[]{"AI", "Cloud", "Security"})
            option(poll, o).performClick();
        assertFalse(((RadioButton) option(poll, "Security")).isChecked());
        answer(poll);
        // The two chosen answer ids are sent joined by commas.
        assertEquals("3021,3022", last("/poll.php").get("answer_id"));
        // The text question is still empty at this point, so it is refused.
        refused(poll);
        poll.<EditText>findViewById(R.id.edit_text_response).setText("Ok");
        answer(poll);
        poll.findViewById(R.id.arrow).performClick();
        InstantPoolingResponseContainer results = started(poll, InstantPoolingResponseContainer.class);
        ((ViewPager) results.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        assertEquals(String.format(s.getString(R.string.question_number), 2, 3), text(results, R.id.number_question));
        // Percentages are of voters, not of answers: 2 of 3 voters gives 66.7% and 1 gives 33.3%;
        // the column sums above 100 because one voter may pick two.
        assertEquals(Arrays.asList("AI 66.7%", "Cloud 66.7%", "Security 33.3%", "Mobile 0.0%"), bars(results, "Quali temi vorresti approfondire?"));
        // turned, the screen shows the same results
        InstantPoolingResponseContainer turned = Robolectric.buildActivity(InstantPoolingResponseContainer.class, results.getIntent()).setup().recreate().get();
        settle();
        assertEquals(Arrays.asList("AI 66.7%", "Cloud 66.7%", "Security 33.3%", "Mobile 0.0%"), bars(turned, "Quali temi vorresti approfondire?"));
    }

    /** The arrow shows the missing answer and sends nothing. */
    void refused(InstantPoolingGet poll) {
        // The count taken before the click lets the check show that a refusal sends no request.
        int before = requests("/poll.php").size();
        poll.findViewById(R.id.arrow).performClick();
        settle();
        assertTrue(shows(poll, R.string.sondaggio_response_miss));
        assertEquals(before, requests("/poll.php").size());
    }
}
