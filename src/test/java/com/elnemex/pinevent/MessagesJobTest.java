/*
 * Exercises chat, conversation lists, the notification center and push handling end to end against
 * the test server, starting from MainActivity with a stored session of a seed user. Tests drive
 * views directly, catch each activity the app asks to start and build it themselves through open,
 * then wait both for the screen and for the requests the server recorded. Some steps act as
 * another user by calling the backend with get and login, so what the app sent is read back from
 * the receiver's side. Session state such as listaMessaggi is read from the PineventApplication
 * singleton.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.elnemex.pinevent.gcm.ResponderService;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** J24-J27: chat, conversations, notification center and push, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest extends MessagesTestSupport {

    /** J24 */
    @Test
    public void chatLoadsSendsTextAndPhotosFromGalleryAndCameraAsMultipart() throws Exception {
        // Mario's conversation list sits in the drawer; opening Luca's row starts ChatActivity.
        MainActivity a = loggedIn(MARIO);
        drawer(a, R.id.chat);
        ChatActivity c = openConversation(a, a.findViewById(R.id.conversationsListView), "Luca Verdi");
        ListView msgs = c.findViewById(R.id.chatListView);
        waitFor("the messages", () -> texts(msgs).contains("Perfetto, a dopo."));
        ((TextView) c.findViewById(R.id.editMsg)).setText("A che ora?");
        c.findViewById(R.id.sendMsgButton).performClick();
        // Matches the recorded send by its parameters: req=send, Luca's user id 3 as receiver and
        // the typed text.
        waitFor("the sent message", () -> sent("/messages.php", "req", "send", "receiver", "3", "message", "A che ora?"));

        // The permissions are granted before add_photo is tapped, so the tap leads straight to the
        // photo menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c.findViewById(R.id.add_photo).performClick();
        tap(c.getString(R.string.seleziona_galleria));
        IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        // The gallery pick goes through a chooser; its result is delivered by hand with the Uri of
        // a three-byte file written to the cache dir.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File photo = new File(c.getCacheDir(), "gallery.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits for both the upload request and the server's answer listing the photo, counted by
        // shownPhotos from the session's messages.
        waitFor("the gallery photo", () -> count("/messages.php", "req", "upload") == 1 && shownPhotos() == 1);

        c.findViewById(R.id.add_photo).performClick();
        tap(c.getString(R.string.scatta_foto));
        IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the file it wants through EXTRA_OUTPUT; the test writes the bytes there
        // and returns a null result intent, so the app has to read the photo from that Uri.
        try (OutputStream out = c.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{4, 5, 6});
        }
        shadowOf(c).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the camera photo", () -> count("/messages.php", "req", "upload") == 2 && shownPhotos() == 2);

        // Luca's side of the conversation, fetched with his own token (uid 3, receiver Mario's id
        // 1), must hold the text and both uploaded files.
        String lucaSees = get("/messages.php?req=messages&uid=3&receiver=1&token=" + login(LUCA).getString("token"));
        assertTrue(lucaSees, lucaSees.contains("\"message\":\"A che ora?\""));
        // Counting by split: n occurrences of "/files/up/" give n+1 pieces, so two photos give 3
        // pieces and 2 after the subtraction.
        assertEquals(2, lucaSees.split("/files/up/").length - 1);
        // Six rows: the three messages already there plus the text and the two photos.
        waitFor("the six messages", () -> msgs.getAdapter().getCount() == 6);
    }

    /** J24: a photo taken while the device turns (the chat under the camera is re-created) is sent. */
    @Test
    public void aPhotoTakenWhileTheChatIsRecreatedIsSent() throws Exception {
        MainActivity a = loggedIn(MARIO);
        drawer(a, R.id.chat);
        ListView list = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(list).contains("Luca Verdi"));
        // The chat is built through a controller rather than open, because recreate needs the
        // controller.
        list.performItemClick(row(list, "Luca Verdi"), list.getPositionForView(row(list, "Luca Verdi")), 0);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.get().findViewById(R.id.add_photo).performClick();
        tap(chat.get().getString(R.string.scatta_foto));
        IntentForResult camera = shadowOf(chat.get()).getNextStartedActivityForResult();
        try (OutputStream out = chat.get().getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{4, 5, 6});
        }
        // Destroys and rebuilds the chat as a rotation would; from here chat.get() returns the new
        // instance.
        chat.recreate();
        // The message fetches of both chats are answered first, so none lands after the upload's list.
        waitFor("the chats' messages", () -> count("/messages.php", "req", "messages") == 5
                && answers("/messages.php") == requests("/messages.php").size());
        // The camera result reaches the rebuilt activity with the original intent, so the upload
        // only happens if the pending photo survived re-creation.
        shadowOf(chat.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the camera photo", () -> count("/messages.php", "req", "upload") == 1 && shownPhotos() == 1);
    }

    /** J24: the organizer's broadcast chat, from the organizer tab of the event. */
    @Test
    public void organizerTabOpensTheBroadcastChatThatSendsBroadcast() throws Exception {
        // Giulia organizes Digital Summit, the event with id 101 checked in the broadcast below.
        MainActivity a = loggedIn(GIULIA);
        ViewGroup cards = a.findViewById(R.id.listView);
        // texts() ends each TextView with a newline, so "Digital Summit\n" matches only a text
        // that ends with that title.
        waitFor("the cards", () -> texts(cards).contains("Digital Summit\n"));
        row(cards, "Digital Summit\n").findViewById(R.id.event_cell_bg).performClick();
        SchedaEventoActivity s = open(SchedaEventoActivity.class, shadowOf(a).getNextStartedActivity());
        TabLayout tabs = s.findViewById(R.id.tab_layout);
        waitFor("the event's tabs", () -> tabs.getTabCount() > 0);
        // The organizer tab is the last one; idle lets its page lay out before sendBroadcast is
        // looked up.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        s.findViewById(R.id.sendBroadcast).performClick();
        ChatActivity c = open(ChatActivity.class, shadowOf(s).getNextStartedActivity());
        waitFor("the event's messages", () -> texts(c.findViewById(R.id.chatListView)).contains("Il keynote inizia alle 10"));
        ((TextView) c.findViewById(R.id.editMsg)).setText("Pausa caffè alle 11");
        c.findViewById(R.id.sendMsgButton).performClick();
        // A broadcast goes as req=broadcast with the event id in place of a receiver.
        waitFor("the broadcast", () -> sent("/messages.php", "req", "broadcast", "eid", "101", "message", "Pausa caffè alle 11"));
        // Mario, an attendee, then finds the broadcast text in his own conversations list.
        String marioSees = get("/messages.php?req=conversations&uid=1&token=" + login(MARIO).getString("token"));
        assertTrue(marioSees, marioSees.contains("Pausa caffè alle 11"));
    }

    /** J25 */
    @Test
    public void conversationsListNewestFirstOpenDeleteAndUnreadBadges() throws Exception {
        MainActivity a = loggedIn(MARIO);
        // The toolbar's action views carry the unread counts; one visible TextView showing 3 gives
        // "3\n".
        View chatItem = a.toolbar.getMenu().findItem(R.id.item_samplebadge).getActionView();
        waitFor("the unread badges", () -> texts(chatItem).equals("3\n"));
        assertEquals("3\n", texts(a.toolbar.getMenu().findItem(R.id.item_notifiche).getActionView()));
        drawer(a, R.id.chat);
        ListView inDrawer = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(inDrawer).contains("Digital Summit"));
        // (?s) lets .* cross line breaks, so this checks the order newest first: Anna, then Luca,
        // then the event chat.
        assertTrue(texts(inDrawer), texts(inDrawer).matches("(?s)Anna Neri.*Luca Verdi.*Digital Summit.*"));

        chatItem.performClick();
        // The chat icon starts ConversationsActivity for a result; the test builds it from that
        // intent.
        ConversationsActivity ca = open(ConversationsActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
        ListView list = ca.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(list).contains("Luca Verdi"));
        // A long click opens the row's menu; its delete item asks for confirmation in an
        // AlertDialog.
        row(list, "Luca Verdi").performLongClick();
        tap(ca.getString(R.string.elimina));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete request is matched only by contact_id=3, Luca's id.
        waitFor("the delete", () -> sent("/messages.php", "contact_id", "3"));
        // idle lets the list redraw after the answer; Luca must then be gone both here and in the
        // drawer's list.
        idle();
        assertFalse(texts(list).contains("Luca Verdi"));
        drawer(a, R.id.chat);
        ListView again = a.findViewById(R.id.conversationsListView);
        waitFor("the conversations", () -> texts(again).contains("Anna Neri"));
        assertFalse(texts(again).contains("Luca Verdi"));

        ChatActivity c = openConversation(ca, list, "Anna Neri");
        // Anna's user id 4 reaches ChatActivity as a string extra.
        assertEquals("4", c.getIntent().getStringExtra("userId"));
        waitFor("her messages", () -> texts(c.findViewById(R.id.chatListView)).contains("Ti mando le slide"));
    }

    /** J25: the chat icon's screen opened from the start screen lists the conversations once back after the login, and one list only when turned. */
    @Test
    public void conversationsOpenedBeforeTheLoginListAfterItAndStayOneListWhenTurned() throws Exception {
        MainActivity start = launchAfterTutorial();
        waitFor("the start screen", () -> content(start) instanceof StartFragment);
        start.toolbar.getMenu().findItem(R.id.item_samplebadge).getActionView().performClick();
        ActivityController<ConversationsActivity> chat = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(start).getNextStartedActivityForResult().intent).setup();
        // Without a session the screen shows only the placeholder asking to log in.
        assertEquals(start.getString(R.string.devi_essere_loggato) + "\n", texts(chat.get().findViewById(R.id.conversationViewPlaceholder)));
        // Logging in builds a separate MainActivity; the open screen learns of the new session
        // only when it resumes.
        loggedIn(MARIO);
        chat.pause().resume();
        waitFor("the conversations", () -> texts(chat.get().findViewById(R.id.conversationsListView)).contains("Luca Verdi"));

        // After re-creation exactly one ConversationsFragment may exist, which catches a new copy
        // added beside the restored one.
        chat.recreate();
        assertEquals(1, chat.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ConversationsFragment).count());
        waitFor("the conversations", () -> texts(chat.get().findViewById(R.id.conversationsListView)).contains("Luca Verdi"));
    }

    /** J26 */
    @Test
    public void notificationCenterPagesRefreshesAndOpensTheEventOrTheVisitors() throws Exception {
        // Eight profile visits by Luca add to Mario's notifications: the bell then shows 11 unread
        // and the list holds 12, more than one page of ten.
        String luca = login(LUCA).getString("token");
        for (int i = 0; i < 8; i++)
            get("/analyticsV2.php?uid=3&cid=1&action=visit_lk&token=" + luca);
        MainActivity a = loggedIn(MARIO);
        View bell = a.toolbar.getMenu().findItem(R.id.item_notifiche).getActionView();
        waitFor("the unread badge", () -> texts(bell).equals("11\n"));
        drawer(a, R.id.notifiche);
        RecyclerView list = a.findViewById(R.id.listView);
        // Also waits for a finished layout, since a scroll before layout would not reach the end
        // and ask for the next page.
        waitFor("a page of ten", () -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0 && !list.isLayoutRequested());
        list.scrollBy(0, 10000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 12);
        // The second get_notifications.php request starts at offset 10, right after the first
        // page.
        assertEquals("10", requests("/get_notifications.php").get(1).get("offset"));
        list.scrollBy(0, 10000);
        // Scrolling to the end again lays out the wanted rows, as row() only searches the children
        // on screen.
        idle();
        View today = row(list, "Oggi: Webinar Cloud Native");
        // Selected marks an unread notification; clicking it sends read_push.php with push id 2,
        // clears the mark and opens event 103.
        assertTrue(today.isSelected());
        today.performClick();
        waitFor("the read mark", () -> !row(list, "Oggi: Webinar Cloud Native").isSelected());
        assertEquals("2", requests("/read_push.php").get(0).get("push_id"));
        assertEquals(103, open(SchedaEventoActivity.class, shadowOf(a).getNextStartedActivity()).getIntent().getIntExtra("eid", 0));
        // A profile-visit notification opens ChiTiHaVisitatoActivity instead of an event.
        row(list, "Luca Verdi ha visitato il tuo profilo").performClick();
        open(ChiTiHaVisitatoActivity.class, shadowOf(a).getNextStartedActivity());

        list.scrollBy(0, -10000);
        // At the top a pull reloads from offset 0, the second such request, and the list drops
        // back to one page of ten.
        pullToRefresh(a.findViewById(R.id.swipeRefreshLayout));
        waitFor("the first page again", () -> list.getAdapter().getItemCount() == 10
                && count("/get_notifications.php", "offset", "0") == 2);

        // The bell opens the same list in its own activity.
        bell.performClick();
        NotificationCenterActivity n = open(NotificationCenterActivity.class, shadowOf(a).getNextStartedActivity());
        waitFor("its list", () -> ((RecyclerView) n.findViewById(R.id.listView)).getChildCount() > 0);
    }

    /** J27 */
    @Test
    public void chatPushInBackgroundNotifiesRepliesOpensTheChatThenRefreshesItInForeground() throws Exception {
        // The controller is kept to stop, reopen and resume this same activity later.
        ActivityController<MainActivity> app = loggedIn(MARIO, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Paused and stopped, so the push arrives in background and is posted as the system
        // notification with id 1.
        app.pause().stop();
        // Type 1 is a chat message from Luca (sender 3) to Mario (receiver 1).
        push("type", "1", "push_id", "90", "messaggio", "Luca Verdi: ci sei?", "sender_id", "3", "receiver_id", "1", "unread", "1");
        Notification n = notifications().getNotification(1);
        assertEquals("Luca Verdi: ci sei?", n.extras.getString(Notification.EXTRA_TEXT));

        // The reply action is read through the wearable extender; its remote input is filled as
        // the notification's reply box would fill it.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(n).getActions().get(0);
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sì, arrivo");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        // The action only records a started ResponderService; the test takes the last started
        // service and runs it itself.
        List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent started = services.get(services.size() - 1);
        assertEquals(ResponderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ResponderService.class, started).create().startCommand(0, 1);
        waitFor("the reply", () -> sent("/messages.php", "req", "send", "receiver", "3", "message", "Sì, arrivo"));

        // Replays the tap on the notification by handing its saved content intent to the same
        // activity as a new intent.
        app.newIntent(shadowOf(n.contentIntent).getSavedIntent()).start().resume();
        // Push 90 is marked read, then the chat opens and shows the reply already sent.
        waitFor("the read mark", () -> sent("/read_push.php", "push_id", "90"));
        ChatActivity c = open(ChatActivity.class, shadowOf(app.get()).getNextStartedActivity());
        ListView msgs = c.findViewById(R.id.chatListView);
        waitFor("the chat", () -> texts(msgs).contains("Sì, arrivo"));

        get("/messages.php?req=send&uid=3&receiver=1&message=Sono+al+bar&token=" + login(LUCA).getString("token"));
        // Luca first sends the message through the backend; the foreground push must then refresh
        // the open chat and mark push 91 read, never sending push id -1.
        pushForeground("type", "1", "push_id", "91", "messaggio", "Luca Verdi: Sono al bar", "sender_id", "3", "receiver_id", "1", "unread", "1");
        waitFor("the new message", () -> texts(msgs).contains("Sono al bar"));
        waitFor("its read mark", () -> sent("/read_push.php", "push_id", "91"));
        assertFalse(sent("/read_push.php", "push_id", "-1"));
    }

    /** The chat's pictures as the server's answer lists them, not the local placeholders. */
    static long shownPhotos() {
        // Counts the session's messages whose text holds a server file path; null messages are
        // skipped.
        return PineventApplication.getInstance().getSession().listaMessaggi.stream()
                .filter(m -> m.message != null && m.message.contains("/files/")).count();
    }

    /**
     * Waits for the row, clicks it as the list would, and builds the ChatActivity that a asked to
     * start.
     */
    ChatActivity openConversation(Activity a, ListView list, String who) {
        waitFor("the conversations", () -> texts(list).contains(who));
        View row = row(list, who);
        list.performItemClick(row, list.getPositionForView(row), 0);
        return open(ChatActivity.class, shadowOf(a).getNextStartedActivity());
    }
}
