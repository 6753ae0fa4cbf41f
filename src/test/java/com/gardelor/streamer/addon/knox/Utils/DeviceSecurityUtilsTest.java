package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.gardelor.streamer.addon.knox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityUtilsTest {

    /** Setup's Knox switch asks for the licence; the licence server refuses, LicenseReceiver records it. */
    @Test
    public void knoxSwitchRequestEndsAsARefusal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShieldPreferences prefs = new ShieldPreferences(activity);
        prefs.putString("KPE-account-key", "knoxNew");
        DeviceSecurityUtils appUtils = new DeviceSecurityUtils(activity);

        assertTrue(appUtils.setKnoxEnabled(true, activity));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(appUtils.isKnoxEnabled());
        assertFalse(prefs.isKnoxValid());
        assertFalse(prefs.isElm());
        // The account's key was sent: the refusal is "invalid licence", not "no key".
        assertTrue(prefs.getString("knoxCheck").contains(activity.getString(R.string.err_klm_licence_invalid_license)));
    }
}
