/*
 * Gson model for the media array inside a tweet's extended entities, read from the JSON key
 * "media".
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

public class ExtendedEntities {
    @SerializedName("media")
    public Media[] media;
}
