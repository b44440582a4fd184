// Stand-in for Twitter Kit's model Tweet (Gson, Twitter API keys): the constructor of the SDK, the fields read here.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Tweet {
    @SerializedName("id_str")
    public final String idStr;
    public final String text;
    public final boolean retweeted;
    @SerializedName("retweeted_status")
    public final Tweet retweetedStatus;
    public final User user;

    /**
     * Only five arguments are stored and the rest are dropped; the SDK's Tweet keeps every one as
     * a field.
     */
    public Tweet(Coordinates coordinates, String createdAt, Object currentUserRetweet, TweetEntities entities,
                 TweetEntities extendedEntities, Integer favoriteCount, boolean favorited, String filterLevel, long id,
                 String idStr, String inReplyToScreenName, long inReplyToStatusId, String inReplyToStatusIdStr,
                 long inReplyToUserId, String inReplyToUserIdStr, String lang, Place place, boolean possiblySensitive,
                 Object scopes, long quotedStatusId, String quotedStatusIdStr, Tweet quotedStatus, int retweetCount,
                 boolean retweeted, Tweet retweetedStatus, String source, String text, List<Integer> withheldInCountries,
                 boolean withheldCopyright, User user, boolean truncated, List<String> withheldScopes, String fullText,
                 Card card) {
        this.idStr = idStr;
        this.text = text;
        this.retweeted = retweeted;
        this.retweetedStatus = retweetedStatus;
        this.user = user;
    }
}
