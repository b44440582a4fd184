/*
 * Gson model of a profile picture response, nested as profilePicture, then the "displayImage~"
 * object, then an array of elements, each holding an array of identifiers. Only getters are
 * defined, so values come from deserialization, and any level is null when the JSON lacks it.
 */
package com.elnemex.utility.linkedin.model;

import com.google.gson.annotations.SerializedName;

public class LinkedinProfilePic {

    private LinkedinProfilePicMeta profilePicture;

    public LinkedinProfilePicMeta getProfilePicture() {
        return profilePicture;
    }


    public class DisplayImage {
        private Elements[] elements;

        public Elements[] getElements() {
            return elements;
        }
    }

    public class LinkedinProfilePicMeta {
        /**
         * The annotation is needed because the JSON key carries a trailing tilde that a Java field
         * name cannot.
         */
        @SerializedName("displayImage~")
        private DisplayImage displayImage;

        public DisplayImage getDisplayImage() {
            return displayImage;
        }
    }

    public class Elements {
        private Identifier[] identifiers;

        public Identifier[] getIdentifiers() {
            return identifiers;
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
}
