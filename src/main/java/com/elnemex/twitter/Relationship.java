/*
 * Holds the source side of a friendship lookup; it sits inside RelationshipContainer.
 */
package com.elnemex.twitter;

public class Relationship {
    public RelationshipSource source;
}
