/*
 * Extends the SDK's API client for one session and builds Retrofit services from this package's
 * interfaces. Every service returned sends its requests under the session given to the
 * constructor. retweet, follow and show all return the same RetweetFollowService type, so any one
 * of them reaches all four of its calls.
 */
package com.elnemex.twitter;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

public class PinEventTwitterApi extends TwitterApiClient {
    public PinEventTwitterApi(TwitterSession session) {
        super(session);
    }

    public UserService getUserService() {
        return getService(UserService.class);
    }

    public GetTweetsService getTweets() {
        return getService(GetTweetsService.class);
    }
    public SingleTweetService getTweet() {
        return getService(SingleTweetService.class);
    }
    public RetweetFollowService retweet() {
        return getService(RetweetFollowService.class);
    }
    public RetweetFollowService follow() {
        return getService(RetweetFollowService.class);
    }
    public RetweetFollowService show() {
        return getService(RetweetFollowService.class);
    }

    public FavouriteService favourite() {
        return getService(FavouriteService.class);
    }
}
