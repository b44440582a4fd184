/*
 * Retrofit calls that post a status, optionally as a reply to another status id, and that fetch
 * one status by id. include_my_retweet is passed as an integer flag.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SingleTweetService {

    @POST("/1.1/statuses/update.json")
    Call<Tweet> reply(@Query("status") String status, @Query("in_reply_to_status_id") String inReplyToStatusId, @Query("display_coordinates") boolean display_coordinates);

    @GET("/1.1/statuses/show/{id}.json")
    Call<Tweet> search(@Path("id") String id, @Query("include_my_retweet") int include_my_retweet);
}
