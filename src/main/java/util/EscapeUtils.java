package util;

/**
 * The character checks and the replacement that the CSV translators use.
 */
public final class EscapeUtils {

    private EscapeUtils() {
    }

    public static boolean containsAny(final CharSequence text, final char... searchChars) {
        for (int i = 0; i < text.length(); i++) {
            for (final char searchChar : searchChars) {
                if (text.charAt(i) == searchChar) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsNone(final CharSequence text, final char... searchChars) {
        return !containsAny(text, searchChars);
    }

    /**
     * Replaces every occurrence, scanning left to right.
     */
    public static String replace(final String text, final String search, final String replacement) {
        return text.replace(search, replacement);
    }
}
