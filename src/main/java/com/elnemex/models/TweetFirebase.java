/*
 * Subclass of the Twitter SDK Tweet model that adds no fields. It only exposes two constructors:
 * one forwards every tweet attribute unchanged, and the other builds an empty tweet.
 */
package com.elnemex.models;

import com.twitter.sdk.android.core.models.Card;
import com.twitter.sdk.android.core.models.Coordinates;
import com.twitter.sdk.android.core.models.Place;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.TweetEntities;
import com.twitter.sdk.android.core.models.User;

import java.util.List;

public class TweetFirebase extends Tweet {

    /**
     * The arguments go to Tweet in the same order as declared. This parameter list has to match
     * the Tweet constructor of the SDK in use, or the class will not compile.
     */
    public TweetFirebase(Coordinates coordinates, String createdAt, Object currentUserRetweet,
                         TweetEntities entities, TweetEntities extendedEntities, Integer favoriteCount, boolean favorited,
                         String filterLevel, long id, String idStr, String inReplyToScreenName, long inReplyToStatusId,
                         String inReplyToStatusIdStr, long inReplyToUserId, String inReplyToUserIdStr, String lang, Place place,
                         boolean possiblySensitive, Object scopes, long quotedStatusId, String quotedStatusIdStr, Tweet quotedStatus,
                         int retweetCount, boolean retweeted, Tweet retweetedStatus, String source, String text,
                         List<Integer> withheldInCountries, boolean withheldCopyright, User user, boolean truncated,
                         List<String> withheldScopes, String fullText, Card card) {
        super(coordinates, createdAt, currentUserRetweet, entities, extendedEntities, favoriteCount, favorited, filterLevel,
                id, idStr, inReplyToScreenName, inReplyToStatusId, inReplyToStatusIdStr, inReplyToUserId, inReplyToUserIdStr, lang,
                place, possiblySensitive, scopes, quotedStatusId, quotedStatusIdStr, quotedStatus, retweetCount, retweeted, retweetedStatus,
                source, text, withheldInCountries, withheldCopyright, user, truncated, withheldScopes, fullText, card);
    }
    /**
     * Builds an empty tweet: every object field is null, counts and ids are 0, flags are false,
     * and createdAt is the empty string rather than null.
     */
    public TweetFirebase(){
        super(null, "", null, null, null, null, false, null, 0, null, null, 0, null, 0, null, null, null, false,
                null, 0, null, null, 0, false, null, null, null, null, false, null, false, null, null, null);

    }

}
