/*
 * Plain JUnit tests of LookupTranslator and AggregateTranslator. LookupTranslator replaces a map
 * key found at the current position. AggregateTranslator asks each translator in turn and copies
 * the code point through when none matches.
 */
package text.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.junit.Test;

public class LookupTranslatorTest {

    private static LookupTranslator lookup(String... pairs) {
        Map<CharSequence, CharSequence> map = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new LookupTranslator(map);
    }

    @Test
    public void lookupReplacesTheLongestMatchingKey() {
        // At "&&" the two-character key wins over "&", giving AND. The later lone & and < are then
        // replaced singly.
        assertEquals("aANDb&amp;&lt;", lookup("&", "&amp;", "&&", "AND", "<", "&lt;").translate("a&&b&<"));
    }

    @Test
    public void lookupNearTheEndTriesOnlyKeysThatFit() {
        // The three-character key cannot fit at a in a two-character input, so a is copied and b
        // alone is replaced.
        assertEquals("aY", lookup("abc", "X", "b", "Y").translate("ab"));
    }

    @Test
    public void lookupCountsASurrogatePairKeyAsOneCodePoint() {
        assertEquals("x:)y", lookup("\uD83D\uDE00", ":)").translate("x\uD83D\uDE00y"));
    }

    @Test
    public void lookupRejectsANullMap() {
        // The expected type is java.security.InvalidParameterException, not
        // IllegalArgumentException.
        assertThrows(InvalidParameterException.class, () -> new LookupTranslator(null));
    }

    @Test
    public void aggregateUsesTheFirstTranslatorThatHandlesEachPosition() {
        AggregateTranslator translator = new AggregateTranslator(
                lookup("<", "&lt;", "a", "1"), null, lookup("a", "2"),
                NumericEntityEscaper.ofRange(0x80, Integer.MAX_VALUE));
        assertEquals("&lt;1&#233;b", translator.translate("<a\u00e9b"));
    }

    @Test
    public void aggregateOfNullArrayPassesTextThrough() {
        // A null translator array is accepted, and every character is copied unchanged.
        assertEquals("x<", new AggregateTranslator((CharSequenceTranslator[]) null).translate("x<"));
    }
}
