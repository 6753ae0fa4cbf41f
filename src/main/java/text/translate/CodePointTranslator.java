/*
 * Adapts a per-code-point translator to the CharSequenceTranslator contract by reading the whole
 * code point at the index, which may span a surrogate pair, and reporting it as one consumed code
 * point or none.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;
import org.apache.commons.text.translate.CharSequenceTranslator;

public abstract class CodePointTranslator extends CharSequenceTranslator {

    @Override
    public final int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        final int codepoint = Character.codePointAt(input, index);
        final boolean consumed = translateCodePoint(codepoint, out);
        return consumed ? 1 : 0;
    }

    public abstract boolean translateCodePoint(int codepoint, Writer out) throws IOException;

}
