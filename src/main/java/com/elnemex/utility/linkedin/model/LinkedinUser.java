/*
 * Gson model of a user profile: an id, first and last names each wrapped in a LocalizedMeta
 * holding one string, and a profile picture. The picture's "displayImage~" object reuses
 * LinkedinProfilePic's DisplayImage, Elements and Identifier types, and getPictureUrl walks those
 * types down to a single identifier string.
 */
package com.elnemex.utility.linkedin.model;

import com.google.gson.annotations.SerializedName;

public class LinkedinUser {
    private String id;
    private LocalizedMeta firstName;
    private LocalizedMeta lastName;
    private ProfilePicture profilePicture;

    public String getId() {
        return id;
    }

    public LocalizedMeta getFirstName() {
        return firstName;
    }

    public LocalizedMeta getLastName() {
        return lastName;
    }

    public ProfilePicture getProfilePicture() {
        return profilePicture;
    }

    /**
     * This class is static, unlike the other nested classes, so it can be built without an
     * enclosing LinkedinUser, and its setter lets code fill a name value directly.
     */
    public static class LocalizedMeta {
        private String value;

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds only the "displayImage~" part of the picture, and its getter returns
     * LinkedinProfilePic's type, not the DisplayImage declared in this file.
     */
    public class ProfilePicture {

        @SerializedName("displayImage~")
        private LinkedinProfilePic.DisplayImage displayImage;

        public LinkedinProfilePic.DisplayImage getDisplayImage() {
            return displayImage;
        }

        // First identifier of the first display image element, or "" when there is none
        public String getPictureUrl() {
            // A missing displayImage~, or missing or empty arrays, reach the fallback.
            LinkedinProfilePic.Elements[] elements = getDisplayImage() == null ? null : getDisplayImage().getElements();
            if (elements != null && elements.length > 0) {
                // Only index 0 is read at each level: for two elements whose first holds
                // identifiers "a" and "b", the result is "a" and the second element is ignored.
                LinkedinProfilePic.Identifier[] identifiers = elements[0].getIdentifiers();
                if (identifiers != null && identifiers.length > 0)
                    return identifiers[0].getIdentifier();
            }
            // The empty string, not null, also covers a present first element whose identifiers
            // array is missing or empty.
            return "";
        }
    }

    public class Elements {
        private LinkedinProfilePic.Identifier[] identifiers;

        public LinkedinProfilePic.Identifier[] getIdentifiers() {
            return identifiers;
        }
    }

    public class DisplayImage {
        private LinkedinProfilePic.Elements[] elements;

        public LinkedinProfilePic.Elements[] getElements() {
            return elements;
        }
    }

    public class Identifier {
        private String identifier;
        private String file;
        private int index;
        private String mediaType;
        private int identifierExpiresInSeconds;

        public String getIdentifier() {
            return identifier;
        }

        public String getFile() {
            return file;
        }

        public int getIndex() {
            return index;
        }

        public String getMediaType() {
            return mediaType;
        }

        public int getIdentifierExpiresInSeconds() {
            return identifierExpiresInSeconds;
        }
    }

    public class PreferredLocale {
        private String country;
        private String language;

        public String getCountry() {
            return country;
        }

        public String getLanguage() {
            return language;
        }
    }

    public class Localized {
        /**
         * The field names keep the locale's underscore form, so they match JSON keys such as en_US
         * without an annotation.
         */
        private String en_US;
        private String it_IT;

        public String getEn_US() {
            return en_US;
        }

        public String getIt_IT() {
            return it_IT;
        }
    }
}
