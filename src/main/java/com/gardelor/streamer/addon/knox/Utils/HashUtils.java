/*
 * Produces lowercase hex strings of HMAC and SHA-1 digests. Both public methods pass raw digest
 * bytes through toHexString and return an empty string on failure.
 */
package com.gardelor.streamer.addon.knox.Utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtils {

    /**
     * Each byte becomes two characters, high nibble first: 0xAB gives v 171, 171 >>> 4 = 10 gives
     * a, and 171 & 15 = 11 gives b.
     */
    private static String toHexString(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * The same algorithm name, such as HmacSHA256, selects both the Mac and the key specification.
     */
    private static byte[] computeHmac(String algo, byte[] key, byte[] data)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algo);
        SecretKeySpec secretKey = new SecretKeySpec(key, algo);
        mac.init(secretKey);
        return mac.doFinal(data);
    }


    public String computeHmacHex(String key, String data, String hashtype) {
        String result;
        try {
            // Key and data use the platform default charset, unlike computeSha1Hex, which uses
            // UTF-8. An unknown algorithm or null input ends in the empty string.
            byte[] hash = computeHmac(hashtype, key.getBytes(), data.getBytes());
            result = toHexString(hash);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public String computeSha1Hex(String data) {
        String result;
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.reset();
            mDigest.update(data.getBytes(StandardCharsets.UTF_8));
            // SHA-1 gives 20 bytes, so the result is 40 hex characters.
            result = toHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
