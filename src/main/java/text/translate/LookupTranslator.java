/*
 * Replaces the longest key found at the current index with its mapped value, using a table built
 * once from the given map.
 */
package text.translate;

import java.io.IOException;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.text.translate.CharSequenceTranslator;

public class LookupTranslator extends CharSequenceTranslator {

    private final Map<String, String> lookupMap;
    private final BitSet prefixSet;
    private final int shortestKey;
    private final int longestKey;

    public LookupTranslator(final Map<CharSequence, CharSequence> lookup) {
        if (lookup == null) {
            throw new InvalidParameterException("lookupMap cannot be null");
        }
        this.lookupMap = new HashMap<>();
        this.prefixSet = new BitSet();
        int currentShortest = Integer.MAX_VALUE;
        int currentLongest = 0;

        // Copies each pair as strings, records each key's first char in prefixSet and tracks the
        // shortest and longest key lengths; keys must be non-empty because charAt(0) is read, and
        // an empty map leaves prefixSet empty so translate never matches.
        for (final Map.Entry<CharSequence, CharSequence> pair : lookup.entrySet()) {
            this.lookupMap.put(pair.getKey().toString(), pair.getValue().toString());
            this.prefixSet.set(pair.getKey().charAt(0));
            final int sz = pair.getKey().length();
            if (sz < currentShortest) {
                currentShortest = sz;
            }
            if (sz > currentLongest) {
                currentLongest = sz;
            }
        }
        this.shortestKey = currentShortest;
        this.longestKey = currentLongest;
    }

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // check if translation exists for the input at position index
        if (prefixSet.get(input.charAt(index))) {
            // Caps the longest attempt at the characters left, for example longestKey 4 at index 3
            // of a 5-character input tries at most 2.
            int max = longestKey;
            if (index + longestKey > input.length()) {
                max = input.length() - index;
            }
            // implement greedy algorithm by trying maximum match first
            for (int i = max; i >= shortestKey; i--) {
                // Lengths are tried from longest to shortest, so with keys a and ab the input abc
                // at index 0 matches ab.
                final CharSequence subSeq = input.subSequence(index, index + i);
                final String result = lookupMap.get(subSeq.toString());

                if (result != null) {
                    out.write(result);
                    // Counts code points rather than chars, so a key that is one surrogate pair
                    // reports 1 consumed.
                    return Character.codePointCount(subSeq, 0, subSeq.length());
                }
            }
        }
        return 0;
    }
}
