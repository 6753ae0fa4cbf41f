/*
 * Pins HashUtils' lowercase hex output: HMAC digests for two algorithms over a fixed sentence, and
 * SHA-1 over the UTF-8 bytes of a string. It also checks that the result is an empty string
 * wherever the MAC cannot be computed.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilsTest {

    private static final String FOX = "The quick brown fox jumps over the lazy dog";
    private final HashUtils hash = new HashUtils();

    @Test
    public void hmacHexIsLowercaseHexOfTheMac() {
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                hash.computeHmacHex("key", FOX, "HmacSHA256"));
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", hash.computeHmacHex("key", FOX, "HmacSHA1"));
    }

    @Test
    public void sha1HexHashesUtf8Bytes() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hash.computeSha1Hex("abc"));
        // é is two bytes in UTF-8, and the digest is taken over both.
        assertEquals("bf15be717ac1b080b4f1c456692825891ff5073d", hash.computeSha1Hex("\u00e9"));
    }

    @Test
    public void hmacFailuresGiveEmptyString() {
        assertEquals("", hash.computeHmacHex("key", FOX, "HmacNoSuch"));
        assertEquals("", hash.computeHmacHex("", FOX, "HmacSHA256"));
        assertEquals("", hash.computeHmacHex(null, FOX, "HmacSHA256"));
    }
}
