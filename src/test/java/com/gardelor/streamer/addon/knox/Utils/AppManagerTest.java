/*
 * Robolectric tests of AppManager, which keeps one instance per process, and of ShellExecutor.
 * getApp must fill in a package's stored description whether it is called on the main thread or a
 * worker. It must also read a hidden app's styled label while leaving the app hidden. Long shell
 * output must not stop a command from finishing. After each test both the database and AppManager
 * singletons are cleared so the next test's application gets new ones.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.SpannableString;

import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;


import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * The package installed in the shadow package manager and looked up through getApp.
     */
    private static final String PKG = "com.example.target";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void forget() throws Exception {
        AdTables.forgetDatabase(ctx);
        AdTables.forgetAppManager();
    }

    /** The app detail screen's record: the stored description of that package fills it. */
    @Test
    public void getAppFillsTheStoredDescription() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // applicationInfo is filled in, since this test has getApp read the installed package.
        shadowOf(ctx.getPackageManager()).installPackage(info);
        AppDescription stored = new AppDescription();
        stored.setComName(PKG);
        stored.setAppName("Target");
        stored.setDescription("Does targets.");
        stored.setDeveloper("Example");
        // Room refuses the main thread, so the description is inserted from a worker thread.
        AdTables.offMain(() -> AppDatabaseProvider.getInstance(ctx).getDatabase().appDescriptionDao().insertAndGetId(stored));

        AppManager store = AppManager.getInstance();
        store.init(ctx);
        AppInfo onMain = store.getApp(PKG);
        // The same lookup runs on a worker as well, and both results must carry the stored name,
        // description and developer.
        AppInfo offMainThread = AdTables.offMain(() -> store.getApp(PKG));

        for (AppInfo app : new AppInfo[]{onMain, offMainThread}) {
            assertEquals("Target", app.getAppName());
            assertEquals("Does targets.", app.getDescription());
            assertEquals("Example", app.getDeveloper());
        }
    }

    /** An app the owner hid, labelled with styled text: the detail reads its label and hides it again. */
    @Test
    public void getAppReadsAHiddenAppAndHidesItAgain() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // The label is a SpannableString, and getAppName still has to return the plain text
        // "Target".
        info.applicationInfo.nonLocalizedLabel = new SpannableString("Target");
        shadowOf(ctx.getPackageManager()).installPackage(info);
        DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
        ComponentName owner = DeviceAdmin.getComponentName(ctx);
        // The app is made device owner, both in the shadow and in the preferences, before the
        // package is hidden through DevicePolicyManager.
        shadowOf(dpm).setDeviceOwner(owner);
        new ShieldPreferences(ctx).setOwner(true);
        dpm.setApplicationHidden(owner, PKG, true);

        AppManager store = AppManager.getInstance();
        store.init(ctx);
        AppInfo app = store.getApp(PKG);

        assertEquals("Target", app.getAppName());
        // A hidden app is reported as not enabled, and after getApp has read it the package is
        // still hidden.
        assertFalse(app.isEnabled());
        assertTrue(dpm.isApplicationHidden(owner, PKG));
    }

    /** The shell channel (isAppRunning's ps on a rooted device) finishes on outputs longer than a pipe holds. */
    @Test
    public void shellCommandsWithLongOutputsFinish() throws Exception {
        ExecutorService shell = Executors.newSingleThreadExecutor();
        try {
            // seq writes 100000 lines to stdout; the output must be complete, from the first lines
            // through the last two.
            String lines = shell.submit(() -> ShellExecutor.execute("seq 1 100000", false)).get(20, TimeUnit.SECONDS);
            assertTrue(lines.startsWith("1\n2\n") && lines.endsWith("\n99999\n100000\n"));
            // dd writes 200 × 1024 = 204800 bytes to stderr. The call must still return, and the
            // text it returns is empty.
            String errors = shell.submit(() -> ShellExecutor.execute("dd if=/dev/zero of=/dev/stderr bs=1024 count=200", false))
                    .get(20, TimeUnit.SECONDS);
            assertEquals("", errors);
        } finally {
            // shutdownNow interrupts the worker if a command did not return within its 20 s
            // timeout.
            shell.shutdownNow();
        }
    }
}
