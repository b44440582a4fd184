/*
 * Tests push handling: which types post a system notification with which actions, how tapping one
 * routes the launched MainActivity and marks the push read, and how pushes received in the
 * foreground update badges, conversations, slides and polls. A last test deletes a conversation
 * only on confirmation. tapOn reads the intent saved in a notification's PendingIntent, so a test
 * can start what a tap would start without a notification UI. freshProcess separates the routing
 * cases so each launch starts from a clean state. Notification ids equal push types, so a later
 * push of the same type replaces the earlier one.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.elnemex.pinevent.scheda_evento.MultiPDFFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push, notification and conversation rules: routes by type, notifications by type, foreground updates, order and delete. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends MessagesTestSupport {

    /** What a tap on the notification gives: on its body (action -1) or on one of its actions. */
    static Intent tapOn(int id, int action) {
        Notification n = notifications().getNotification(id);
        // action -1 selects the body's contentIntent; other values index the notification's
        // actions array.
        return shadowOf(action < 0 ? n.contentIntent : n.actions[action].actionIntent).getSavedIntent();
    }

    @Test
    public void eachTypeOfPushPostsItsNotificationWithItsActions() throws Exception {
        // Pausing and stopping the activity puts the app in the background, where pushes post
        // notifications.
        loggedIn(MARIO, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).pause().stop();
        push("type", "1", "push_id", "1", "messaggio", "Anna: ciao", "sender_id", "4", "receiver_id", "3", "unread", "1");
        push("type", "10", "push_id", "2", "eid", "101");
        push("type", "x", "push_id", "3", "eid", "101");
        // None of these posts anything: a chat push with receiver_id 3, a type 10 push and a type
        // that is not a number.
        assertTrue(notifications().getAllNotifications().isEmpty());

        push("type", "4", "push_id", "4", "eid", "103", "messaggio", "Fai il check-in");
        assertEquals(2, notifications().getNotification(4).actions.length);
        // The body and the first action carry checkin false; only the second action asks for a
        // check-in of event 103.
        assertFalse(tapOn(4, -1).getBooleanExtra("checkin", true));
        assertFalse(tapOn(4, 0).getBooleanExtra("checkin", true));
        assertTrue(tapOn(4, 1).getBooleanExtra("checkin", false));
        assertEquals(103, tapOn(4, 1).getIntExtra("eventid", 0));

        push("type", "0", "push_id", "5", "eid", "104", "messaggio", "Nuovo evento");
        // Type 0 is posted as id 0; only its first action sets agenda 1.
        assertEquals(0, tapOn(0, -1).getIntExtra("agenda", -1));
        assertEquals(1, tapOn(0, 0).getIntExtra("agenda", -1));
        assertEquals(0, tapOn(0, 1).getIntExtra("agenda", -1));
        push("type", "0", "push_id", "6", "messaggio", "Novità");
        // A type 0 push without eid replaces the previous id 0 notification, has no actions, and
        // its body carries eventid -1.
        assertNull(notifications().getNotification(0).actions);
        assertEquals(-1, tapOn(0, -1).getIntExtra("eventid", 0));

        push("type", "11", "push_id", "7", "eid", "101", "messaggio", "Nuovo sondaggio");
        assertEquals(11, tapOn(11, -1).getIntExtra("type", 0));
        push("type", "1", "push_id", "8", "messaggio", "Luca: ciao", "sender_id", "3", "receiver_id", "1", "unread", "1");
        assertEquals("3", tapOn(1, -1).getStringExtra("userId"));
        // Four notifications remain, ids 4, 0, 11 and 1, because the second type 0 push replaced
        // the first.
        assertEquals(4, notifications().size());

        loggedIn(MARIO, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        push("type", "5", "push_id", "9", "messaggio", "Visita");
        // With MainActivity started again, a type 5 push posts no notification.
        assertNull(notifications().getNotification(5));
    }

    @Test
    public void openingANotificationRoutesByItsTypeAndMarksThePushRead() throws Exception {
        push("type", "5", "push_id", "3", "messaggio", "Luca Verdi ha visitato il tuo profilo");
        // get() returns the activity built from the tapped intent.
        MainActivity visits = loggedIn(MARIO, tapOn(5, -1)).get();
        waitFor("the visitors", () -> content(visits) instanceof ChiTiHaVisitatoFragment);
        assertTrue(sent("/read_push.php", "push_id", "3"));

        freshProcess();
        push("type", "2", "push_id", "2", "eid", "103", "messaggio", "Questa settimana");
        MainActivity weekly = loggedIn(MARIO, tapOn(2, -1)).get();
        // A weekly push opens the agenda list, which then starts the sheet of event 103.
        assertEquals("eventi_agenda", content(weekly).getTag());
        assertEquals(103, sheet(weekly).getIntExtra("eid", 0));

        freshProcess();
        push("type", "0", "push_id", "5", "eid", "104", "messaggio", "Nuovo evento");
        MainActivity general = loggedIn(MARIO, tapOn(0, 0)).get();
        assertEquals("eventi", content(general).getTag());
        Intent sheet = sheet(general);
        assertEquals(104, sheet.getIntExtra("eid", 0));
        // The first action of a general push asks the sheet to save the event in the agenda.
        assertEquals(1, sheet.getIntExtra("agenda", 0));

        freshProcess();
        push("type", "4", "push_id", "4", "eid", "103", "messaggio", "Fai il check-in");
        MainActivity checkin = loggedIn(MARIO, tapOn(4, 1)).get();
        // The check-in action first shows the waiting-for-location dialog.
        assertEquals(checkin.getString(R.string.attesa_localizzazione), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim());
        waitFor("the agenda", () -> "eventi_agenda".equals(content(checkin).getTag()));
        open(SchedaEventoActivity.class, sheet(checkin));
        waitFor("the check-in", () -> sent("/checkin.php", "eid", "103"));
        // Each routed launch marked its own push read.
        for (String id : new String[]{"2", "5", "4"}) assertTrue(id, sent("/read_push.php", "push_id", id));
    }

    /** The event sheet the list opens for the push's event. */
    static Intent sheet(MainActivity a) {
        return startedIntent(a, SchedaEventoActivity.class);
    }

    @Test
    public void pushesInTheForegroundUpdateTheBadgesTheConversationsTheSlidesAndThePolls() throws Exception {
        MainActivity a = loggedIn(MARIO);
        View chatItem = a.toolbar.getMenu().findItem(R.id.item_samplebadge).getActionView();
        View bell = a.toolbar.getMenu().findItem(R.id.item_notifiche).getActionView();
        // texts joins the badge's text views with newlines, so a count of 3 reads "3\n".
        waitFor("the unread badges", () -> texts(chatItem).equals("3\n"));
        pushForeground("type", "0", "push_id", "20", "unread", "7", "messaggio", "Novità");
        assertEquals("7\n", texts(bell));
        pushForeground("type", "1", "push_id", "21", "unread", "4", "sender_id", "4", "receiver_id", "1", "messaggio", "Anna: ehi");
        assertEquals("4\n", texts(chatItem));
        // Foreground pushes update badges without posting notifications.
        assertTrue(notifications().getAllNotifications().isEmpty());

        drawer(a, R.id.chat);
        ListView list = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(list).contains("Anna Neri"));
        get("/messages.php?req=send&uid=3&receiver=1&message=Arrivo+tra+poco&token=" + login(LUCA).getString("token"));
        pushForeground("type", "1", "push_id", "22", "unread", "1", "sender_id", "3", "receiver_id", "1", "messaggio", "Luca: Arrivo tra poco");
        waitFor("the new last message", () -> texts(list).contains("Arrivo tra poco"));

        drawer(a, R.id.ricerca_eventi);
        ViewGroup cards = a.findViewById(R.id.listView);
        waitFor("the cards", () -> texts(cards).contains("Digital Summit\n"));
        row(cards, "Digital Summit\n").findViewById(R.id.event_cell_bg).performClick();
        SchedaEventoActivity s = open(SchedaEventoActivity.class, shadowOf(a).getNextStartedActivity());
        waitFor("the event", () -> ((SchedaEventoFragment) s.getSupportFragmentManager().findFragmentByTag("evento")).event != null);
        ViewPager pager = s.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (((FragmentPagerAdapter) pager.getAdapter()).getItem(i) instanceof MultiPDFFragment)
                ((TabLayout) s.findViewById(R.id.tab_layout)).getTabAt(i).select();
        waitFor("the slides", () -> requests("/get_pdf.php").size() == 1);
        pushForeground("type", "10", "push_id", "23", "eid", "101");
        // A type 10 push for the open event reloads the slides once.
        waitFor("the new slides", () -> requests("/get_pdf.php").size() == 2);
        int details = requests("/eventDetailV2.php").size();
        pushForeground("type", "11", "push_id", "24", "eid", "101");
        // A type 11 push reloads the event details once, counted from the requests before it.
        waitFor("the new poll", () -> requests("/eventDetailV2.php").size() == details + 1);
    }

    @Test
    public void aSlidePushGivesASheetWithoutSlidesItsSlidesTabTitledAsTheOthers() throws Exception {
        MainActivity a = loggedIn(GIULIA);
        SchedaEventoActivity s = open(SchedaEventoActivity.class, new Intent(a, SchedaEventoActivity.class).putExtra("eid", 105));
        TabLayout tabs = s.findViewById(R.id.tab_layout);
        // Event 105 opens with four tabs and no slides tab.
        waitFor("the tabs", () -> tabs.getTabCount() == 4);
        pushForeground("type", "10", "push_id", "25", "eid", "105");
        List<String> titles = new ArrayList<>();
        // Walks the tabs from last to first, selecting each so its title is set; insertion at 0
        // keeps tab order.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            idle();
            titles.add(0, ((FragmentPagerAdapter) ((ViewPager) s.findViewById(R.id.pager)).getAdapter()).getItem(i).getClass().getSimpleName().replace("SchedaEvento", "")
                    + " " + ((TextView) s.findViewById(R.id.title)).getText());
        }
        assertEquals("[LiveTweetFragmentFabric Live tweet, ExternalInfoFragment , PartecipantiFragment Partecipanti, "
                + "OrganizerFragment Organizzatore, MultiPDFFragment Slide]", titles.toString());
    }

    @Test
    public void conversationsFollowTheLastMessageAndGoOnlyOnConfirm() throws Exception {
        get("/messages.php?req=send&uid=3&receiver=1&message=Novita+dal+panel&token=" + login(LUCA).getString("token"));
        MainActivity a = loggedIn(MARIO);
        drawer(a, R.id.chat);
        ListView list = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(list).contains("Digital Summit"));
        // Conversations are ordered by last message, newest first.
        assertTrue(texts(list), texts(list).matches("(?s)Luca Verdi.*Novita dal panel.*Anna Neri.*Digital Summit.*"));

        row(list, "Anna Neri").performLongClick();
        tap(a.getString(R.string.elimina));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(texts(list).contains("Anna Neri"));
        row(list, "Digital Summit").performLongClick();
        tap(a.getString(R.string.elimina));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends delete_conversation with contact_id -1 for this row.
        waitFor("the delete", () -> sent("/messages.php", "req", "delete_conversation", "contact_id", "-1"));
        drawer(a, R.id.chat);
        ListView again = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(again).contains("Anna Neri"));
        // After reopening the chat screen the deleted conversation stays gone.
        assertFalse(texts(again).contains("Digital Summit"));
    }
}
