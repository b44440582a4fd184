/*
 * Top-level Gson model of the friendships show reply, wrapping its relationship object.
 */
package com.elnemex.twitter;

public class RelationshipContainer {
    public Relationship relationship;
}
