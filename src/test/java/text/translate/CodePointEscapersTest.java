package text.translate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodePointEscapersTest {

    @Test
    public void unicodeEscaperEscapesOutsideTheRange() {
        UnicodeEscaper escaper = UnicodeEscaper.outsideOf(32, 0x7f);
        assertEquals("a\\u00E9\\u000A", escaper.translate("a\u00e9\n"));
    }

    @Test
    public void unicodeEscaperWritesSupplementaryCodePointsAsSurrogatePair() {
        // U+1F600 is the pair D83D DE00.
        assertEquals("x\\uD83D\\uDE00y", UnicodeEscaper.outsideOf(32, 0x7f).translate("x\uD83D\uDE00y"));
    }

    @Test
    public void unicodeEscaperBetweenEscapesOnlyInside() {
        assertEquals("\\u0061b", new UnicodeEscaper('a', 'a', true).translate("ab"));
    }

    @Test
    public void numericEntityEscaperEscapesInsideTheRange() {
        assertEquals("caf&#233;", NumericEntityEscaper.ofRange(0x7f, Integer.MAX_VALUE).translate("caf\u00e9"));
        assertEquals("x&#128512;y", NumericEntityEscaper.ofRange(0x7f, Integer.MAX_VALUE).translate("x\uD83D\uDE00y"));
    }

    @Test
    public void numericEntityEscaperRangeIncludesBothBounds() {
        assertEquals("@&#65;&#66;C", NumericEntityEscaper.ofRange('A', 'B').translate("@ABC"));
    }
}
