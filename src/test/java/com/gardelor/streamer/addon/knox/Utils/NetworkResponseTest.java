/*
 * Checks decodeBody: percent escapes and '+' decode as in URL form encoding, characters outside
 * ASCII are dropped, and a malformed escape makes the whole result "-".
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkResponseTest {

    private static String decode(String body) {
        NetworkResponse reply = new NetworkResponse();
        reply.setBody(body);
        return reply.decodeBody();
    }

    @Test
    public void replyBodyIsPercentDecodedWithNonAsciiDropped() {
        assertEquals("{\"result\":\"ok\",\"name\":\"a b\"}",
                decode("%7B%22result%22%3A%22ok%22%2C%22name%22%3A%22a+b%22%7Dé"));
    }

    @Test
    public void badEscapeGivesDash() {
        // One escape is cut short at the end of the body, the other has a non-hex digit.
        assertEquals("-", decode("100%"));
        assertEquals("-", decode("%G1done"));
    }
}
