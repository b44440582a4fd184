/*
 * Gson model for one media item, holding its type and its HTTPS media address.
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

public class Media {
    @SerializedName("type")
    public String type;

    @SerializedName("media_url_https")
    public String media_url_https;
}
