/*
 * Tests the event sheet's tabs for event 101 end to end against the test server: slide cards that
 * open a PDF reader or a presale form, a gallery that sorts, likes, favourites, saves and uploads
 * photos, a poll answered question by question before its results, and live tweets that need a
 * Twitter sign-in before acting on a tweet. Each test starts from the logged-in list, opens the
 * sheet with sheet, picks a tab by fragment class and follows started activities with started.
 * What the screen shows is checked together with the parameters the server recorded on each path,
 * mostly through last.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.artifex.mupdflib.FormAcquista;
import com.artifex.mupdflib.PDFActivity;
import com.artifex.mupdflib.ReaderView;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.pinevent.scheda_evento.MultiPDFFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoExternalInfoFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoGalleryFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoLiveTweetFragmentFabric;
import com.elnemex.pinevent.scheda_evento.SingleTweet;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.like.LikeButton;
import com.twitter.sdk.android.tweetui.TweetView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19-J22 from the event sheet: slides, gallery, poll and live tweets. */
@RunWith(RobolectricTestRunner.class)
public class SheetJobsTest extends SheetJobsSupport {

    @Test
    public void slidesShowAsCardsThatOpenThePdfAndSellThePresaleOne() throws Exception {
        SchedaEventoActivity s = sheet(mario(), 101);
        RecyclerView cards = tab(s, MultiPDFFragment.class).getView().findViewById(R.id.pdfview);
        // Two cards: the first opens its PDF directly, the second is sold in presale.
        waitFor("the cards", () -> cards.getChildCount() == 2);
        View open = cards.getChildAt(0), presale = cards.getChildAt(1);
        assertEquals("Keynote - Il futuro del digitale", ((TextView) open.findViewById(R.id.row2)).getText().toString());
        assertEquals(s.getString(R.string.pdf_download), ((TextView) open.findViewById(R.id.buyButton)).getText().toString());
        // Opening the slides tab must not query newsletter_status.php.
        assertTrue(requests("/newsletter_status.php").isEmpty());
        // Tapping the card's front starts PDFActivity; its ReaderView gets an adapter once the
        // document loads, and the document has four pages.
        open.findViewById(R.id.user_front).performClick();
        ReaderView reader = find(started(s, PDFActivity.class).getWindow().getDecorView(), ReaderView.class);
        waitFor("the pdf's pages", () -> reader.getAdapter() != null);
        assertEquals(4, reader.getAdapter().getCount());

        assertEquals(s.getString(R.string.pdf_buy), ((TextView) presale.findViewById(R.id.buyButton)).getText().toString());
        presale.findViewById(R.id.buyButton).performClick();
        FormAcquista form = started(s, FormAcquista.class);
        EditText name = form.findViewById(R.id.editText_nome), mail = form.findViewById(R.id.editText_mail);
        // The form starts with the logged-in user's mail already filled in.
        assertEquals("mario.rossi@example.com", mail.getText().toString());
        // Each refusal changes one more thing: the first send is refused for the phone, the next
        // after a valid phone but a mail without a domain, the third with the name emptied.
        refused(form, R.string.tel_non_valido);
        form.<EditText>findViewById(R.id.editText_tel).setText("3331234567");
        mail.setText("mario.rossi");
        refused(form, R.string.mail_non_valida);
        name.setText("");
        refused(form, R.string.param_mancanti);
        name.setText("Mario");
        mail.setText("mario.rossi@example.com");
        // With every field valid, the form finishes and sends action presale for the second card's
        // pdf_id 202 together with the phone.
        form.findViewById(R.id.invia).performClick();
        waitFor("the presale", form::isFinishing);
        assertEquals("presale", last("/get_pdf.php").get("action"));
        assertEquals("202", last("/get_pdf.php").get("pdf_id"));
        assertEquals("3331234567", last("/get_pdf.php").get("tel"));
        // The success toast formats the organiser's name into presale_invio_ok.
        assertEquals(String.format(s.getString(R.string.presale_invio_ok), "Digital Summit Srl"), ShadowToast.getTextOfLatestToast());
    }

