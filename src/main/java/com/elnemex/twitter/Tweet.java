/*
 * Gson model of one tweet: the snake_case keys map through SerializedName, the others by field
 * name, and a missing key leaves its field at null, 0 or false.
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

/**
 * A Twitter status as the REST API returns it (search/tweets, statuses/show and the like).
 * favorited and retweeted are updated locally after a successful like or retweet.
 */
public class Tweet {
    @SerializedName("id_str")
    public String idStr;

    public String text;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("favorite_count")
    public int favoriteCount;

    public boolean favorited;

    public boolean retweeted;

    public TwitterUser user;

    @SerializedName("extended_entities")
    public ExtendedEntities extendedEntities;
}
