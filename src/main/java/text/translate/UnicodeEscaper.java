package text.translate;

import org.apache.commons.text.translate.CharSequenceTranslator;

public class UnicodeEscaper extends org.apache.commons.text.translate.UnicodeEscaper {

    /**
     * Constructs a {@link UnicodeEscaper} outside of the specified values.
     *
     * @param codePointLow
     *            below which to escape.
     * @param codePointHi
     *            above which to escape.
     * @return the newly created {@link UnicodeEscaper} instance
     */
    public static UnicodeEscaper outsideOf(final int codePointLow, final int codePointHi) {
        return new UnicodeEscaper(codePointLow, codePointHi, false);
    }

    /**
     * Constructs the {@link UnicodeEscaper} for the specified range.
     *
     * @param codePointLow
     *            above which to escape
     * @param codePointHigh
     *            below which to escape
     * @param between
     *            whether to escape between the bounds or outside them
     */
    public UnicodeEscaper(final int codePointLow, final int codePointHigh, final boolean between) {
        super(codePointLow, codePointHigh, between);
    }

    /**
     * Converts the given codepoint to two {@code "\\u"} hex escapes, one for each char of its surrogate pair.
     *
     * @param codePoint
     *            a Unicode code point.
     * @return the hex string for the given codepoint.
     */
    @Override
    protected String toUtf16Escape(final int codePoint) {
        final char[] surrogatePair = Character.toChars(codePoint);
        return "\\u" + CharSequenceTranslator.hex(surrogatePair[0]) + "\\u" + CharSequenceTranslator.hex(surrogatePair[1]);
    }
}
