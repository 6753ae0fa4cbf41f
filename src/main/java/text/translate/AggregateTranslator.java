/*
 * Combines translators into one that, at each index, tries them in the given order and uses the
 * first that consumes input.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import org.apache.commons.text.translate.CharSequenceTranslator;

public class AggregateTranslator extends CharSequenceTranslator {

    private final List<CharSequenceTranslator> translators;

    /**
     * A null array or null entries are skipped, so an empty aggregate consumes nothing and
     * translate returns 0.
     */
    public AggregateTranslator(final CharSequenceTranslator... translators) {
        this.translators = new ArrayList<>();
        if (translators != null) {
            Stream.of(translators).filter(Objects::nonNull).forEach(this.translators::add);
        }
    }

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        for (final CharSequenceTranslator translator : translators) {
            final int consumed = translator.translate(input, index, out);
            // A result of 0 means that translator did not match, so the next one gets the same
            // index.
            if (consumed != 0) {
                return consumed;
            }
        }
        return 0;
    }
}
