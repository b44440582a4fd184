/*
 * Source user's side of a relationship. following is a Boolean, so it is null when the reply omits
 * it.
 */
package com.elnemex.twitter;

public class RelationshipSource {
    public Boolean following;
    String id;
}
