/*
 * Builds the own-profile screen from the shared profile_user2 layout, drops the parts meant for
 * other users, and fills it from PinEventSession. onCreateView wires each social button to its
 * join flow. onResume recolours the buttons from the session's flags, so a join that updates the
 * session shows when the user returns. The Twitter join needs a TwitterLoginButton that lasts as
 * long as the fragment: joinTwitter registers the callback and clicks it, and onActivityResult
 * hands request 140 back to it.
 */
package com.elnemex.pinevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventSession;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * The logged-in user's own profile in MainActivity: photo, name, company and role from the
 * session, and a button per social network, coloured once that account is joined; tapping one not
 * joined yet joins it.
 */
public class IlTuoProfilo extends Fragment {

    ImageButton fb, lk, tw;
    TwitterLoginButton twitterLoginButton;

    public static IlTuoProfilo newInstance() {
        return new IlTuoProfilo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_user2, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILE);
        // The host must be a MainActivity, or this cast throws; its toolbar and title are reused.
        MainActivity main = (MainActivity) getActivity();
        main.toolbar.setVisibility(View.VISIBLE);
        main.title.setText(getString(R.string.il_tuo_profilo));

        // The contact and chat buttons are for other users' profiles.
        ViewGroup coordinator = (ViewGroup) v.findViewById(R.id.coordinator_layout);
        coordinator.removeView(v.findViewById(R.id.fab_add_contact));
        coordinator.removeView(v.findViewById(R.id.fab_chat));
        // Nothing loads here, because all the data comes from the session already in memory.
        v.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        PinEventSession s = PineventApplication.getInstance().getSession();
        String name = s.getFirstName() + " " + s.getLastName();
        ((CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar)).setTitle(name);
        ((TextView) v.findViewById(R.id.profileName)).setText(name);
        ((TextView) v.findViewById(R.id.profileCompany)).setText(s.getCompanyName());
        ((TextView) v.findViewById(R.id.profilePosition)).setText(s.getTitle());
        Utils.setRemoteImagePic((ImageView) v.findViewById(R.id.profilePic), s.getPic(), R.drawable.placeholder, getActivity());

        fb = (ImageButton) v.findViewById(R.id.fb);
        lk = (ImageButton) v.findViewById(R.id.lk);
        tw = (ImageButton) v.findViewById(R.id.tw);
        fb.setOnClickListener(b -> FacebookClient.getInstance().joinFacebook(fb, (BaseActivity) getActivity()));
        lk.setOnClickListener(b -> LinkedinClient.joinAccount(lk, getActivity()));
        tw.setOnClickListener(b -> joinTwitter());
        // Created but never added to the layout; it exists only to run the Twitter sign-in and to
        // receive its result.
        twitterLoginButton = new TwitterLoginButton(getActivity());
        return v;
    }

    /** Also runs on coming back from a join, to show its outcome. */
    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILE);
        PinEventSession s = PineventApplication.getInstance().getSession();
        // Runs on every resume, after onCreateView has set the buttons.
        showJoined(fb, s.isFacebook(), R.drawable.user_facebook_white, R.drawable.user_facebook_bluewhite);
        showJoined(lk, s.isLinkedin(), R.drawable.user_linkedin_white, R.drawable.user_linkedin_bluewhite);
        showJoined(tw, s.isTwitter(), R.drawable.user_twitter_white, R.drawable.user_twitter_bluewhite);
    }

    private void showJoined(ImageButton b, boolean joined, int joinedIcon, int icon) {
        b.setVisibility(View.VISIBLE);
        // A joined button is disabled, so a second tap cannot start another join.
        b.setEnabled(!joined);
        b.setImageResource(joined ? joinedIcon : icon);
        if (joined) {
            // The colour is only ever set here and never cleared, so it marks a joined account.
            b.setBackgroundColor(getResources().getColor(R.color.social_colour));
        }
    }

    /** Signs in to Twitter, then joins that account to the user's (socialjoin.php). */
    private void joinTwitter() {
        ((BaseActivity) getActivity()).buttonTwitterLogin(twitterLoginButton, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                // Passes the signed-in user's id, the auth token and the session on to load the
                // profile and do the join.
                TwitterClient.loadMyInfoAndJoin(session.getUserId(), session.getAuthToken().token, session, 0, getActivity());
            }

            @Override
            public void failure(TwitterException exception) {
                PLog.d("twitterButton: failure");
            }
        });
        // The click starts the sign-in; its result comes back through onActivityResult.
        twitterLoginButton.performClick();
    }

    /** 140 is the Twitter sign-in of a join. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers a result that arrives before onCreateView has made the button.
        if (requestCode == 140 && twitterLoginButton != null) {
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
    }
}
