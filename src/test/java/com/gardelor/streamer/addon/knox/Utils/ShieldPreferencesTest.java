package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShieldPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    @Test
    public void namesOfOneValueReadOneKey() {
        prefs.setAdminEnabled(true);
        prefs.setFeatureEnabled(true, "root");
        prefs.setDeviceOwner(true);
        prefs.setFirewall(true);
        prefs.setPermissionGranted(true);
        prefs.setAuthToken("t0k3n");
        prefs.setResetToken("reset-token");
        prefs.putString("fcm-token", "FCM_Token");
        prefs.setDeviceCounts("2");
        prefs.setFlag(true, "dontShowAppIntro");
        new FileStore(context).setKnoxValid(true);
        new FileStore(context).setElm(true);

        assertTrue(prefs.getBool("Admin") && prefs.isAdmin());
        assertTrue(prefs.isRoot() && prefs.isRootEnabled() && new FileStore(context).isRoot());
        assertTrue(prefs.isOwner() && new FileStore(context).isOwner());
        assertTrue(prefs.isFirewallOn() && prefs.isFirewall());
        assertTrue(prefs.getBool("knoxGranted"));
        assertTrue(prefs.isKnoxValid() && prefs.isKnox() && prefs.isKnoxActivated() && prefs.isKnoxEnabled());
        assertTrue(prefs.getBool("ELM") && prefs.isElm());
        assertTrue(prefs.getBool("dontShowAppIntro") && prefs.getFlag("dontShowAppIntro"));
        assertEquals("t0k3n", prefs.getToken());
        assertEquals("reset-token", prefs.getResetToken());
        assertEquals("fcm-token", prefs.getFcmToken());
        assertEquals("2", prefs.getDevicesUsed());
    }

    @Test
    public void valuesOthersStoreReadBack() {
        // a preference screen's text field stores the tries as text
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SecurityMSGTries", "3").commit();
        prefs.setWebAdmin("1");
        prefs.setMod("0");

        assertEquals(3, prefs.getInt("SecurityMSGTries"));
        assertTrue(prefs.isWebAdmin() && !prefs.isMod());
        assertEquals("Unknown", prefs.getString("model"));
        assertEquals("", prefs.getDid());
        assertEquals("en", prefs.getLanguage());
        assertEquals("/update/adUpdate.php", prefs.getAdUrl());
    }
}
