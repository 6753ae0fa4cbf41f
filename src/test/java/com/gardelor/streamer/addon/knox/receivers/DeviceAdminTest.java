/*
 * Robolectric tests for DeviceAdmin, the device-owner receiver. Each test seeds ShieldPreferences,
 * delivers one admin broadcast to the component DeviceAdmin.getComponentName names, and drains the
 * main looper. It then reads back preferences, the latest toast and posted notifications. Enable
 * and disable toggle the owner flag and toast a matching text. A successful unlock clears the
 * failure count and, when switched on, shows the after-login text as a toast and as a
 * notification. A failed unlock raises the all-time counter and shows the failure text once the
 * tries setting is met.
 */
package com.gardelor.streamer.addon.knox.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    /** The system's admin broadcast, delivered to the owner component named in the manifest. */
    private void deliver(String action) {
        context.sendBroadcast(new Intent(action).setComponent(DeviceAdmin.getComponentName(context)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingAndDisablingTheOwnerIsStoredAndTold() {
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertTrue(prefs.isOwner());
        assertEquals(context.getString(R.string.device_owner_enabled), ShadowToast.getTextOfLatestToast());

        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(prefs.isOwner());
        assertEquals(context.getString(R.string.device_owner_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnlockResetsTheFailureCountAndPostsTheLoginNotice() {
        // The preference setters take the value first and the key second.
        prefs.putInt(4, "unlockFailed");
        // This flag and the text below switch on the after-unlock toast and notification that the
        // assertions expect.
        prefs.putBoolean(true, "SecurityShowMSGAfter");
        prefs.putString("Welcome back", "editSecurityToastShownAfter");

        deliver(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);

        assertEquals(0, prefs.getInt("unlockFailed"));
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The login notice is expected under notification id 1. The shadow returns null for an id
        // never posted, so a missing notice fails on the next line.
        Notification notice = shadowOf(notifications).getNotification(1);
        assertEquals("Shield_Login", notice.getChannelId());
        assertEquals(context.getString(R.string.login_notification_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome back", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aFailedUnlockIsCountedAndWarnsOnceTheTriesAreReached() {
        prefs.putInt(2, "unlockFailedAllTimes");
        // With tries stored as the string "0", the test expects the warning on this very failure.
        prefs.putString("0", "SecurityMSGTries");
        prefs.putBoolean(true, "SecurityShowMSG");
        prefs.putString("Wrong code", "editSecurityToastShown");

        deliver(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);

        // The all-time counter, not unlockFailed, is the one checked here: the seeded 2 plus this
        // failure gives 3.
        assertEquals(3, prefs.getInt("unlockFailedAllTimes"));
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
    }
}
