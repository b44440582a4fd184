/*
 * Live-tweet tab inside the event sheet. loadTweets needs the parent's event hashtag and an active
 * Twitter session. With both, it searches up to 50 tweets for the hashtag and fills a two-line
 * list of author and text. Any missing condition, and a failed search, shows the placeholder
 * instead. Only the no-session placeholder is clickable: it runs a login through the parent's
 * shared TwitterLoginButton and reloads on success. Loading runs on creation, on swipe-to-refresh
 * and after every activity result except 140.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnemex.pinevent.R;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.Tweets;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.PLog;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Live-tweet tab: the latest tweets with the event's hashtag, read with the user's Twitter
 * session. A tap opens the tweet in SingleTweet.
 */
public class SchedaEventoLiveTweetFragmentFabric extends Fragment {

    SchedaEventoFragmentCommon parentFragment;
    SwipeRefreshLayout swipe;
    TextView placeholder;
    ArrayAdapter<Tweet> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scheda_evento_live_tweet, container, false);
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();
        swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        placeholder = (TextView) v.findViewById(R.id.placeholder);
        ListView list = (ListView) v.findViewById(R.id.list_tweet);
        // simple_list_item_2 with text1 as the field ArrayAdapter fills from toString; getView
        // then overwrites both lines, so the toString text never shows.
        adapter = new ArrayAdapter<Tweet>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // A tweet without a user gets an empty first line rather than a lone "@".
                Tweet t = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(t.user != null ? "@" + t.user.screenName : "");
                ((TextView) row.findViewById(android.R.id.text2)).setText(t.text);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(getActivity(), SingleTweet.class);
            // The tweet travels as Gson JSON, so SingleTweet works on its own copy. The result of
            // request 7 comes back to onActivityResult, which reloads the list.
            i.putExtra("tweet", new Gson().toJson(adapter.getItem(position)));
            startActivityForResult(i, 7);
        });
        swipe.setOnRefreshListener(this::loadTweets);
        loadTweets();
        return v;
    }

    void loadTweets() {
        // Both the first load and the login callback can run when the sheet has no event or the
        // tab has no activity; the load is then skipped without a placeholder.
        if (parentFragment == null || parentFragment.event == null || getActivity() == null) {
            return;
        }
        String hashtag = parentFragment.event.hashtag;
        // fromJsonObjectToEvent reads the hashtag with optString, which turns a JSON null into the
        // text "null"; the third test treats that as no hashtag.
        if (hashtag == null || hashtag.trim().isEmpty() || hashtag.equals("null")) {
            showPlaceholder(R.string.live_tweet_no_hashtag, false);
            return;
        }
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            showPlaceholder(R.string.live_tweet_login_twitter, true);
            return;
        }
        swipe.setRefreshing(true);
        // Example: " pinevent" becomes "#pinevent", and "#pinevent" stays as it is.
        String query = hashtag.trim().startsWith("#") ? hashtag.trim() : "#" + hashtag.trim();
        // Searches with the query, a null second argument and a count of 50; the callback runs
        // later, off this call.
        new PinEventTwitterApi(session).getTweets().search(query, null, 50).enqueue(new Callback<Tweets>() {
            @Override
            public void success(Result<Tweets> result) {
                swipe.setRefreshing(false);
                adapter.clear();
                // A missing body or status list counts as no tweets and shows the empty
                // placeholder.
                if (result.data != null && result.data.statuses != null) {
                    adapter.addAll(result.data.statuses);
                }
                if (adapter.isEmpty()) {
                    showPlaceholder(R.string.live_tweet_nessuno, false);
                } else {
                    placeholder.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                swipe.setRefreshing(false);
                PLog.d("live tweet - failure " + exception.getMessage());
                showPlaceholder(R.string.error_tweet, false);
            }
        });
    }

    private void showPlaceholder(int text, boolean login) {
        adapter.clear();
        placeholder.setText(text);
        placeholder.setVisibility(View.VISIBLE);
        // Only the login placeholder reacts to taps; the other states clear any listener a
        // previous state left.
        placeholder.setOnClickListener(login ? v -> login() : null);
    }

    /** Logs in with the sheet's Twitter button, then loads the tweets. */
    private void login() {
        // SchedaEventoFragment creates this button in onCreateView; this covers the case where it
        // is still null.
        if (parentFragment.twitterLoginButton == null) {
            parentFragment.twitterLoginButton = new TwitterLoginButton(getActivity());
        }
        ((BaseActivity) getActivity()).buttonTwitterLogin(parentFragment.twitterLoginButton, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                loadTweets();
            }

            @Override
            public void failure(TwitterException exception) {
                PLog.d("twitterButton: failure");
            }
        });
        // The click starts the Twitter login. Its result comes back with code 140 and is handed to
        // this same button in onActivityResult, which then calls the callback registered just
        // above.
        parentFragment.twitterLoginButton.performClick();
    }

    /**
     * 140 ends a Twitter login started with the sheet's button, by this tab or another one; 7,
     * 103 and 104 come back from a tweet, whose likes and retweets may have changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The button completes the login and calls the callback set in login(), which reloads the
        // tweets; other codes reload directly.
        if (requestCode == 140) {
            if (parentFragment != null && parentFragment.twitterLoginButton != null) {
                parentFragment.twitterLoginButton.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            loadTweets();
        }
    }
}
