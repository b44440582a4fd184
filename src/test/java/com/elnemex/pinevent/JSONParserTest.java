/*
 * Checks how JSONParser's lenient getters read a mixed server object: which raw values count as
 * strings, numbers or booleans, and what each getter gives back for a missing key, a null object
 * or text that is not JSON.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;

import com.elnemex.utility.JSONParser;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void readsTheServerValuesTheCallersRelyOn() {
        JSONObject o = JSONParser.getObject("{\"a\":null,\"n\":\"12\",\"b1\":1,\"b2\":\"1\",\"b3\":true,\"b4\":0,\"arr\":[1]}");
        assertEquals("null", JSONParser.getString(o, "a"));
        assertEquals("", JSONParser.getString(o, "missing"));
        assertEquals(12, JSONParser.getInt(o, "n"));
        // Only asserts that a missing int is not 0, so a real zero can be told apart; the exact
        // fallback value is left open.
        assertNotEquals(0, JSONParser.getInt(o, "missing"));
        // Booleans accept the number 1, the string "1" and true alike, while the number 0 reads as
        // false.
        assertTrue(JSONParser.getBoolean(o, "b1"));
        assertTrue(JSONParser.getBoolean(o, "b2"));
        assertTrue(JSONParser.getBoolean(o, "b3"));
        assertFalse(JSONParser.getBoolean(o, "b4"));
        assertEquals(1, JSONParser.getArray(o, "arr").length());
        assertNull(JSONParser.getArray(null, "arr"));
        assertNull(JSONParser.getObject("not json"));
    }
}
