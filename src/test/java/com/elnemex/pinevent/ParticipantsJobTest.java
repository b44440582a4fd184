/*
 * Exercises the participants tab (tab 2) of an event sheet and the participant profile it opens,
 * against the test server's get_partecipants.php, get_user.php, contacts.php, analyticsV2.php and
 * agenda.php. Tests log in as seed users, open sheets, wait on the list or on the header text,
 * then assert rows, request parameters and the profile's skills, social link, contact button and
 * chat button. header both selects the tab and waits for the text the header shows for the user's
 * state with that event: saved, networking, finished. Request lists are shared across the test, so
 * indexes count every call made so far.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: the participants tab and a participant's profile. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsJobTest extends SheetTestSupport {

    @Test
    public void aParticipantsProfileShowsSkillsVisitsTheSocialLinkAndAddsRemovesAndChats() throws Exception {
        SchedaEventoActivity s = openFromList("mario.rossi@example.com", "mario123", "Digital Summit");
        tab(s, 2);
        View people = page(s, 2);
        // count and rows read the peopleView list, so the wait ends once three participants are
        // bound.
        waitFor("get_partecipants.php", () -> count(people) == 3);
        assertEquals("101", requests("/get_partecipants.php").get(0).get("eid"));
        assertEquals("[Mario Rossi, Anna Neri, Luca Verdi]", rows(people).toString());
        ((RecyclerView) people.findViewById(R.id.peopleView)).getChildAt(2).findViewById(R.id.user_front).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        ProfiloPartecipante p = Robolectric.buildActivity(ProfiloPartecipante.class, next).setup().get();
        CollapsingToolbarLayout bar = p.findViewById(R.id.collapsing_toolbar);
        // The toolbar title is set only after get_user.php answers, so the wait covers the profile
        // load.
        waitFor("get_user.php", () -> "Luca Verdi".contentEquals(bar.getTitle()));
        assertEquals("3", requests("/get_user.php").get(0).get("pid"));
        LinearLayout skills = p.findViewById(R.id.layout_principale_skills);
        // The skills layout holds four child views; child 2 is checked for its text.
        assertEquals(4, skills.getChildCount());
        assertEquals("Kubernetes", ((TextView) skills.getChildAt(2)).getText().toString());
        // The tw link view is hidden while lk is tapped below.
        assertEquals(View.GONE, p.findViewById(R.id.tw).getVisibility());
        p.findViewById(R.id.lk).performClick();
        assertEquals("https://www.linkedin.com/in/luca-verdi", shadowOf(p).getNextStartedActivity().getDataString());
        waitFor("analyticsV2.php", () -> !requests("/analyticsV2.php").isEmpty());
        // Following the link is reported to analyticsV2.php with action visit_lk.
        assertEquals("visit_lk", requests("/analyticsV2.php").get(0).get("action"));
        p.findViewById(R.id.fab_add_contact).performClick();
        // The first tap sends method remove and the second add, so the button toggles membership;
        // each wait also needs the progress bar gone, so the next tap is not made mid-request.
        waitFor("removed", () -> requests("/contacts.php").size() == 1 && p.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        p.findViewById(R.id.fab_add_contact).performClick();
        waitFor("added", () -> requests("/contacts.php").size() == 2 && p.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("remove", requests("/contacts.php").get(0).get("method"));
        assertEquals("add", requests("/contacts.php").get(1).get("method"));
        assertEquals("3", requests("/contacts.php").get(1).get("cid"));
        // Removing and re-adding the contact leaves the skills list unchanged at four.
        assertEquals(4, skills.getChildCount());
        p.findViewById(R.id.fab_chat).performClick();
        Intent chat = shadowOf(p).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets the participant id as a String extra, not an int.
        assertEquals("3", chat.getStringExtra("userId"));
    }

    /** Opens the participants tab and waits for its header to tell this. */
    static View header(SchedaEventoActivity s, String says) {
        tab(s, 2);
        View people = page(s, 2);
        // Matches the whole header text, so callers pass either a resource string or the literal
        // the server state leads to.
        waitFor(says, () -> ((TextView) people.findViewById(R.id.peopleViewTextHeader)).getText().toString().equals(says));
        return people;
    }

    @Test
    public void theListPutsMeFirstThenSurnamesSearchesOverThreeAndItsHeaderFollowsMyState() throws Exception {
        JSONObject giulia = login("giulia.bianchi@example.com", "giulia123");
        // A second seed user saves event 101 through agenda.php directly, so the list gains a
        // fourth participant.
        call("/agenda.php?req=add&eid=101&uid=2&token=" + giulia.getString("token"));
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        View people = header(sheet(a, 101), a.getString(R.string.fai_networking));
        // The logged-in user comes first; the others follow by surname.
        assertEquals("[Mario Rossi, Giulia Bianchi, Anna Neri, Luca Verdi]", rows(people).toString());
        SearchView search = people.findViewById(R.id.search_box);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("Verdi", false);
        waitFor("the search", () -> count(people) == 1);
        assertEquals("[Luca Verdi]", rows(people).toString());

        // For event 103 the header reports the event saved and the search box is hidden.
        assertEquals(View.GONE, header(sheet(a, 103), a.getString(R.string.aggiunto_ai_favoriti)).findViewById(R.id.search_box).getVisibility());
        // For finished event 107 the list is replaced by a placeholder with the past-event text.
        TextView placeholder = header(sheet(a, 107), a.getString(R.string.partecipants_header_event_finished)).findViewById(R.id.peopleViewPlaceholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(a.getString(R.string.nessun_partecipante_evento_passato), placeholder.getText().toString());

        SchedaEventoActivity notSaved = sheet(a, 104);
        // Tapping the header on an unsaved event saves it; the sheet then shows the saved header.
        header(notSaved, "Salva l'evento in agenda per vedere chi partecipa").findViewById(R.id.peopleViewTextHeader).performClick();
        View saved = header(notSaved, a.getString(R.string.aggiunto_ai_favoriti));
        // Index 1 because the direct agenda.php call above was the first.
        assertEquals("104", requests("/agenda.php").get(1).get("eid"));
        waitFor("the new list", () -> count(saved) == 3);
        // The reloaded list again puts the logged-in user first.
        assertEquals("Mario Rossi", rows(saved).get(0));
    }

    @Test
    public void anEventWithoutAnEndDateHasItsHeaderAndSlideCardsToo() throws Exception {
        reseed(seed -> {
            // Both events are marked as having no end date before the list loads.
            event(seed, 107).addProperty("noEndDate", true);
            event(seed, 101).addProperty("noEndDate", true);
        });
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        header(sheet(a, 107), "Salva l'evento in agenda per vedere chi partecipa");
        // The sheet of event 101 still shows two slide cards without an end date.
        assertEquals(2, SlideRulesTest.cards(sheet(a, 101)).size());
    }

    @Test
    public void aSearchKeepsToItsOwnSheetsParticipantsWithASecondSheetOpen() throws Exception {
        MainActivity a = listAs("mario.rossi@example.com", "mario123");
        View people = header(sheet(a, 101), a.getString(R.string.fai_networking));
        waitFor("the participants", () -> count(people) == 3);
        // A second sheet is opened and its tab loaded before the search on the first sheet.
        header(sheet(a, 103), a.getString(R.string.aggiunto_ai_favoriti));
        ((SearchView) people.findViewById(R.id.search_box)).setQuery("verdi", false);
        // The search must filter only the first sheet's list, leaving one row.
        waitFor("the search", () -> rows(people).size() == 1);
        assertEquals("[Luca Verdi]", rows(people).toString());
    }
}
