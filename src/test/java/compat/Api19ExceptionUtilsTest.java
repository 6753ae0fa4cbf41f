/*
 * Robolectric tests for Api19ExceptionUtils.addSuppressed. They check that it attaches one
 * exception to another's suppressed list, and that on the SDK the tests run against it fails as
 * Throwable.addSuppressed does.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Api19ExceptionUtilsTest {

    private final Api19ExceptionUtils helper = new Api19ExceptionUtils();

    @Test
    public void addSuppressedAttachesTheException() {
        Exception cause = new Exception("cause");
        Exception other = new Exception("other");
        helper.addSuppressed(cause, other);
        // getSuppressed returns a fresh array, so contents are compared rather than identity.
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
    }

    @Test
    public void selfSuppressionFailsDirectlyOnCurrentSdk() {
        Exception cause = new Exception("cause");
        // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException and null
        // with NullPointerException, and the helper is expected to let both through.
        assertThrows(IllegalArgumentException.class, () -> helper.addSuppressed(cause, cause));
        assertThrows(NullPointerException.class, () -> helper.addSuppressed(cause, null));
    }
}
