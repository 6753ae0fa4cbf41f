/*
 * Runs the per-app and device calls of CommandActions on the Knox channel (AdminReceiver an active
 * admin plus the knoxValid flag), the device-owner channel (DeviceAdmin the owner plus the owner
 * flag) and with neither. Each test picks its channel with knox() or owner() before building
 * CommandActions. It then checks the effect in the shadow PackageManager and DevicePolicyManager,
 * in Knox's PolicyStore and EnterpriseDeviceManager, or in AppManager and ShieldPreferences. Two
 * packages are installed before every test, and the AppManager singleton is dropped after each.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;
import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.PolicyStore;

import app.knox.KnoxPackageManager;
import app.knox.VpnProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The per-app and device jobs of CommandActions, as the screens call them, on each channel. */
@RunWith(RobolectricTestRunner.class)
public class CommandActionsTest {
    /**
     * PKG is the package acted on; OTHER joins it only in the owner shield test.
     */
    private static final String PKG = "com.example.target";
    private static final String OTHER = "com.example.other";
    private Application ctx;
    private ShieldPreferences prefs;
    private ShadowDevicePolicyManager dpm;
    private PackageManager pm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = new ShieldPreferences(ctx);
        pm = ctx.getPackageManager();
        dpm = shadowOf(ctx.getSystemService(DevicePolicyManager.class));
        install(PKG);
        install(OTHER);
    }

    /**
     * Registers a bare PackageInfo with the shadow PackageManager, so getApplicationEnabledSetting
     * has a package to report on. Untouched, it reports COMPONENT_ENABLED_STATE_DEFAULT, as the
     * no-channel test checks.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(pm).installPackage(info);
    }

    /** AppManager is one per process; each test has its own application. */
    @After
    public void forgetAppManager() throws Exception {
        AdTables.forgetAppManager();
    }

    private void knox() {
        dpm.setActiveAdmin(new ComponentName(ctx, AdminReceiver.class));
        prefs.setKnoxValid(true);
    }

    /**
     * Used instead of knox() by the owner tests, so CommandActions takes its path for Knox
     * unavailable.
     */
    private void owner() {
        dpm.setDeviceOwner(DeviceAdmin.getComponentName(ctx));
        prefs.setOwner(true);
    }

    @Test
    public void disablesAndEnablesAnAppThroughKnox() {
        knox();
        CommandActions actions = new CommandActions(ctx);
        // "0" disables and "1" enables; the change shows both in the PackageManager setting and in
        // AppManager.
        assertTrue(actions.setPackageStateByValue(PKG, "0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(PKG));
        assertFalse(AppManager.getInstance().isAppEnabled(PKG));
        assertTrue(actions.setPackageStateByValue(PKG, "1"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(PKG));
        assertTrue(AppManager.getInstance().isAppEnabled(PKG));
    }

    @Test
    public void forceStopAndUninstallBlacklists() {
        knox();
        CommandActions actions = new CommandActions(ctx);
        // The force-stop pair adds PKG to and removes it from PolicyStore's ForceStopBlackList;
        // the uninstall pair is checked through Knox's application policy instead.
        assertTrue(actions.preventForceStop(PKG));
        assertTrue(PolicyStore.of(ctx).packages("ForceStopBlackList").contains(PKG));
        assertTrue(actions.allowForceStop(PKG));
        assertFalse(PolicyStore.of(ctx).packages("ForceStopBlackList").contains(PKG));

        assertTrue(actions.blockAppUninstall(PKG));          // prevent uninstall
        assertFalse(EnterpriseDeviceManager.getInstance(ctx).getApplicationPolicy().getApplicationUninstallationEnabled(PKG));
        assertTrue(actions.allowUninstall(PKG));
        assertTrue(EnterpriseDeviceManager.getInstance(ctx).getApplicationPolicy().getApplicationUninstallationEnabled(PKG));
    }

    @Test
    public void notificationsAreBlockedAndGrantedAgain() {
        knox();
        // Policy value 1 puts PKG on NotificationBlackList, and
        // KnoxPackageManager.setNotificationAccess with true takes it off the same stored list.
        assertTrue(new CommandActions(ctx).setAppPolicy(PKG, 1));              // no notifications
        assertTrue(PolicyStore.of(ctx).packages("NotificationBlackList").contains(PKG));
        assertTrue(new KnoxPackageManager(ctx).setNotificationAccess(PKG, true));
        assertFalse(PolicyStore.of(ctx).packages("NotificationBlackList").contains(PKG));
    }

    @Test
    public void secureChargingThroughKnox() {
        knox();
        CommandActions actions = new CommandActions(ctx);
        // The state is passed as text, "1" for on and "0" for off, and the stored preference
        // follows it.
        assertTrue(actions.setSecureCharging("1"));
        assertTrue(prefs.isSecureCharging());
        assertTrue(actions.setSecureCharging("0"));
        assertFalse(prefs.isSecureCharging());
    }

    /** The shield is Knox's OTA switch, read back as MainActivity reads it (getKnoxUpdatesAllowed). */
    @Test
    public void shieldToggleSetsTheKnoxOtaState() {
        knox();
        CommandActions actions = new CommandActions(ctx);
        // Before any toggle the shield already reads as enabled; shieldToggle(false) then leaves
        // getKnoxUpdatesAllowed at 0 and shieldToggle(true) at 1.
        assertTrue(actions.isShieldEnabled());
        assertTrue(actions.shieldToggle(false));
        assertEquals(0, actions.getKnoxUpdatesAllowed());
        assertTrue(actions.shieldToggle(true));
        assertEquals(1, actions.getKnoxUpdatesAllowed());
    }

    @Test
    public void pairingThroughKnoxKeepsTheAdmin() {
        knox();
        // Besides marking the device paired, pairing leaves AdminRemovable disallowed in
        // PolicyStore.
        new CommandActions(ctx).pairDevice();
        assertTrue(prefs.isDevicePaired());
        assertFalse(PolicyStore.of(ctx).isAllowed("AdminRemovable"));
    }

    @Test
    public void killAppRefusesThisApp() {
        knox();
        CommandActions actions = new CommandActions(ctx);
        // killApp returns false for this app's own package and true for the target.
        assertFalse(actions.killApp(ctx.getPackageName()));
        assertTrue(actions.killApp(PKG));
    }

    @Test
    public void resetTokenIsPushedForTheOwnerComponent() {
        owner();
        // The token is registered for DeviceAdmin's component, the one owner() made device owner.
        new CommandActions(ctx).pushResetToken();
        assertTrue(ctx.getSystemService(DevicePolicyManager.class).isResetPasswordTokenActive(DeviceAdmin.getComponentName(ctx)));
    }

    // Knox unavailable: the owner, root and none branches as the code has them.

    @Test
    public void withoutKnoxTheOwnerHidesAndUnhidesTheApp() {
        owner();
        CommandActions actions = new CommandActions(ctx);
        // Same value strings as on Knox, but only AppManager's view is asserted here, not the
        // PackageManager setting.
        assertTrue(actions.setPackageStateByValue(PKG, "0"));
        assertFalse(AppManager.getInstance().isAppEnabled(PKG));
        assertTrue(actions.setPackageStateByValue(PKG, "1"));
        assertTrue(AppManager.getInstance().isAppEnabled(PKG));
    }

    @Test
    public void withoutKnoxTheOwnerBlocksUninstallAndSwitchesUsbData() {
        owner();
        CommandActions actions = new CommandActions(ctx);
        // On this channel uninstall is blocked through DevicePolicyManager for DeviceAdmin's
        // component, and secure charging still stores its flag.
        assertTrue(actions.blockAppUninstall(PKG));
        assertTrue(ctx.getSystemService(DevicePolicyManager.class).isUninstallBlocked(DeviceAdmin.getComponentName(ctx), PKG));
        assertTrue(actions.setSecureCharging("1"));
        assertTrue(prefs.isSecureCharging());
    }

    @Test
    public void withoutKnoxTheOwnerShieldHidesTheAccountPackages() {
        owner();
        // putString takes the value first and the key second, so "packages" holds both names
        // joined by a comma; the shield toggle disables or enables each of them.
        prefs.putString(PKG + "," + OTHER, "packages");
        CommandActions actions = new CommandActions(ctx);
        assertTrue(actions.isShieldEnabled());
        assertTrue(actions.shieldToggle(false));
        assertFalse(AppManager.getInstance().isAppEnabled(PKG));
        assertFalse(AppManager.getInstance().isAppEnabled(OTHER));
        assertTrue(actions.shieldToggle(true));
        assertTrue(AppManager.getInstance().isAppEnabled(PKG));
        assertTrue(AppManager.getInstance().isAppEnabled(OTHER));
    }

    @Test
    public void withNoChannelNothingChangesAndUninstallAsksTheUser() {
        // No channel is set up, so the state-changing calls return false and change nothing.
        // uninstallApp still returns true because it starts the system ACTION_DELETE screen, with
        // a package: URI, for the user to confirm.
        CommandActions actions = new CommandActions(ctx);
        assertFalse(actions.isShieldEnabled());
        assertFalse(actions.setPackageStateByValue(PKG, "0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(PKG));
        assertFalse(actions.setSecureCharging("1"));
        assertFalse(prefs.isSecureCharging());
        assertTrue(actions.uninstallApp(PKG));
        Intent asked = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, asked.getAction());
        assertEquals("package:" + PKG, asked.getDataString());
    }

    @Test
    public void withoutKnoxVpnProfilesAreRefused() {
        // Without knox() both VPN profile calls return false.
        VpnProfileManager vpn = new VpnProfileManager(ctx);
        assertFalse(vpn.addL2tpVpn("Office", "vpn.example", "tester", "tester-pass", null, null, null));
        assertFalse(vpn.addPptpVpn("Office", "vpn.example", "tester", "tester-pass", null));
    }
}
