/*
 * Tests IntProgressionKt.lastProgressionValue(start, end, step), which returns the last value
 * reached by stepping from start without passing end. Progressions up, progressions down, empty
 * progressions and a zero step are each covered.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class IntProgressionKtTest {

    @Test
    public void lastValueStopsAtTheLastStepNotPastTheEnd() {
        // 1, 5, 9; the next value, 13, would pass 10.
        assertEquals(9, IntProgressionKt.lastProgressionValue(1, 10, 4));
        // -7, -4, -1, 2, 5, 8: the modulo of a negative start stays positive.
        assertEquals(8, IntProgressionKt.lastProgressionValue(-7, 10, 3));
    }

    @Test
    public void negativeStepCountsDown() {
        // 10, 7, 4, 1; the next value, -2, would pass 0.
        assertEquals(1, IntProgressionKt.lastProgressionValue(10, 0, -3));
    }

    @Test
    public void emptyProgressionKeepsTheEnd() {
        // When start already lies beyond end in the step's direction, end comes back unchanged.
        assertEquals(1, IntProgressionKt.lastProgressionValue(3, 1, 2));
        assertEquals(5, IntProgressionKt.lastProgressionValue(1, 5, -2));
    }

    @Test
    public void zeroStepIsRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> IntProgressionKt.lastProgressionValue(1, 10, 0));
        // The exception message is checked word for word.
        assertEquals("Step is zero.", e.getMessage());
    }
}
