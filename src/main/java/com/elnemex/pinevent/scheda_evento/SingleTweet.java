/*
 * Shows one tweet that arrives as JSON in the launching intent, drawn with the Twitter kit's
 * TweetView, and lets the user like it, retweet it, reply to it or follow its author through the
 * Twitter API. onCreate builds the view and calls setTweet. When a Twitter kit session exists,
 * setTweet fetches the app's own Tweet model, sets the button looks from its favorited, retweeted
 * and following flags, stores it in the tweet field and installs the button listeners. Each
 * listener acts directly only when the app session is a Twitter one and tweet is loaded. Otherwise
 * it shows a confirm dialog that either sends a logged-out user to MainActivity or starts a login
 * through the hidden login button, whose result arrives through onActivityResult.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.PopupOneButton;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.Favourite;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetui.TweetView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SingleTweet extends BaseActivity {

    /**
     * Id string of the tweet from the intent, kept so that setTweet can load the tweet again after
     * a login if tweet is still null.
     */
    String tweetId;
    /**
     * App-side model returned by the fetch in setTweet, null until that fetch succeeds. Every
     * button handler tests it, and the action methods dereference it without a check. Its
     * favorited and retweeted flags change locally after successful calls and decide what the next
     * like or retweet tap does.
     */
    Tweet tweet = null;
    /**
     * Heart toggle whose like and unlike taps both go to like(); its drawables are set in
     * onCreate.
     */
    LikeButton favouriteButton;
    /**
     * Plain buttons. followButton starts hidden and is shown only when setTweet finds that the
     * author is not followed.
     */
    ImageButton replyButton, retweetButton, followButton;

    /**
     * Login button from the layout that is clicked in code to start a Twitter login. It receives
     * request code 140 results through onActivityResult so that it can call whichever callback was
     * last set on it.
     */
    TwitterLoginButton twitterButtonForPubblicaTweet;



   /**
    * Shared login callback passed to buttonTwitterLogin by the action methods when no kit session
    * exists. On success it only loads the user's info; it does not repeat the action that asked
    * for the login.
    */
   com.twitter.sdk.android.core.Callback<TwitterSession> callback = new Callback<TwitterSession>() {
       @Override
       public void success(Result<TwitterSession> result) {
           // Takes the session from the kit's session manager instead of from result.data.
           TwitterSession session =
                   TwitterCore.getInstance().getSessionManager().getActiveSession();
           TwitterAuthToken authToken = session.getAuthToken();
           PLog.d("userid" + session.getUserId());
           PLog.d(session.getUserName());
           // Hands the user id, token string and session to the shared TwitterClient along with
           // this activity.
           TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token,session, SingleTweet.this);
       }

       @Override
       public void failure(TwitterException exception) {
           // A failed login is only logged, and nothing changes on screen.
           PLog.d("twitterButton: failure");
       }
    };



    /**
     * Builds the screen in a fixed order: bind views, parse the JSON extra into the kit's Tweet
     * model, render it, then call setTweet to fetch the app model and install the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_tweet);

        LinearLayout tweet_layout = (LinearLayout) findViewById(R.id.my_tweet_layout);
        twitterButtonForPubblicaTweet = (TwitterLoginButton) findViewById(R.id.twitter_login_button);
        retweetButton = (ImageButton) findViewById(R.id.retweet_button);
        favouriteButton = (LikeButton) findViewById(R.id.favourite_button);
        // The red heart is shown when liked and the grey one when not.
        favouriteButton.setLikeDrawableRes(R.drawable.ic_favorite_red);
        favouriteButton.setUnlikeDrawableRes(R.drawable.ic_favorite_grey);
        replyButton = (ImageButton) findViewById(R.id.reply_button);
        followButton = (ImageButton) findViewById(R.id.follow_button);
        // Hidden before the fetch, so no follow button shows for an author whose follow state is
        // unknown.
        followButton.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            // Enables the up arrow; onOptionsItemSelected treats any item as back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The activity must be started with extras holding a "tweet" string. Intent.getExtras
        // returns null when there are no extras, and the next line would then fail.
        Bundle inte = this.getIntent().getExtras();
        String jsonData = inte.getString("tweet");
        PLog.d("tweet: " + jsonData);
        // Two Tweet types are in play: this kit model only draws the tweet and builds its link,
        // while the imported com.elnemex.twitter.Tweet from the API fetch drives every action.
        final com.twitter.sdk.android.core.models.Tweet tw = new Gson().fromJson(jsonData, com.twitter.sdk.android.core.models.Tweet.class);
        // Kept in the field so that the login callbacks can call setTweet again later.
        tweetId = tw.idStr;
        // Draws the tweet with the kit's light style; the view is only added to the layout further
        // down.
        TweetView tweetView = new TweetView(this, tw,R.style.tw__TweetLightStyle);
        // A tap anywhere on the rendered tweet opens it on the mobile Twitter site.
        tweetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caso retweet prendo il tweet originale
                String urlTweet;
                // For a retweet the link points to the original status and author, taken from
                // retweetedStatus. Otherwise it uses this tweet's own author and id ("retweeted"
                // only says that the user has retweeted it).
                if (tw.retweetedStatus != null) {
                    urlTweet = "https://mobile.twitter.com/" + tw.retweetedStatus.user.screenName+"/status/"+tw.retweetedStatus.idStr;
                }
                else {
                    urlTweet = "https://mobile.twitter.com/" + tw.user.screenName+"/status/"+tw.idStr;
                }
                // ACTION_VIEW with an https Uri is handed to whatever app handles web links,
                // usually a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTweet));
                startActivity(browserIntent);
            }
        });
        // Adds the tweet view to the layout.
        tweet_layout.addView(tweetView);

        // Neutral defaults that the fetch in setTweet overwrites. Without a kit session they stay
        // as set here.
        favouriteButton.setLiked(false);
        retweetButton.setImageResource(R.drawable.icon_retweet);
        followButton.setVisibility(View.GONE);

        // Cotruzione look del tweet
        setTweet(tw.idStr);
    };

    /**
     * Turns a Twitter created_at string (weekday, month name, day, time, zone, year) into a phrase
     * relative to now. A time three hours in the past gives a phrase such as "3 hours ago".
     */
    private String getDataString(String created_at){
        // Locale.ENGLISH makes the day and month names parse whatever language the device uses.
        SimpleDateFormat sf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            // A ParseException is only printed, and date keeps its null value.
            date = sf1.parse(created_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // DateUtils measures the span from the current time, so the same input gives different
        // text as time passes.
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    /**
     * Loads the tweet with the given id through the app's API client and then installs the button
     * listeners. It runs from onCreate and again from the login callbacks when tweet was still
     * null.
     */
    private void setTweet(String id){
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        PLog.d("session: " + session);
        // With no kit session, tweet stays null, so every listener installed here takes its
        // login-dialog branch.
        if (session == null){ //sessione twitter assente: imposto solo i listener dei pulsanti
            this.setButtonListeners();
        } else {
            // A new client is built around the active session for each call. search(id, 1) returns
            // a single Tweet to the callback.
            PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
            customTwitterApiClient.getTweet().search(id, 1).enqueue(new Callback<Tweet>() {
                @Override
                public void success(Result<Tweet> result) {
                    Tweet tweetR = result.data;
                    // Nothing runs, not even the listener setup, when the application instance is
                    // null.
                    if (PineventApplication.getInstance() != null) {
                        PLog.d("Tweet letto: " + tweetR.user.idStr + " - " + tweetR.user.screenName + " - " + tweetR.text + " - id: " + tweetR.idStr+" - favorited: "+tweetR.favorited+" - favoriteCount: "+tweetR.favoriteCount+" - "+tweetR.createdAt);
                        try {
                            PLog.d("getSingleTweet success");
                            if (tweetR != null && tweetR.user != null) {
                                // The heart is filled only when the tweet is favorited and the app
                                // session is a Twitter one. Both flags come from the server on
                                // each load.
                                if (tweetR.favorited && PineventApplication.getInstance().getSession().isTwitter()) {
                                    favouriteButton.setLiked(true);
                                } else {
                                    favouriteButton.setLiked(false);
                                }
                                // A green icon marks a tweet the user has already retweeted; the
                                // retweet listener then ignores taps.
                                if (tweetR.retweeted && PineventApplication.getInstance().getSession().isTwitter()) {
                                    retweetButton.setImageResource(R.drawable.icon_retweet_green);
                                }
                                else {
                                    retweetButton.setImageResource(R.drawable.icon_retweet);
                                }

                                // The follow button is shown unless the author is already followed
                                // and the session is a Twitter one.
                                if (tweetR.user.following && PineventApplication.getInstance().getSession().isTwitter()) {
                                    followButton.setVisibility(View.GONE);
                                }
                                else {
                                    followButton.setVisibility(View.VISIBLE);
                                }
                            }

                            // The tweet is stored before the listeners go on, so the first tap
                            // after a good fetch finds tweet non-null and skips the login dialog.
                            tweet = tweetR;
                            setButtonListeners();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // On failure setButtonListeners is not called, so no button listeners are installed
                // by this path.
                @Override
                public void failure(TwitterException exception) {
                    PLog.d("getSingleTweet failure " + exception.getMessage());
                    // The user sees a short error toast, and the buttons stay in their onCreate
                    // defaults.
                    Toast.makeText(SingleTweet.this, R.string.error_tweet, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Handles both like and unlike taps; favouriteAction picks the direction from tweet.favorited,
     * not from the button. It acts directly only with a Twitter app session and a loaded tweet,
     * otherwise it offers a login.
     */
    private void like() {
        if (PineventApplication.getInstance().getSession().isTwitter() && tweet != null) {// verifica se la sessione esiste
            favouriteAction(tweet);
            // The LIKE_TWEET analytics event is sent only when the app session has a mail address.
            // It is sent as soon as the request is queued, before the server answers.
            if (PineventApplication.getInstance() != null &&
                    PineventApplication.getInstance().getSession() != null &&
                    PineventApplication.getInstance().getSession().getMail() != null ) {
                CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "LIKE_TWEET", this.getBaseContext());
            }
        }
        else {
            // Confirm dialog: item 0 is yes and item 1 is no. Only item 0 is handled, so no simply
            // closes it.
            final BlockAlert blockalert = new BlockAlert(this);
            blockalert.setHeaderTitle(getString(R.string.attenzione));
            blockalert.setHeaderMessage(getString(R.string.operation_no_login));
            blockalert.add( 0, getString(R.string.si), 0);
            blockalert.add(1, getString(R.string.no), 1);
            blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                @Override
                public void onItemSelected(BlockItem item) {
                    if (item.getItemId() == 0) {
                        // A user not logged into the app is sent to MainActivity instead of into a
                        // Twitter login.
                        if (!PineventApplication.getInstance().getSession().isLogged()) {
                            Intent intent = new Intent(SingleTweet.this, MainActivity.class);
                            startActivity(intent);
                            return;
                        }
                        // Sets join on the shared TwitterClient before starting the login.
                        TwitterClient.getInstance().join = true;
                        com.twitter.sdk.android.core.Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                            @Override
                            public void success(Result<TwitterSession> result) {
                                PLog.d("onsuccess ");
                                TwitterSession session =
                                        TwitterCore.getInstance().getSessionManager().getActiveSession();
                                TwitterAuthToken authToken = session.getAuthToken();
                                PLog.d("userid" + session.getUserId());
                                PLog.d(session.getUserName());
                                // Passes the new session to TwitterClient together with 0 and this
                                // activity.
                                TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, SingleTweet.this);
                                // After a login the like is sent only if the tweet is already
                                // loaded. Otherwise setTweet fetches it and installs the
                                // listeners, and no like is sent on this path.
                                if (tweet != null) {
                                    favouriteAction(tweet);
                                } else {
                                    setTweet(tweetId);
                                }
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                PLog.d("failure");
                            }
                        };
                        // The callback is set on the hidden login button, and the programmatic
                        // click starts the login flow. Its result comes back through
                        // onActivityResult with code 140.
                        CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                        twitterButtonForPubblicaTweet.performClick();
                    }
                }
            });
            blockalert.show();
        }
    }

    /**
     * Installs listeners on all four buttons, following one pattern: with a Twitter app session
     * and a loaded tweet the action runs at once, otherwise a yes/no dialog leads to MainActivity
     * or to a login whose callback runs that action or reloads the tweet. setOnClickListener
     * replaces any earlier listener, so repeated calls from setTweet do not stack the plain
     * buttons.
     */
    public void setButtonListeners(){
        // LikeButton has already flipped its own look before either method runs, and both go to
        // like().
        favouriteButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                like();
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                like();
            }
        });
        retweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet != null) {// verifica se la sessione esiste
                    // Only a tweet not yet retweeted is retweeted, so a tap on an already
                    // retweeted tweet does nothing.
                    if (!tweet.retweeted) { // verifica se retweeted
                        retweet();
                        PLog.d("Ritwitto");
                    }
                } else {
                    // Same confirm dialog and login flow as in like(), ending in retweet().
                    final BlockAlert blockalert = new BlockAlert(SingleTweet.this);
                    blockalert.setHeaderTitle(getString(R.string.attenzione));
                    blockalert.setHeaderMessage(getString(R.string.operation_no_login));
                    blockalert.add( 0, getString(R.string.si), 0);
                    blockalert.add(1, getString(R.string.no), 1);
                    blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            if (item.getItemId() == 0) {
                                if (!PineventApplication.getInstance().getSession().isLogged()) {
                                    Intent intent = new Intent(SingleTweet.this, MainActivity.class);
                                    startActivity(intent);
                                    return;
                                }
                                // As in like(), join is set before the login, and this callback
                                // finishes with retweet or a reload.
                                TwitterClient.getInstance().join = true;
                                com.twitter.sdk.android.core.Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                    @Override
                                    public void success(Result<TwitterSession> result) {
                                        PLog.d("onsuccess ");
                                        TwitterSession session =
                                                TwitterCore.getInstance().getSessionManager().getActiveSession();
                                        TwitterAuthToken authToken = session.getAuthToken();
                                        PLog.d("userid" + session.getUserId());
                                        PLog.d(session.getUserName());
                                        TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, SingleTweet.this);
                                        if (tweet != null) {
                                            // retweet() opens its own confirm dialog, so after a
                                            // login the user still confirms before anything is
                                            // sent.
                                            retweet();
                                        } else {
                                            setTweet(tweetId);
                                        }
                                    }

                                    @Override
                                    public void failure(TwitterException exception) {
                                        PLog.d("failure");
                                    }
                                };
                                CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                twitterButtonForPubblicaTweet.performClick();
                            }
                        }
                    });
                    blockalert.show();
                }
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reply() checks the kit session itself and then opens the text popup.
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet != null) {// verifica se la sessione esiste
                    reply();
                    PLog.d("Reply");
                }
                else {
                    // Same confirm dialog and login flow as in like(), ending in reply().
                    final BlockAlert blockalert = new BlockAlert(SingleTweet.this);
                    blockalert.setHeaderTitle(getString(R.string.attenzione));
                    blockalert.setHeaderMessage(getString(R.string.operation_no_login));
                    blockalert.add( 0, getString(R.string.si), 0);
                    blockalert.add(1, getString(R.string.no), 1);
                    blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            if (item.getItemId() == 0) {
                                if (!PineventApplication.getInstance().getSession().isLogged()) {
                                    Intent intent = new Intent(SingleTweet.this, MainActivity.class);
                                    startActivity(intent);
                                    return;
                                }
                                // As in like(), join is set before the login, and this callback
                                // finishes with reply or a reload.
                                TwitterClient.getInstance().join = true;
                                com.twitter.sdk.android.core.Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                    @Override
                                    public void success(Result<TwitterSession> result) {
                                        PLog.d("onsuccess ");
                                        TwitterSession session =
                                                TwitterCore.getInstance().getSessionManager().getActiveSession();
                                        TwitterAuthToken authToken = session.getAuthToken();
                                        PLog.d("userid" + session.getUserId());
                                        PLog.d(session.getUserName());
                                        TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, SingleTweet.this);
                                        if (tweet != null) {
                                            reply();
                                        } else {
                                            setTweet(tweetId);
                                        }
                                    }

                                    @Override
                                    public void failure(TwitterException exception) {
                                        PLog.d("failure");
                                    }
                                };
                                CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                twitterButtonForPubblicaTweet.performClick();
                            }
                        }
                    });
                    blockalert.show();
                }
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the other buttons; checkSessionBeforeFollow then checks for a kit
                // session as well.
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet != null) {
                    checkSessionBeforeFollow();
                    PLog.d("Ritwitto");
                }
                else {
                    // Same confirm dialog and login flow as in like(), ending in a follow.
                    final BlockAlert blockalert = new BlockAlert(SingleTweet.this);
                    blockalert.setHeaderTitle(getString(R.string.attenzione));
                    blockalert.setHeaderMessage(getString(R.string.operation_no_login));
                    blockalert.add( 0, getString(R.string.si), 0);
                    blockalert.add(1, getString(R.string.no), 1);
                    blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            if (item.getItemId() == 0) {
                                if (!PineventApplication.getInstance().getSession().isLogged()) {
                                    Intent intent = new Intent(SingleTweet.this, MainActivity.class);
                                    startActivity(intent);
                                    return;
                                }
                                // As in like(), join is set before the login, and this callback
                                // finishes with a follow or a reload.
                                TwitterClient.getInstance().join = true;
                                com.twitter.sdk.android.core.Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                    @Override
                                    public void success(Result<TwitterSession> result) {
                                        PLog.d("onsuccess ");
                                        TwitterSession session =
                                                TwitterCore.getInstance().getSessionManager().getActiveSession();
                                        TwitterAuthToken authToken = session.getAuthToken();
                                        PLog.d("userid" + session.getUserId());
                                        PLog.d(session.getUserName());
                                        TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, SingleTweet.this);
                                        if (tweet != null) {
                                            checkSessionBeforeFollow();
                                        } else {
                                            setTweet(tweetId);
                                        }
                                    }

                                    @Override
                                    public void failure(TwitterException exception) {
                                        PLog.d("failure");
                                    }
                                };
                                CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                twitterButtonForPubblicaTweet.performClick();
                            }
                        }
                    });
                    blockalert.show();
                }
            }
        });
    }

    /**
     * Follows the tweet's author when a kit session exists, otherwise starts a login with the
     * shared callback, which does not follow. It reads tweet.user, so it needs a loaded tweet; the
     * follow listener checks that first.
     */
    public void checkSessionBeforeFollow(){
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) { // le sessione  di twitter non sono quelle di pinevent: devo riloggare l'utente
            // Without the login button nothing happens, not even a message.
            if (twitterButtonForPubblicaTweet != null) {
                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente ");
                buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                twitterButtonForPubblicaTweet.performClick();
            }
        }
        else {
            // This local callback hides the shared login callback field inside the else branch, so
            // buttonTwitterLogin above still gets the login callback.
            com.twitter.sdk.android.core.Callback<Tweet> callback = new Callback<Tweet>() {
                @Override
                public void success(Result<Tweet> result) {
                    PLog.d("follow - success");
                    followButton.setVisibility(View.GONE);
                    // Reads the author's screen name when the answer arrives, from the tweet held
                    // at that moment.
                    Toast.makeText(SingleTweet.this,"Ora segui " + tweet.user.screenName, Toast.LENGTH_LONG).show();
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d("follow - failure " + exception.getMessage());
                }
            };
            // TwitterClient does the follow request with the login button, this activity, the
            // session and the author's name and id, and reports back to the callback.
            TwitterClient.follow(twitterButtonForPubblicaTweet, this, session, tweet.user.screenName, tweet.user.idStr, callback);
        }
    }

    /**
     * Opens a text popup for a reply to the loaded tweet and posts the entered text as a reply.
     * The Reply-Open analytics event is sent first, even when a login is needed instead.
     */
    public void reply() {
        CommonFunctions.analyticsSendEvent("Bacheca", "Reply-Open", "", this);
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) { //sessione twitter di pinevent: devo riloggare l'utente
            PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
            twitterButtonForPubblicaTweet.performClick();
        } else { // le sessioni twitter  quelle del plugin: procedo
            // The popup gets the user's own name, the author's screen name and 0. It calls
            // onTextEntered with the text the user submits.
            PopupOneButton popupOneButton = new PopupOneButton(this, session.getUserName(), tweet.user.screenName, 0) {
                @Override
                public void onTextEntered(final String replyMessage) {
                    PLog.d("reply " + replyMessage + tweet.idStr);
                    // The session is read again when the text is submitted, not reused from when
                    // the popup opened, and a missing one starts a login instead of the post.
                    TwitterSession session =
                            TwitterCore.getInstance().getSessionManager().getActiveSession();
                    if (session == null) { // le sessione  di twitter non sono quelle di pinevent: devo riloggare l'utente
                        PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
                        buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                        twitterButtonForPubblicaTweet.performClick();
                    }
                    else { // le sessioni twitter  quelle del plugin: procedo
                        // A blocking progress dialog stays up until either callback dismisses it,
                        // so both branches must dismiss it.
                        final ProgressDialog load = ProgressDialog.show(SingleTweet.this, null, getString(R.string.loading));
                        final Long tweetIdLong = Long.parseLong(tweet.idStr);

                        PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
                        // Posts the text with tweet.idStr and false; the answer comes back to the
                        // callback below.
                        customTwitterApiClient.getTweet().reply(replyMessage, tweet.idStr, false).enqueue(new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                if (load != null) load.dismiss();
                                PLog.d("reply - success");
                                // Analytics are sent only after the server accepts the reply. The
                                // Firebase event also needs a mail address on the app session.
                                CommonFunctions.analyticsSendEvent("Bacheca", "Reply-Send", "", SingleTweet.this);
                                if (PineventApplication.getInstance() != null &&
                                        PineventApplication.getInstance().getSession() != null &&
                                        PineventApplication.getInstance().getSession().getMail() != null ) {
                                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "REPLY_TWEET", SingleTweet.this.getBaseContext());
                                }
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                if (load != null) load.dismiss();
                                // A failed reply is only logged after the dialog closes, so the
                                // user gets no message.
                                PLog.d("reply - failure " + exception.getMessage());
                            }
                        });
                    }
                }
            };
            popupOneButton.show();
        }
    }

    /**
     * Picks the direction from the favorited flag. For example, false sends a favourite, whose
     * success sets the flag to true, so the next tap sends an unfavourite. Callers pass the tweet
     * field, so the parameter and the field that favourite and unfavourite read are the same
     * object.
     */
    public void favouriteAction(Tweet tweet){
        if (!tweet.favorited) {// il tweet non è ancora fav.
            favourite(favouriteButton, twitterButtonForPubblicaTweet, this);
            PLog.d("setto il post a favourite");
        } else {
            unfavourite(favouriteButton, twitterButtonForPubblicaTweet, this);
            PLog.d("setto il post a unfavourite");
        }
    }

    /**
     * Favourites the tweet in the field through the app API when a kit session exists, otherwise
     * starts a login with the shared callback.
     */
    public void favourite(final LikeButton button, final TwitterLoginButton twitterLoginButton, final Activity context){
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null){ //sessione twitter di pinevent: devo riloggare l'utente
            PLog.d(context, "non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterLoginButton, callback);
            twitterLoginButton.performClick();
        }
        else { // le sessioni twitter  quelle del plugin: procedo
            // Long.parseLong throws NumberFormatException for an id string that is not a plain
            // decimal number.
            final Long tweetIdLong = Long.parseLong(tweet.idStr);

            PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
            customTwitterApiClient.favourite().favourite(tweetIdLong).enqueue(new Callback<Favourite>() {
                @Override
                public void success(Result<Favourite> result) {
                    PLog.d("favourite - success");
                    CommonFunctions.analyticsSendEvent("Bacheca", "Favorited", "", context);
                    // The flag changes only after the server confirms. On failure it keeps its old
                    // value while the button keeps the look the tap gave it.
                    tweet.favorited = true;
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d("favourite - failure " + exception.getMessage());
                }
            });
        }
    }

    /**
     * Same flow as favourite, sending the unfavourite request and clearing the flag on success.
     */
    public void unfavourite(final LikeButton button, final TwitterLoginButton twitterLoginButton, final Activity context){
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null){ //sessione twitter di pinevent: devo riloggare l'utente
            PLog.d(context, "non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterLoginButton, callback);
            twitterLoginButton.performClick();
        }
        else { // le sessioni twitter  quelle del plugin: procedo
            // The id is parsed as in favourite.
            final Long tweetIdLong = Long.parseLong(tweet.idStr);

            PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
            customTwitterApiClient.favourite().unfavourite(tweetIdLong).enqueue(new Callback<Favourite>() {
                @Override
                public void success(Result<Favourite> result) {
                    PLog.d(context, "unfavourite - success");
                    CommonFunctions.analyticsSendEvent("Bacheca", "Unfavorited", "", context);
                    // Cleared only on success, so favouriteAction sends a favourite on the next
                    // tap.
                    tweet.favorited = false;
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d(context, "unfavourite - failure " + exception.getMessage());
                }
            });
        }
    }

    /**
     * Asks for confirmation, then retweets the tweet in the field. Item 0 confirms and item 1
     * cancels; the third add argument is 1 for confirm and 0 for cancel.
     */
    public void retweet(){
        final BlockAlert blockalert = new BlockAlert(this);
        blockalert.setHeaderTitle(getString(R.string.ritwittare));
        blockalert.add( 0, getString(R.string.ritwitta), 1);
        blockalert.add(1, getString(R.string.annulla), 0);
        blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId()==0) {
                    CommonFunctions.analyticsSendEvent("Bacheca", "Retweet", "", SingleTweet.this);
                    // The kit session is read only after the user confirms, and a missing one
                    // starts a login instead.
                    TwitterSession session =
                            TwitterCore.getInstance().getSessionManager().getActiveSession();
                    if (session == null) {
                        PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente " + twitterButtonForPubblicaTweet);
                        buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                        twitterButtonForPubblicaTweet.performClick();
                    } else {
                        // A blocking progress dialog stays up until either callback dismisses it.
                        final ProgressDialog load = ProgressDialog.show(SingleTweet.this, null, getString(R.string.loading));
                        Long tweetIdLong = Long.parseLong(tweet.idStr);
                        PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
                        customTwitterApiClient.retweet().retweet(tweetIdLong).enqueue(new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                if (load != null)
                                    load.dismiss();
                                PLog.d("retweet - success");
                                if (PineventApplication.getInstance() != null &&
                                        PineventApplication.getInstance().getSession() != null &&
                                        PineventApplication.getInstance().getSession().getMail() != null ) {
                                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "RETWEET_TWEET", SingleTweet.this.getBaseContext());
                                }

                                // Icon and flag are set only on success. With retweeted now true,
                                // the retweet listener ignores later taps.
                                retweetButton.setImageResource(R.drawable.icon_retweet_green);
                                tweet.retweeted = true;
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                if (load != null)
                                    load.dismiss();
                                // A failure is only logged, so the icon and the flag stay as they
                                // were.
                                PLog.d("retweet - failure " + exception.getMessage());
                            }
                        });
                    }
                }
            }
        });
        blockalert.show();
    }

    /**
     * Asks for confirmation, then undoes the retweet and resets the icon and the flag. It mirrors
     * retweet, but passes the id string to destroy instead of parsing it to a Long.
     */
    public void unretweet(){
        final BlockAlert blockalert = new BlockAlert(this);
        blockalert.setHeaderTitle(getString(R.string.annullo_retweet));
        blockalert.add( 0, getString(R.string.ok), 1);
        blockalert.add(1, getString(R.string.annulla), 0);
        blockalert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId()==0) {
                    CommonFunctions.analyticsSendEvent("Bacheca", "Unretweet", "", SingleTweet.this);
                    TwitterSession session =
                            TwitterCore.getInstance().getSessionManager().getActiveSession();
                    if (session == null) { //sessione twitter di pinevent: devo riloggare l'utente
                        PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
                        buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                        twitterButtonForPubblicaTweet.performClick();
                    } else { // le sessioni twitter  quelle del plugin: procedo
                        // A blocking progress dialog stays up until either callback dismisses it.
                        final ProgressDialog load = ProgressDialog.show(SingleTweet.this, null, getString(R.string.loading));
                        PinEventTwitterApi customTwitterApiClient = new PinEventTwitterApi(session);
                        customTwitterApiClient.retweet().destroy(tweet.idStr).enqueue(new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                if (load != null)
                                    load.dismiss();
                                PLog.d("destroy - success");
                                // On success the grey icon returns and the flag is cleared, so the
                                // retweet listener acts on the next tap.
                                retweetButton.setImageResource(R.drawable.icon_retweet);
                                tweet.retweeted = false;
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                if (load != null)
                                    load.dismiss();
                                PLog.d("destroy - failure " + exception.getMessage());
                            }
                        });
                    }
                }
            }
        });
        blockalert.show();
    }

    /**
     * Routes activity results by request code. Code 140 with RESULT_OK goes to the login button,
     * and code 7 shows a toast. Other codes, and code 140 with any other result, are only passed
     * to super.
     */
    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        PLog.d("onActivityResult-  code: "+code);
        if (code==140) {
            if (resultCode == RESULT_OK) {
                try {
                    PLog.d("code: "+code);
                    PLog.d("twitter login eseguito da Pubblica tweet");
                    // Forwarding lets the TwitterLoginButton finish the login and call the
                    // callback last set on it, either the shared one or a join callback from a
                    // dialog. Exceptions here are only printed.
                    twitterButtonForPubblicaTweet.onActivityResult(code, resultCode, data);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if (code==7) {
            // Code 7 is treated as a composer result: RESULT_OK gives a success toast, and any
            // other result, including a cancel, gives an error toast.
            PLog.d("Twitter composer result");
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.tweet_ok), Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, getString(R.string.errore_tweet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any menu item, including the toolbar's up arrow, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
