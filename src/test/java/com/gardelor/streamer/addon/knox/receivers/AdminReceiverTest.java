/*
 * Robolectric tests for AdminReceiver. Each test sends a device-admin broadcast addressed straight
 * to the receiver's component and drains the main looper so onReceive runs. It then checks either
 * the stored "Admin" flag or the messages a registered Handler got. Constructing an AdminReceiver
 * with a Handler sets a shared handler that the receiver uses instead of writing preferences, so
 * the @After step constructs one with null.
 */
package com.gardelor.streamer.addon.knox.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    @After
    public void forgetHandler() {
        // Passing null clears the shared handler. Without this, the handler from the handler test
        // would take the broadcasts of later tests and their stored flag would never change.
        new AdminReceiver(null);
    }

    /** The system's admin broadcast, delivered to the receiver named in the manifest. */
    private void deliver(String action) {
        context.sendBroadcast(new Intent(action).setComponent(AdminReceiver.getComponentName(context)));
        // Broadcasts are dispatched on the paused main looper, so idle() is what actually runs
        // onReceive before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingAndDisablingTheAdminIsStored() {
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertTrue(prefs.getBool("Admin"));

        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(prefs.getBool("Admin"));
    }

    @Test
    public void aRegisteredHandlerGetsTheChangeInsteadOfTheStore() {
        List<Integer> received = new ArrayList<>();
        new AdminReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        });

        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        // While a handler is registered, the enable broadcast leaves the stored flag unset.
        assertFalse(prefs.getBool("Admin"));
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);

        // Enable arrives as what 1 and disable as what 2, in delivery order.
        assertEquals(List.of(1, 2), received);
    }
}
