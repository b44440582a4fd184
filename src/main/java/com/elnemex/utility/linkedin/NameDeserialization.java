/*
 * Gson deserializer that reduces a localized name object to a LocalizedMeta holding only its
 * preferred locale key, not the name text.
 */
package com.elnemex.utility.linkedin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elnemex.utility.PLog;
import com.elnemex.utility.linkedin.model.LinkedinUser;

import java.lang.reflect.Type;

public class NameDeserialization implements JsonDeserializer<LinkedinUser.LocalizedMeta> {
    @Override
    public LinkedinUser.LocalizedMeta deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        PLog.d("inside!");
        JsonElement preferredLocaleElement = json.getAsJsonObject().get("preferredLocale");
        JsonObject preferredLocale = preferredLocaleElement.getAsJsonObject();
        PLog.d("prefered: " + preferredLocale.toString());
        String country = preferredLocale.get("country").getAsString();
        String lang = preferredLocale.get("language").getAsString();
        // Country comes first here, so country US and language en give US_en. That is the reverse
        // of the en_US key LinkedinUserDeserializer builds.
        String lang_country = country + "_" + lang;

        LinkedinUser.LocalizedMeta localizedMeta = new LinkedinUser.LocalizedMeta();
        localizedMeta.setValue(lang_country);
        return localizedMeta;
    }
}
