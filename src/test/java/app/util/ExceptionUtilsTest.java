/*
 * Tests ExceptionUtils.addSuppressed. A normal call must leave the second exception as the only
 * entry in the first one's getSuppressed(), and a null target must throw NullPointerException.
 * Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, and here that
 * comes back wrapped in InvocationTargetException.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class ExceptionUtilsTest {

    private final ExceptionUtils utils = new ExceptionUtils();

    @Test
    public void addSuppressedAttachesTheException() {
        Exception cause = new Exception("cause");
        Exception other = new Exception("other");
        utils.addSuppressed(cause, other);
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
    }

    @Test
    public void addSuppressedRejectsNull() {
        assertThrows(NullPointerException.class, () -> utils.addSuppressed(null, new Exception()));
    }

    @Test
    public void selfSuppressionComesBackAsTheWrappedInvokeFailure() {
        Exception cause = new Exception("cause");
        // Throwable is caught here so that the checked InvocationTargetException can be examined.
        Throwable thrown = assertThrows(Throwable.class, () -> utils.addSuppressed(cause, cause));
        assertTrue(thrown instanceof InvocationTargetException);
        assertTrue(thrown.getCause() instanceof IllegalArgumentException);
    }
}
