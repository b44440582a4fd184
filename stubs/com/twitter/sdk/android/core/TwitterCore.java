// Stand-in for Twitter Kit's TwitterCore: holds the active session, kept in SharedPreferences so it survives.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

public class TwitterCore {
    static TwitterCore instance;
    private final SessionManager sessionManager;

    TwitterCore(Context context) {
        sessionManager = new SessionManager(context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE));
    }

    public static TwitterCore getInstance() {
        if (instance == null) throw new IllegalStateException("Call Twitter.initialize(context) first");
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public static class SessionManager {
        private final SharedPreferences prefs;

        SessionManager(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** The signed-in session, or null. */
        public TwitterSession getActiveSession() {
            String token = prefs.getString("token", null);
            return token == null ? null : new TwitterSession(new TwitterAuthToken(token, prefs.getString("secret", null)),
                    prefs.getLong("user_id", 0), prefs.getString("screen_name", null));
        }

        public void setActiveSession(TwitterSession session) {
            // One session is kept; Twitter Kit's SessionManager also keeps sessions by user id.
            prefs.edit().putString("token", session.getAuthToken().token).putString("secret", session.getAuthToken().secret)
                    .putLong("user_id", session.getUserId()).putString("screen_name", session.getUserName()).apply();
        }
    }
}
