package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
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
        shadowOf(ctx.getPackageManager()).installPackage(info);
        AppDescription stored = new AppDescription();
        stored.setComName(PKG);
        stored.setAppName("Target");
        stored.setDescription("Does targets.");
        stored.setDeveloper("Example");
        AdTables.offMain(() -> AppDatabaseProvider.getInstance(ctx).getDatabase().appDescriptionDao().insertAndGetId(stored));

        AppManager store = AppManager.getInstance();
        store.init(ctx);
        AppInfo onMain = store.getApp(PKG);
        AppInfo offMainThread = AdTables.offMain(() -> store.getApp(PKG));

        for (AppInfo app : new AppInfo[]{onMain, offMainThread}) {
            assertEquals("Target", app.getAppName());
            assertEquals("Does targets.", app.getDescription());
            assertEquals("Example", app.getDeveloper());
        }
    }
}
