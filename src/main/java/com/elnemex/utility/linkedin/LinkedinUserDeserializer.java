/*
 * Builds a LinkedinUserV2 by hand from a profile reply: the id, the first and last names in each
 * field's preferred locale, and one picture identifier. GsonRequest registers it for that type.
 * The id and names are read without presence checks, while a missing profilePicture yields an
 * empty pic.
 */
package com.elnemex.utility.linkedin;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.elnemex.utility.PLog;
import com.elnemex.utility.linkedin.model.LinkedinUserV2;

import java.lang.reflect.Type;

public class LinkedinUserDeserializer implements JsonDeserializer<LinkedinUserV2> {
    @Override
    public LinkedinUserV2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        PLog.d("json: " + json.toString());

        LinkedinUserV2 linkedinUserV2 = new LinkedinUserV2();

        String id = json.getAsJsonObject().get("id").getAsString();
        linkedinUserV2.setId(id);
        PLog.d("linkedin id: " + id);

        String firstName = getLocalizedString(json, "firstName");
        linkedinUserV2.setFirstName(firstName);
        PLog.d("linkedin firstName: " + firstName);

        String lastName = getLocalizedString(json, "lastName");
        linkedinUserV2.setLastName(lastName);
        PLog.d("linkedin lastName: " + lastName);

        // An empty pic stands for a profile without a picture, or one whose element list or
        // identifier list is empty.
        String pic = getPic(json);
        linkedinUserV2.setPic(pic);
        PLog.d("linkedin pic: " + pic);

        return linkedinUserV2;
    }

    private String getPic(JsonElement json) {
        JsonElement profilePictureElem = json.getAsJsonObject().get("profilePicture");
        if (profilePictureElem == null) {
            return "";
        }

        // The picture path is profilePicture, then "displayImage~", then elements, and each of
        // these steps must be present.
        JsonArray jsonArray = json.getAsJsonObject().get("profilePicture").getAsJsonObject()
                .get("displayImage~").getAsJsonObject()
                .get("elements").getAsJsonArray();
        if (jsonArray.size() > 0) {
            // The last element is chosen, and getPicElement likewise picks the last identifier
            // within it.
            JsonElement jsonElement =  jsonArray.get(jsonArray.size() - 1);
            return getPicElement(jsonElement);
        }
        return "";
    }

    private String getPicElement(JsonElement json) {
        JsonArray jsonArray = json.getAsJsonObject().get("identifiers").getAsJsonArray();
        if (jsonArray.size() > 0) {
            JsonElement jsonElement =  jsonArray.get(jsonArray.size() - 1);
            return getPicFile(jsonElement);
        }
        return "";
    }

    private String getPicFile(JsonElement json) {
        return json.getAsJsonObject().get("identifier").getAsString();
    }

    /**
     * The locale key is language, an underscore, then country. For example, preferredLocale
     * {country: US, language: en} gives en_US, and the entry under that key in localized is
     * returned.
     */
    private String getLocalizedString(JsonElement json, String elem) {
        JsonElement nameFieldJson = json.getAsJsonObject().get(elem);

        JsonElement preferredLocaleJson = nameFieldJson.getAsJsonObject().get("preferredLocale");
        String country = preferredLocaleJson.getAsJsonObject().get("country").getAsString();
        String lang = preferredLocaleJson.getAsJsonObject().get("language").getAsString();
        String lang_country = lang + "_" + country;

        return nameFieldJson.getAsJsonObject().get("localized").getAsJsonObject().get(lang_country).getAsString();
    }
}
