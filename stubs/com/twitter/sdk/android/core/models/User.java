// Stand-in for Twitter Kit's model User: the fields the app and TweetView read.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    public String name;
    @SerializedName("screen_name")
    public String screenName;
}
