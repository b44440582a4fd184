// Stand-in for Twitter Kit's TwitterLoginButton: a click asks the host for sign-in (request 140); the result completes the Callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    /** The sign-in request the click starts for result; the sign-in service answers with these extras. */
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.SIGN_IN",
            EXTRA_USER_ID = "user_id", EXTRA_SCREEN_NAME = "screen_name", EXTRA_TOKEN = "token", EXTRA_SECRET = "secret";

    private Callback<TwitterSession> callback;
    private OnClickListener onClickListener;
    /** Set while a sign-in this button started waits for its result. */
    private boolean signingIn;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> {
            signIn();
            if (onClickListener != null) onClickListener.onClick(v);
        });
    }

    /** The listener runs after the click has started the sign-in. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void signIn() {
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        try {
            // A generic sign-in intent is sent, which some other activity must answer; Twitter Kit
            // runs its own OAuth flow in the Twitter app or a web view.
            if (!(c instanceof Activity)) throw new ActivityNotFoundException("no activity");
            ((Activity) c).startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
            signingIn = true;
        } catch (ActivityNotFoundException e) {
            // A missing callback is silently ignored here; Twitter Kit logs or throws when no
            // callback was set.
            if (callback != null) callback.failure(new TwitterException("Twitter sign-in is not available", e));
        }
    }

    /** Completes the Callback from the result of the sign-in this button started; other results are not the button's. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null || !signingIn) return;
        signingIn = false;
        Bundle b = data == null ? null : data.getExtras();
        TwitterSession session = null;
        if (resultCode == Activity.RESULT_OK && b != null && b.getString(EXTRA_TOKEN) != null) {
            try {
                session = new TwitterSession(new TwitterAuthToken(b.getString(EXTRA_TOKEN), b.getString(EXTRA_SECRET)),
                        Long.parseLong(String.valueOf(b.get(EXTRA_USER_ID))), b.getString(EXTRA_SCREEN_NAME));
            } catch (NumberFormatException e) {
                // no valid user id: a failed sign-in
            }
        }
        if (session == null) {
            callback.failure(new TwitterException("Twitter sign-in failed or was cancelled"));
            return;
        }
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }
}
