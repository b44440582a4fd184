/*
 * Gson model of a user lookup. loadMyInfo reads name and profile_image_url, and following is false
 * when the reply omits it.
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

public class TwitterUser {
    public String name;
    public String profile_image_url;

    @SerializedName("id_str")
    public String idStr;

    @SerializedName("screen_name")
    public String screenName;

    public boolean following;
}
