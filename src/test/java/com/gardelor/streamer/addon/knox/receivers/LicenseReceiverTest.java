/*
 * Robolectric tests for the receiver of Knox licence status broadcasts. deliverStatus builds the
 * status intent with result type, error code and status extras, drains the main looper, and the
 * tests then read ShieldPreferences and the latest toast. Result type 801 or error code 0 count as
 * activation: they set the ELM and Knox-valid flags and clear the buggy-device flag. A refused
 * activation clears both flags and stores its reason. An unknown code clears Knox-valid and toasts
 * its code and status while keeping the stored check and error text.
 */
package com.gardelor.streamer.addon.knox.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseReceiverTest {
    /**
     * Prefix shared by all three extra keys the receiver reads.
     */
    private static final String EXTRA = "com.samsung.android.knox.intent.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    /** The licence status broadcast as the Knox licence service sends it. */
    private void deliverStatus(int resultType, int errorCode) {
        // Sent by action with no component, so delivery depends on the manifest registering the
        // receiver for this action.
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra(EXTRA + "KNOX_LICENSE_RESULT_TYPE", resultType)
                .putExtra(EXTRA + "KNOX_LICENSE_ERROR_CODE", errorCode)
                .putExtra(EXTRA + "KNOX_LICENSE_STATUS", "fail"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultType801ActivatesWhateverTheErrorCode() {
        prefs.setBuggyDevice(true);

        // A non-zero error code alongside result type 801 still counts as activation.
        deliverStatus(801, 201);

        assertTrue(prefs.isElm());
        assertTrue(prefs.isKnoxValid());
        assertFalse(prefs.isBuggyDevice());
        // Only the suffix is compared, leaving whatever the receiver writes before it unchecked.
        assertTrue(prefs.getString("knoxCheck").endsWith(" Activated - code 801"));
    }

    @Test
    public void errorCodeZeroActivates() {
        prefs.setBuggyDevice(true);

        deliverStatus(800, 0);

        assertTrue(prefs.isElm());
        assertTrue(prefs.isKnoxValid());
        assertFalse(prefs.isBuggyDevice());
        assertTrue(prefs.getString("knoxCheck").endsWith(" Activated"));
    }

    @Test
    public void refusedActivationClearsTheLicenceAndRecordsTheReason() {
        prefs.setElm(true);
        prefs.setKnoxValid(true);

        // This path goes through KnoxEnterpriseLicenseManager rather than deliverStatus. The
        // assertions expect it to report the invalid-licence error for this key.
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense("account-key");
        // The resulting status broadcast is handled only once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();

        String reason = context.getString(R.string.err_klm_licence_invalid_license);
        assertFalse(prefs.isElm());
        assertFalse(prefs.isKnoxValid());
        assertTrue(prefs.getString("knoxCheck").endsWith(" Error: " + reason));
        assertEquals(reason, prefs.getString("KnoxError"));
        // The same reason text goes to knoxCheck, to KnoxError and to the toast.
        assertEquals(reason, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCodeOnlyTellsItsCodeAndStatus() {
        prefs.setKnoxValid(true);
        prefs.setKnoxCheck("earlier check");
        prefs.putString("earlier error", "KnoxError");

        // 999 matches no code the receiver handles, so beyond clearing Knox-valid the seeded check
        // and error text must stay as they were.
        deliverStatus(800, 999);

        assertFalse(prefs.isKnoxValid());
        assertEquals("earlier check", prefs.getString("knoxCheck"));
        assertEquals("earlier error", prefs.getString("KnoxError"));
        // The code and the status are formatted as strings into err_klm_code_unknown.
        assertEquals(context.getString(R.string.err_klm_code_unknown, "999", "fail"), ShadowToast.getTextOfLatestToast());
    }
}
