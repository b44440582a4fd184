/*
 * Gson model of an email response: an array of elements, each pairing a handle string with details
 * that hold the email address and come from the "handle~" key.
 */
package com.elnemex.utility.linkedin.model;

import com.google.gson.annotations.SerializedName;

public class LinkedinEmail {
    private LinkedinEmailElements[] elements;

    public LinkedinEmailElements[] getElements() {
        return elements;
    }

    public class LinkedinEmailElements {
        private String handle;

        /**
         * The JSON key ends in a tilde, which a Java field name cannot, so the annotation maps it.
         */
        @SerializedName("handle~")
        private LinkedinEmailDetails handleDetails;

        public String getHandle() {
            return handle;
        }

        public LinkedinEmailDetails getHandleDetails() {
            return handleDetails;
        }
    }

    public class LinkedinEmailDetails {
        private String emailAddress;

        public String getEmailAddress() {
            return emailAddress;
        }
    }
}
