/*
 * Checks that ShieldPreferences' named getters and setters, its generic getBool and getString, and
 * FileStore all read and write the same stored keys. It also checks what comes back for values
 * other code writes and for keys nobody has set.
 */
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
        prefs.setAdmin(true);
        // putBoolean and putString take the value first and the key second.
        prefs.putBoolean(true, "root");
        prefs.setOwner(true);
        prefs.setFirewallOn(true);
        prefs.setPermissionGranted(true);
        prefs.setAuthToken("t0k3n");
        prefs.setResetToken("reset-token");
        prefs.putString("fcm-token", "FCM_Token");
        prefs.setDeviceCounts("2");
        // Written through FileStore but read through ShieldPreferences below, so both must use the
        // same store and key names.
        new FileStore(context).setKnoxValid(true);
        new FileStore(context).setElm(true);

        assertTrue(prefs.getBool("Admin") && prefs.isAdmin());
        assertTrue(prefs.isRoot() && new FileStore(context).isRoot());
        assertTrue(prefs.isOwner() && new FileStore(context).isOwner());
        assertTrue(prefs.getBool("firewallOn") && prefs.isFirewallOn());
        assertTrue(prefs.getBool("knoxGranted"));
        assertTrue(prefs.isKnoxValid() && prefs.isKnox() && prefs.isKnoxActivated() && prefs.isKnoxEnabled());
        assertTrue(prefs.getBool("ELM") && prefs.isElm());
        assertEquals("t0k3n", prefs.getString("authToken"));
        assertEquals("reset-token", prefs.getString("resetToken"));
        // Shows the argument order: "fcm-token" was the value, stored under "FCM_Token".
        assertEquals("fcm-token", prefs.getFcmToken());
        assertEquals("2", prefs.getString("deviceCounts"));
    }

    @Test
    public void valuesOthersStoreReadBack() {
        // a preference screen's text field stores the tries as text
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SecurityMSGTries", "3").commit();
        prefs.setWebAdmin("1");
        prefs.setMod("0");

        assertEquals(3, prefs.getInt("SecurityMSGTries"));
        assertTrue(prefs.isWebAdmin() && !prefs.isMod());
        // Defaults for keys never set: "Unknown", "", "en" and the ad update path.
        assertEquals("Unknown", prefs.getString("model"));
        assertEquals("", prefs.getDid());
        assertEquals("en", prefs.getLanguage());
        assertEquals("/update/adUpdate.php", prefs.getAdUrl());
    }
}
