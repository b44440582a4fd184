/*
 * Retrofit calls that retweet, delete a status, follow a user, and read the friendship between the
 * session user and a target. The follow and destroy calls reuse Tweet as their response type. The
 * friendship lookup returns RelationshipContainer.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RetweetFollowService {

    @POST("/1.1/statuses/retweet/{id}.json")
    Call<Tweet> retweet(@Path("id") long id);

    @POST("/1.1/statuses/destroy/{id}.json")
    Call<Tweet> destroy(@Path("id") String id);

    @POST("/1.1/friendships/create.json")
    Call<Tweet> follow(@Query("follow") Boolean follow, @Query("screen_name") String screen_name, @Query("user_id") String user_id);

    @GET("/1.1/friendships/show.json")
    Call<RelationshipContainer> show(@Query("target_id") String targetId, @Query("target_screen_name") String targetScreenName);
}
