package util;

/**
 * Closed range of code points: both bounds count as inside.
 */
public final class CodePointRange {

    private final int low;
    private final int high;

    private CodePointRange(final int low, final int high) {
        this.low = low;
        this.high = high;
    }

    public static CodePointRange range(final int low, final int high) {
        return new CodePointRange(low, high);
    }

    public boolean contains(final int codePoint) {
        return codePoint >= low && codePoint <= high;
    }
}
