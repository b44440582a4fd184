// Stand-in for Twitter Kit's TwitterApiClient: retrofit services on the Twitter API base URL (system property "twitter.api").
package com.twitter.sdk.android.core;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Retrofit retrofit;

    public TwitterApiClient(final TwitterSession session) {
        final HttpUrl base = HttpUrl.parse(System.getProperty("twitter.api", "http://127.0.0.1:8089/twitter/"));
        // The services' paths start with "/1.1/": they are resolved under the base's path. The session's
        // token goes along so the server knows the user.
        OkHttpClient http = HTTP.newBuilder().addInterceptor(chain -> {
            Request.Builder r = chain.request().newBuilder();
            HttpUrl url = chain.request().url();
            if (!url.encodedPath().startsWith(base.encodedPath()))
                r.url(url.newBuilder().encodedPath(base.encodedPath() + url.encodedPath().substring(1)).build());
            // Only the token is sent, unsigned; Twitter Kit signs each request with OAuth 1.0a and
            // the app's consumer key.
            if (session != null) r.header("Authorization", "OAuth oauth_token=\"" + session.getAuthToken().token + "\"");
            return chain.proceed(r.build());
        }).build();
        retrofit = new Retrofit.Builder().baseUrl(base).client(http).addConverterFactory(GsonConverterFactory.create()).build();
    }

    protected <T> T getService(Class<T> service) {
        return retrofit.create(service);
    }
}
