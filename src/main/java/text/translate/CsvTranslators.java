/*
 * Writes single CSV fields in quoted or plain form: CsvEscaper adds quotes when needed and
 * CsvUnescaper removes them.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public abstract class CsvTranslators {

    private static final String QUOTE       =  "\"";
    private static final String DOUBLE_QUOTE = QUOTE + QUOTE;
    private static final char[] CSV_SEARCH_CHARS = new char[] {',', '"', '\r', '\n'};

    public static class CsvEscaper extends CsvFieldWriter {

        @Override
        void writeField(final CharSequence value, final Writer out) throws IOException {
            final String stringValue = value.toString();
            // Fields holding a comma, quote, CR or LF are quoted with inner quotes doubled, so
            // a"b,c is written as "a""b,c"; other fields pass through unchanged.
            if (StringUtils.containsNone(stringValue, CSV_SEARCH_CHARS)) {
                out.write(stringValue);
            } else {
                out.write('"');
                out.write(Strings.CS.replace(stringValue, QUOTE, DOUBLE_QUOTE));
                out.write('"');
            }
        }
    }

    public static class CsvUnescaper extends CsvFieldWriter {

        @Override
        void writeField(final CharSequence value, final Writer out) throws IOException {
            // Only a value starting and ending with a quote is unwrapped, and it must not be empty
            // since charAt(0) is read first; "a""b,c" becomes a"b,c, while a quoted value with no
            // special character just loses its outer quotes.
            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                final String quoteless = value.subSequence(1, value.length() - 1).toString();
                if (StringUtils.containsAny(quoteless, CSV_SEARCH_CHARS)) {
                    out.write(Strings.CS.replace(quoteless, DOUBLE_QUOTE, QUOTE));
                } else {
                    out.write(quoteless);
                }
            } else {
                out.write(value.toString());
            }
        }
    }
}
