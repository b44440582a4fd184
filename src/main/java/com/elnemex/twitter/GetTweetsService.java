/*
 * Retrofit call to the tweet search endpoint, taking the query text, a max_id paging bound and a
 * result count.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetTweetsService {

    @GET("/1.1/search/tweets.json")
    Call<Tweets> search(@Query("q") String query, @Query("max_id") String max, @Query("count") int count);

}
