package text.translate;

import java.io.IOException;
import java.io.Writer;
import org.apache.commons.text.translate.CharSequenceTranslator;

/**
 * Translates a whole CSV field in one call, so it only runs from the start of the input and
 * reports every code point as consumed.
 */
public abstract class CsvFieldWriter extends CharSequenceTranslator {

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        if (index != 0) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " translates whole fields only, not from index " + index);
        }
        writeField(input, out);
        return Character.codePointCount(input, 0, input.length());
    }

    abstract void writeField(CharSequence value, Writer out) throws IOException;
}
