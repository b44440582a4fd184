// Stand-in for Twitter Kit's TweetComposer: the Builder shares the text with an ACTION_SEND intent.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            // This is a generic share intent; Twitter Kit targets the Twitter app, else a web
            // intent.
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }

        public void show() {
            Intent intent = createIntent();
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
