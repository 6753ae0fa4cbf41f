/*
 * Robolectric tests that walk SetupActivity's pages by clicking Next, with a local server handling
 * the app's requests. They cover the device-admin, Knox licence and root switches, importing
 * another device's app list, and an admin event that arrives after the screen is destroyed. Before
 * each test the preferences hold a logged-in user with a token and a device id, which the server
 * requests use. @ConscryptMode OFF makes Robolectric run without the Conscrypt security provider.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetupActivityTest {
    /**
     * As a ClassRule, the server is applied once around the whole class rather than around each
     * test.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(app);
    /**
     * The component passed to the DevicePolicyManager shadow to make AdminReceiver the active
     * admin.
     */
    private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), AdminReceiver.class);

    /** Logged in as the seeded user on its second device. */
    @Before
    public void loggedIn() {
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
        // putString takes the value first, so the device id is stored under the key "did".
        prefs.setAuthToken("3fade876d7ad7ce0778cae6f854ac90c");
        prefs.putString("0f1e2d3c4b5a6978", "did");
    }

    /**
     * Each click moves one page forward, so times is the number of pages to skip.
     */
    private static void next(SetupActivity setup, int times) {
        for (int i = 0; i < times; i++) {
            setup.findViewById(R.id.btn_next).performClick();
        }
    }

    @Test
    public void importsAnotherDevicesListAndDisablesThoseApps() throws Exception {
        // Knox is marked valid and the admin made active before the screen starts. With both in
        // place, the imported packages are expected to end up disabled.
        prefs.setKnoxValid(true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        String[] imported = {"com.samsung.android.app.spage", "com.facebook.katana"};
        for (String pkg : imported) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // The packages are installed in the shadow package manager so their enabled setting
            // can be read at the end.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        // The user reaches the last page after the device list has come in.
        Replies.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("shieldx_SetupActivity Update Done")));
        // Three clicks reach the last page, where the device spinner is shown.
        next(setup, 3);
        Spinner devices = setup.findViewById(R.id.spn_devices);
        // Position 1 is expected to hold the other device, labelled with its name and model.
        assertTrue(devices.getItemAtPosition(1).toString().startsWith("Work phone | SM-G991B"));
        devices.setSelection(1);
        // Next on the last page, with a device chosen, brings up the import dialog; its positive
        // button confirms the import.
        next(setup, 1);
        Replies.dialogTitled(app.getString(R.string.packageImportTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The checks wait for the screen to finish, because the import completes only then.
        Replies.await(setup::isFinishing);

        for (String pkg : imported) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getApplicationEnabledSetting(pkg));
        }
        assertTrue(prefs.isSetupComplete());
        // On completion, setup starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminSwitchAsksForTheDeviceAdmin() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((SwitchCompat) setup.findViewById(R.id.setup_admin)).setChecked(true);

        // Checking the admin switch starts the system request to add this app as a device admin.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(setup).getNextStartedActivity().getAction());
    }

    @Test
    public void knoxSwitchIsRefusedByTheLicenceServer() {
        // The manufacturer is set to samsung, and one click reaches the Knox page.
        ShadowBuild.setManufacturer("samsung");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        next(setup, 1);
        SwitchCompat knox = setup.findViewById(R.id.setup_knox);
        knox.setChecked(true);
        // The licence reply is handled on the main looper, so the looper must idle before the
        // switch state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A refused licence flips the switch back off, clears knoxValid and stores the error text
        // under "KnoxError".
        assertFalse(knox.isChecked());
        assertFalse(prefs.isKnoxValid());
        assertEquals(app.getString(R.string.err_klm_null_params), prefs.getString("KnoxError"));
    }

    @Test
    public void rootSwitchStoresRoot() {
        // Build tags "test-keys" is the device state this test sets before reaching the root
        // switch, two pages in.
        ShadowBuild.setTags("test-keys");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        next(setup, 2);
        ((SwitchCompat) setup.findViewById(R.id.setup_root)).setChecked(true);

        assertTrue(prefs.isRoot());
    }

    @Test
    public void adminEventsAfterSetupIsGoneAreStoredByTheReceiver() {
        // The activity is destroyed before the receiver's onEnabled is called directly, so the
        // admin flag has to be stored without the screen.
        Robolectric.buildActivity(SetupActivity.class).setup().destroy();
        new AdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));

        assertTrue(prefs.isAdmin());
    }
}
