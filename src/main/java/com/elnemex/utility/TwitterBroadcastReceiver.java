/*
 * Receives the Twitter tweet composer's upload broadcasts and shows a long toast for the success
 * or failure action. It then hands the intent's action string to an optional listener set through
 * setTweetPostListener.
 */
package com.elnemex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elnemex.pinevent.R;

public class TwitterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent in) {
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(in.getAction())) {
           // success
        	Toast.makeText(context, context.getString(R.string.tweet_ok), Toast.LENGTH_LONG).show();
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(in.getAction())) {
            // failure
        	Toast.makeText(context, context.getString(R.string.errore_tweet), Toast.LENGTH_LONG).show();
        }
        // The listener is called for every action received, including actions that match neither
        // case, and is skipped while none is set.
        if(listener != null)
        	listener.onTweetPost(in.getAction());
    }
    
    private IPostTweet listener;
    
    public void setTweetPostListener(IPostTweet listener) {
    	this.listener = listener;
    }
    
    public interface IPostTweet {
    	public void onTweetPost(String action);
    }
}
