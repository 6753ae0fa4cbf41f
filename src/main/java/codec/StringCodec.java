package codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Undoes the percent-encoding of server replies.
 */
public class StringCodec {

    /**
     * "%41+b" becomes "A b". A malformed escape such as "%G1" or a trailing "%" throws
     * IllegalArgumentException.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
