/*
 * Response body of the favourite calls; only id is mapped, and Gson skips every other field of the
 * reply.
 */
package com.elnemex.twitter;

public class Favourite {
    String id;
}
