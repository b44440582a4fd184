// Stand-in for Twitter Kit's Twitter: initialize(Context) sets up TwitterCore.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    public static void initialize(Context context) {
        TwitterCore.instance = new TwitterCore(context.getApplicationContext());
    }
}
