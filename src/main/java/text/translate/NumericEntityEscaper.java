package text.translate;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.Range;

public class NumericEntityEscaper extends CodePointTranslator {

    private final Range<Integer> range;
    /**
     * Whether to escape between the bounds or outside them.
     */
    private final boolean inRange;

    /**
     * Only reachable through ofRange, so inRange is always true here.
     */
    private NumericEntityEscaper(final int below, final int above, final boolean between) {
        this.range = Range.of(below, above);
        this.inRange = between;
    }

    @Override
    public boolean translateCodePoint(int codepoint, Writer out) throws IOException {
        final boolean result = range.contains(codepoint);

        // Escapes when membership in the range matches inRange. For example, codepoint 233 is
        // written as &#233;.
        if (result == inRange) {
            out.write("&#");
            out.write(Integer.toString(codepoint, 10));
            out.write(';');
            return true;
        }

        return false;
    }

    public static NumericEntityEscaper ofRange(int below, int above) {
        return new NumericEntityEscaper(below, above, true);
    }
}
