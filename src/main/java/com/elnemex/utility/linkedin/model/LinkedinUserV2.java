/*
 * Plain holder of four profile strings, each with a getter and a setter that store the value as
 * given. Nothing validates or converts them, and any field never set stays null.
 */
package com.elnemex.utility.linkedin.model;

/**
 * The /v2/me profile as LinkedinUserDeserializer builds it: id, localized names and picture URL.
 */
public class LinkedinUserV2 {
    private String id;
    private String firstName;
    private String lastName;
    private String pic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
