// Stand-in for Twitter Kit's model TweetEntities (the app reads none of its fields).
package com.twitter.sdk.android.core.models;

public class TweetEntities {
}
