/*
 * Tests of the detail screen for MAPS: setup installs MAPS and NOTES, adds the AppScreens apps,
 * takes the PolicyStore for the context and opens the detail of MAPS. Each test clicks screen
 * buttons, answers a dialog or list pick when one shows, and then checks the PackageManager, the
 * PolicyStore's recorded package lists, names, icons and firewall rules, the latest toast, or the
 * intent the screen started. The PolicyStore is taken before the screen opens, so every change the
 * screen makes through it is visible to the checks.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.dialogWith;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.openDetail;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.pick;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.press;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;
import com.samsung.android.knox.PolicyStore;
import com.samsung.android.knox.net.firewall.Firewall;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerDetailTest {
    private static final String MAPS = "com.example.maps";
    private static final String NOTES = "com.example.notes";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PackageManager pm = ctx.getPackageManager();
    private PolicyStore device;
    private PackageManagerDetail screen;

    @Before
    public void device() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        install(ctx, MAPS, "Maps", false, true);
        install(ctx, NOTES, "Notes", false, false);
        AppScreens.fill(ctx);
        device = PolicyStore.of(ctx);
        screen = openDetail(ctx, MAPS);
    }

    @After
    public void forget() throws Exception {
        AppScreens.forgetSingletons();
    }

    /**
     * Idling after the click lets posted work, dialogs and toasts complete before the test checks
     * them.
     */
    private void click(int button) {
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text of the most recent toast in this test, or null if none was shown.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void enableAfterDisableLeavesTheAppEnabled() throws Exception {
        click(R.id.btnDisable);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(MAPS));
        // session is read straight from the screen, so its enabled flag must follow the package
        // state after each button.
        assertFalse(screen.session.isEnabled());

        click(R.id.btnEnable);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(MAPS));
        assertTrue(screen.session.isEnabled());
        assertEquals(ctx.getString(R.string.appEnabled), ((TextView) screen.findViewById(R.id.txtState)).getText().toString());
    }

    @Test
    public void forceStopsAndKeepsTheForceStopBlacklist() throws Exception {
        // MAPS is first marked as running so the force stop has a state to change from true to
        // false.
        device.running.put(MAPS, true);

        click(R.id.btnForceStop);
        assertFalse(device.running.get(MAPS));
        assertEquals(ctx.getString(R.string.was_stopped, "Maps"), toast());

        click(R.id.btnPreventForceStop);
        // Each prevent/allow pair adds MAPS to a named PolicyStore list and then removes it from
        // that same list.
        assertTrue(device.packages("ForceStopBlackList").contains(MAPS));
        click(R.id.btnAllowForceStop);
        assertFalse(device.packages("ForceStopBlackList").contains(MAPS));
    }

    @Test
    public void uninstallRemovesTheAppAndLeaves() throws Exception {
        // Knox removes packages with the platform's own right, which Robolectric looks for here
        shadowOf(pm).getInternalMutablePackageInfo(ctx.getPackageName()).requestedPermissions =
                new String[]{"android.permission.DELETE_PACKAGES"};
        click(R.id.btnUninstall);
        press(DialogInterface.BUTTON_POSITIVE);
        // The uninstall only finishes once the pending callbacks run; the screen then closes,
        // shows the uninstalled toast with the label "Maps", and MAPS is gone.
        shadowOf(pm).doPendingUninstallCallbacks();

        assertTrue(screen.isFinishing());
        assertEquals(ctx.getString(R.string.was_uninstalled, "Maps"), toast());
        assertFalse(AppScreens.installed(ctx, MAPS));
    }

    @Test
    public void networkNotificationAndUpdateRulesAreApplied() throws Exception {
        // From here on Build.MANUFACTURER reads "samsung" for the firewall action.
        ShadowBuild.setManufacturer("samsung");

        click(R.id.btnNetwork);
        // Option 3 of the network list must leave exactly 2 firewall rules for MAPS on
        // ALL_NETWORKS; the count filters on both the rule's package and its interface.
        pick(3);
        settle();
        long blocked = device.firewallRules.stream().filter(r -> MAPS.equals(r.getApplication().getPackageName())
                && r.getNetworkInterface() == Firewall.NetworkInterface.ALL_NETWORKS).count();
        assertEquals(2, blocked);

        click(R.id.btnNotifications);
        // Option 1 of the notification list puts MAPS on the notification blacklist.
        pick(1);
        assertTrue(device.packages("NotificationBlackList").contains(MAPS));

        click(R.id.btnUpdates);
        pick(1);
        assertTrue(device.packages("DisableUpdateBlackList").contains(MAPS));
        click(R.id.btnUpdates);
        // On the updates list, option 1 adds MAPS to the update blacklist and option 0 takes it
        // off again.
        pick(0);
        assertFalse(device.packages("DisableUpdateBlackList").contains(MAPS));
    }

    @Test
    public void appSettingsOpenTheSystemScreenOfTheApp() {
        click(R.id.btnAppDetails);

        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must target this package through a "package:" URI.
        assertEquals(Uri.parse("package:" + MAPS), settings.getData());
    }

    @Test
    public void extractsAndSharesTheApk() throws Exception {
        click(R.id.btnExtract);
        // The APK is named after the app label, not the package, under the APK folder of external
        // files.
        File apk = new File(new File(ctx.getExternalFilesDir(null), "APK"), "Maps.apk");
        Dialog export = dialogWith(R.id.txtExported);
        assertEquals(ctx.getString(R.string.txtExported, apk.toString()),
                ((TextView) export.findViewById(R.id.txtExported)).getText().toString());

        export.findViewById(R.id.btnSave).performClick();
        // After Save the file holds exactly the bytes the installed MAPS package was given, "apk
        // of com.example.maps".
        assertEquals("apk of " + MAPS, new String(Files.readAllBytes(apk.toPath())));

        export.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("APK/Maps.apk"));
    }

    @Test
    public void wipesTheAppsData() throws Exception {
        click(R.id.btnWipeAppData);
        // Wiping needs the positive answer to the confirmation dialog; success is reported only by
        // the actionSuccess toast.
        press(DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals(ctx.getString(R.string.actionSuccess), toast());
    }

    @Test
    public void renamesTheAppAndGivesItAnotherAppsIcon() throws Exception {
        click(R.id.btnChangeName);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename field is found by searching the dialog's content tree, since the test uses no
        // id for it.
        EditText name = findEditText(rename.findViewById(android.R.id.content));
        name.setText("Atlas");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Atlas", device.appNames.get(MAPS));

        click(R.id.btnChangeIcon);
        settle();
        Dialog icons = dialogWith(R.id.edtAppList);
        ((EditText) icons.findViewById(R.id.edtAppList)).setText("Notes");
        icons.findViewById(R.id.btnIconChange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.appIcons.get(MAPS));
        assertEquals(ctx.getString(R.string.changedIcon), AppScreens.message());
    }

    @Test
    public void protectsTheAppFromUninstallAndDataClear() throws Exception {
        // Uninstall protection and data-clear protection each use their own PolicyStore list, so
        // each pair is checked separately.
        click(R.id.btnPreventUninstall);
        assertTrue(device.packages("UninstallationDisabled").contains(MAPS));
        click(R.id.btnAllowUninstall);
        assertFalse(device.packages("UninstallationDisabled").contains(MAPS));

        click(R.id.btnPreventDataClear);
        assertTrue(device.packages("ClearDataBlackList").contains(MAPS));
        click(R.id.btnAllowDataClear);
        assertFalse(device.packages("ClearDataBlackList").contains(MAPS));
    }

    /**
     * Depth-first search returning the first EditText in pre-order, or null when the tree has
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