    /** Sending the form shows the message and sends nothing. */
    void refused(FormAcquista form, int message) {
        // The count is taken before the click, so any request the refused send made would fail the
        // test; settle lets the message appear first.
        int sent = requests("/get_pdf.php").size();
        form.findViewById(R.id.invia).performClick();
        settle();
        assertTrue(form.getString(message), shows(form, message));
        assertEquals(sent, requests("/get_pdf.php").size());
    }

    @Test
    public void galleryShowsSortsLikesOpensAndTakesNewPhotos() throws Exception {
        SchedaEventoActivity s = sheet(mario(), 101);
        SchedaEventoGalleryFragment gallery = tab(s, SchedaEventoGalleryFragment.class);
        GridView grid = gallery.gridView;
        waitFor("the photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // After the sort button the photos are in id order 501, 502, 503.
        gallery.getView().findViewById(R.id.buttonOrdina).performClick();
        assertEquals(Arrays.asList("501", "502", "503"), photoIds(grid));
        // getView builds a fresh row for the third photo, 503, outside the grid; tapping its like
        // raises that row's count to 1 and sends set_like with like 1.
        View coffee = grid.getAdapter().getView(2, null, grid);
        coffee.findViewById(R.id.buttLike).performClick();
        assertEquals("1", ((TextView) coffee.findViewById(R.id.numLike)).getText().toString());
        waitFor("the like", () -> !requests("/gallery.php").isEmpty() && "set_like".equals(last("/gallery.php").get("action")));
        assertEquals("503", last("/gallery.php").get("photo_id"));
        assertEquals("1", last("/gallery.php").get("like"));

        // Tapping the photo opens ActivityGallery on it; favourite sends set_favourite with 1, and
        // like now sends like 0 because the photo is already liked.
        coffee.findViewById(R.id.imageViewGallery).performClick();
        ActivityGallery pager = started(s, ActivityGallery.class);
        pager.findViewById(R.id.favourite_button).performClick();
        waitFor("the favourite", () -> "set_favourite".equals(last("/gallery.php").get("action")));
        assertEquals("503", last("/gallery.php").get("photo_id"));
        assertEquals("1", last("/gallery.php").get("favourite"));
        pager.findViewById(R.id.like_button).performClick();
        waitFor("the unlike", () -> "set_like".equals(last("/gallery.php").get("action")) && "0".equals(last("/gallery.php").get("like")));
        // Granted before saving, so no permission request comes between the tap and the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pager.findViewById(R.id.save).performClick();
        // The photo loads while collections run (Picasso holds its targets weakly) and its batch waits on the clock.
        waitFor("the saved photo", () -> {
            System.gc();
            settle();
            return shows(pager, R.string.photo_saved);
        });

        // An 80 by 60 JPEG in the cache dir stands for the photo the user picks from the gallery.
        File picked = new File(s.getCacheDir(), "picked.jpg");
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        gallery.getView().findViewById(R.id.buttonAddPhoto).performClick();
        choose(R.string.seleziona_galleria);
        // asked for the storage permission first; once it is granted, the chooser opens
        ShadowActivity.PermissionsRequest ask = shadowOf(s).getLastRequestedPermission();
        // Request code 3 is shared by the storage permission request and the chooser started after
        // it.
        assertEquals(3, ask.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // reads as granted.
        s.onRequestPermissionsResult(3, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals(3, pick.requestCode);
        // The chooser's result carries the picked file's Uri as its data.
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the upload", () -> s.getString(R.string.photo_gallery_success).equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the second wait needs a new success toast, not the first upload's.
        ShadowToast.reset();
        gallery.getView().findViewById(R.id.buttonAddPhoto).performClick();
        // Granted before choosing, so the camera starts at once with request code 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(R.string.scatta_foto);
        ShadowActivity.IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(2, camera.requestCode);
        // The camera intent names the output Uri; the test writes a JPEG there as a camera app
        // would, then answers RESULT_OK with no data.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, s.getContentResolver().openOutputStream(shot));
        shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the second upload", () -> s.getString(R.string.photo_gallery_success).equals(ShadowToast.getTextOfLatestToast()));
        // One upload from the gallery and one from the camera, both for event 101.
        assertEquals(2, requests("/upload_photo_gallery.php").size());
        assertEquals("101", last("/upload_photo_gallery.php").get("eid"));
    }

    static List<String> photoIds(GridView grid) {
        List<String> l = new ArrayList<>();
        // The ids in the adapter's current order, which the sort check compares.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            l.add(((Photo) grid.getAdapter().getItem(i)).getPhoto_id());
        return l;
    }

    @Test
    public void pollIsAnsweredQuestionByQuestionThenShowsItsResults() throws Exception {
        SchedaEventoActivity s = sheet(mario(), 101);
        tab(s, SchedaEventoExternalInfoFragment.class).getView().findViewById(R.id.poll).performClick();
        InstantPoolingGet poll = started(s, InstantPoolingGet.class);
        // The header reads question 1 of 3.
        assertEquals(String.format(s.getString(R.string.question_number), 1, 3), text(poll, R.id.number_question));
        // Tapping the same option twice still leaves it chosen: the answer sent is 3012.
        option(poll, "Buono").performClick();
        option(poll, "Buono").performClick();
        answer(poll);
        assertEquals("3012", last("/poll.php").get("answer_id"));
        // The arrow is shown before any choice on the second question, because that question is
        // optional.
        assertTrue("an optional question may be skipped", poll.findViewById(R.id.arrow).isShown());
        // Both options stay chosen, and their ids are sent joined by a comma.
        option(poll, "AI").performClick();
        option(poll, "Cloud").performClick();
        answer(poll);
        assertEquals("3021,3022", last("/poll.php").get("answer_id"));
        // The free-text answer goes out unchanged as description, ampersand and accented letter
        // included, for question 303.
        poll.<EditText>findViewById(R.id.edit_text_response).setText("Più workshop & pause");
        answer(poll);
        assertEquals("303", last("/poll.php").get("question_id"));
        assertEquals("Più workshop & pause", last("/poll.php").get("description"));
        // After the last question the arrow's label switches to go_to_result, and tapping it opens
        // the results.
        assertEquals(s.getString(R.string.go_to_result), text(poll, R.id.arrow));
        poll.findViewById(R.id.arrow).performClick();
        InstantPoolingResponseContainer results = started(poll, InstantPoolingResponseContainer.class);
        settle();
        // Percentages have one decimal: one answer out of three is 33.3% and two out of three are
        // 66.7%.
        assertEquals(Arrays.asList("Ottimo 33.3%", "Buono 66.7%", "Da migliorare 0.0%"), bars(results, "Come valuti il keynote?"));
        ((ViewPager) results.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        assertEquals(Arrays.asList("- Ottima organizzazione 50.0%", "- Più workshop & pause 50.0%"), bars(results, "Lascia un commento sull'evento"));
    }

    @Test
    public void liveTweetsAskToSignInThenOpenATweetToLikeRetweetReplyAndFollow() throws Exception {
        SchedaEventoActivity s = sheet(mario(), 101);
        SchedaEventoLiveTweetFragmentFabric live = tab(s, SchedaEventoLiveTweetFragmentFabric.class);
        TextView placeholder = live.getView().findViewById(R.id.placeholder);
        // Before sign-in the tab shows only a placeholder asking to log in to Twitter.
        assertEquals(s.getString(R.string.live_tweet_login_twitter), placeholder.getText().toString());
        placeholder.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(s).getNextStartedActivityForResult();
        // The sign-in activity's answer is simulated with the user id, screen name, token and
        // secret extras.
        shadowOf(s).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", 1001L)
                .putExtra("screen_name", "mariorossi").putExtra("token", "1001-token").putExtra("secret", "s"));
        ListView list = live.getView().findViewById(R.id.list_tweet);
        // After sign-in the tab searches by the event's hashtag and lists three tweets.
        waitFor("the tweets", () -> list.getAdapter().getCount() == 3);
        assertEquals("#DigitalSummit", requests("/twitter/1.1/search/tweets.json").get(0).get("q"));
        // Clicking position 0 with a freshly built row opens SingleTweet for that tweet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SingleTweet tweet = started(s, SingleTweet.class);
        View follow = tweet.findViewById(R.id.follow_button);
        // The follow button becomes visible only once the tweet has loaded.
        waitFor("the tweet", () -> follow.getVisibility() == View.VISIBLE);
        LikeButton like = tweet.findViewById(R.id.favourite_button);
        // The tweet starts liked, so the first tap unlikes it: destroy.json is called and the flag
        // flips once the server answers.
        assertTrue(like.isLiked());
        like.performClick();
        waitFor("the unlike", () -> !requests("/twitter/1.1/favorites/destroy.json").isEmpty() && !favorited(tweet));
        ImageView retweet = tweet.findViewById(R.id.retweet_button);
        // Retweeting goes through a block alert; after the server's answer the icon turns to the
        // green retweet drawable, with one request on that status's retweet path.
        retweet.performClick();
        choose(R.string.ritwitta);
        waitFor("the retweet", () -> shadowOf(retweet.getDrawable()).getCreatedFromResId() == R.drawable.icon_retweet_green);
        assertEquals(1, requests("/twitter/1.1/statuses/retweet/1100000000000000003.json").size());
        // The second tap likes the tweet again, through create.json with the tweet's id.
        like.performClick();
        waitFor("the like", () -> !requests("/twitter/1.1/favorites/create.json").isEmpty());
        assertEquals("1100000000000000003", last("/twitter/1.1/favorites/create.json").get("id"));
        // The reply dialog comes prefilled with the author's handle; the appended text joins it,
        // and the reply names the tweet it answers.
        tweet.findViewById(R.id.reply_button).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.editText)).append(" ci vediamo al panel");
        reply.findViewById(R.id.ok).performClick();
        waitFor("the reply", () -> !requests("/twitter/1.1/statuses/update.json").isEmpty());
        assertEquals("@DigitalSummitIT ci vediamo al panel", last("/twitter/1.1/statuses/update.json").get("status"));
        assertEquals("1100000000000000003", last("/twitter/1.1/statuses/update.json").get("in_reply_to_status_id"));
        // Following sends the author's screen name to friendships/create.json.
        follow.performClick();
        waitFor("the follow", () -> !requests("/twitter/1.1/friendships/create.json").isEmpty());
        assertEquals("DigitalSummitIT", last("/twitter/1.1/friendships/create.json").get("screen_name"));

        // the tweet I retweeted, listed again, links to itself
        SheetTestSupport.pull(live.getView().findViewById(R.id.swipeRefreshLayout));
        // Pulling to refresh must issue a second search and list the three tweets again.
        waitFor("the tweets again", () -> requests("/twitter/1.1/search/tweets.json").size() == 2 && list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SingleTweet retweeted = started(s, SingleTweet.class);
        // Tapping the embedded TweetView starts a view intent whose data is the tweet's address on
        // Twitter's mobile site.
        find(retweeted.getWindow().getDecorView(), TweetView.class).performClick();
        assertEquals("https://mobile.twitter.com/DigitalSummitIT/status/1100000000000000003", shadowOf(retweeted).getNextStartedActivity().getDataString());
    }

    /** The tweet's favourited flag, which SingleTweet flips once the server has answered. */
    static boolean favorited(SingleTweet t) {
        // The flag lives in the private field "tweet"; reflection failures become an
        // AssertionError, so the helper declares no checked exception.
        try {
            java.lang.reflect.Field f = SingleTweet.class.getDeclaredField("tweet");
            f.setAccessible(true);
            return ((com.elnemex.twitter.Tweet) f.get(t)).favorited;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
