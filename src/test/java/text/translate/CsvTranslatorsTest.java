/*
 * Plain JUnit tests of the CSV field escaper and unescaper, which treat the input as one whole
 * field. A field containing a comma, quote or newline is wrapped in quotes with inner quotes
 * doubled. Unescaping reverses that only for a fully quoted field.
 */
package text.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringWriter;
import org.junit.Test;

public class CsvTranslatorsTest {

    private final CsvTranslators.CsvEscaper escaper = new CsvTranslators.CsvEscaper();
    private final CsvTranslators.CsvUnescaper unescaper = new CsvTranslators.CsvUnescaper();

    @Test
    public void escapeQuotesFieldsWithSpecialCharsAndDoublesInnerQuotes() {
        assertEquals("plain", escaper.translate("plain"));
        // a"b,c holds both a quote and a comma, so it is wrapped and its quote doubled.
        assertEquals("\"a\"\"b,c\"", escaper.translate("a\"b,c"));
        assertEquals("\"line\nbreak\"", escaper.translate("line\nbreak"));
    }

    @Test
    public void unescapeStripsQuotesAndCollapsesDoubledQuotes() {
        assertEquals("a\"b,c", unescaper.translate("\"a\"\"b,c\""));
        assertEquals("ab", unescaper.translate("\"ab\""));
    }

    @Test
    public void unescapeLeavesHalfQuotedAndEmptyFieldsAsTheyAre() {
        // Without a closing quote the field is returned as given.
        assertEquals("\"ab", unescaper.translate("\"ab"));
        assertEquals("", unescaper.translate(""));
    }

    @Test
    public void fieldTranslatorsRefuseToStartInsideTheInput() {
        // Index 1 is not the start of the field, which these whole-field translators refuse.
        assertThrows(IllegalArgumentException.class, () -> escaper.translate("a,b", 1, new StringWriter()));
    }
}
