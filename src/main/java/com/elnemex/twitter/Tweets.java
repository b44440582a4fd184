/*
 * Gson model of a search reply, holding the list of matched tweets read from "statuses".
 */
package com.elnemex.twitter;

import java.util.List;

public class Tweets {
    public List<Tweet> statuses;
}
