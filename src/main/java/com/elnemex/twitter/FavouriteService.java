/*
 * Retrofit declarations that like or unlike a tweet, sending its numeric id as an "id" query
 * parameter on POST requests.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FavouriteService {

    @POST("/1.1/favorites/create.json")
    Call<Favourite> favourite(@Query("id") long id);

    @POST("/1.1/favorites/destroy.json")
    Call<Favourite> unfavourite(@Query("id") long id);
}
