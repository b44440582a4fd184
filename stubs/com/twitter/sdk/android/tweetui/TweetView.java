// Stand-in for Twitter Kit's TweetView: the tweet's author and text, one under the other.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {
    /** styleResId: the SDK's look (e.g. tw__TweetLightStyle); the stand-in draws plain text views. */
    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        TextView author = new TextView(context);
        if (tweet.user != null) author.setText(tweet.user.name + " @" + tweet.user.screenName);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        TextView text = new TextView(context);
        text.setText(tweet.text);
        addView(author);
        addView(text);
    }
}
