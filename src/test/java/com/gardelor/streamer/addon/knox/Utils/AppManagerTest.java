package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
        AppDatabaseProvider.getInstance(ctx).getDatabase().close();
        for (Class<?> holder : new Class<?>[]{AppDatabaseProvider.class, AppManager.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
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
        offMain(() -> AppDatabaseProvider.getInstance(ctx).getDatabase().appDescriptionDao().insertAndGetId(stored));

        AppManager store = AppManager.getInstance();
        store.init(ctx);
        AppInfo onMain = store.getApp(PKG);
        AppInfo offMainThread = offMain(() -> store.getApp(PKG));

        for (AppInfo app : new AppInfo[]{onMain, offMainThread}) {
            assertEquals("Target", app.getAppName());
            assertEquals("Does targets.", app.getDescription());
            assertEquals("Example", app.getDeveloper());
        }
    }
}
