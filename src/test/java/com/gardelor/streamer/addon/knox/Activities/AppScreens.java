package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AdTables;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.AppDatabaseProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the app-manager tests share: the gates passed, packages on the device, touches and waits. */
public final class AppScreens {
    public static final String DID = "a1b2c3d4e5f60718";

    private AppScreens() {
    }

    /** Logged in as the seeded user on its first device, licence flag set, admin active, ELM on. */
    public static ShieldPreferences passGates(Context ctx) {
        ShieldPreferences prefs = new ShieldPreferences(ctx);
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
        prefs.setAuthToken("3f9c2a7d5e1b4c08a6d2e9f17b3c5a40");
        prefs.putString(DID, "did");
        prefs.setKnoxValid(true);
        prefs.setElm(true);
        prefs.setAdmin(true);
        prefs.putBoolean(true, "dontShowAppIntro");
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(ctx, AdminReceiver.class));
        return prefs;
    }

    /** Installs a package with a label and the given activities (and an APK file of its own when apk). */
    public static void install(Context ctx, String pkg, String label, boolean system, boolean apk, String... activities) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        if (apk) {
            File file = new File(ctx.getCacheDir(), pkg + ".apk");
            Files.write(file.toPath(), ("apk of " + pkg).getBytes());
            pi.applicationInfo.sourceDir = file.getPath();
            pi.applicationInfo.publicSourceDir = file.getPath();
        }
        pi.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            ActivityInfo ai = new ActivityInfo();
            ai.packageName = pkg;
            ai.name = activities[i];
            ai.nonLocalizedLabel = activities[i].substring(activities[i].lastIndexOf('.') + 1);
            ai.applicationInfo = pi.applicationInfo;
            pi.activities[i] = ai;
        }
        pi.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.READ_CONTACTS"};
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        shadowOf(ctx.getPackageManager()).setApplicationIcon(pkg,
                new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** The app list loads its first 15 icons at once: a device has at least as many apps. */
    public static void fill(Context ctx) throws Exception {
        for (int i = 0; i < 13; i++) {
            install(ctx, "com.example.tool" + i, "Tool " + i, false, false);
        }
    }

    public static boolean installed(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds: the app's work runs on its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Lets posted work and short background threads finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View row(RecyclerView list, String pkg) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.Apk_Package_Name)).getText().toString().equals(pkg)) {
                return child;
            }
        }
        return null;
    }

    /** A finger down on the app's row and up again, after a second when longPress. */
    public static void touch(RecyclerView list, String pkg, boolean longPress) {
        View row = row(list, pkg);
        assertNotNull(pkg + " is listed", row);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the latest dialog's button (an AlertDialog's BUTTON_POSITIVE etc.). */
    public static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog showing a view with that id (the signing-certificate alert shows too). */
    public static Dialog dialogWith(int viewId) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The message of the latest dialog, "" when it has none. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** Picks an entry of the latest dialog's item list. */
    public static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail screen as a tap on the app's row in the app manager opens it. */
    public static PackageManagerDetail openDetail(Context ctx, String pkg) throws Exception {
        PackageManagerActivity manager = Robolectric.buildActivity(PackageManagerActivity.class).setup().get();
        RecyclerView list = manager.findViewById(R.id.recycleView);
        waitFor(() -> row(list, pkg) != null);
        touch(list, pkg, false);
        Intent detail = shadowOf(manager).getNextStartedActivity();
        assertNotNull(detail);
        PackageManagerDetail screen = Robolectric.buildActivity(PackageManagerDetail.class, detail).setup().get();
        settle();
        return screen;
    }

    /**
     * A fresh start with the app installed (with the given activities): its detail screen as the tap
     * on its row starts it, a controller not yet set up.
     */
    public static ActivityController<PackageManagerDetail> detailScreen(Context ctx, String pkg, String label, String... activities) throws Exception {
        forgetSingletons();
        passGates(ctx);
        fill(ctx);
        install(ctx, pkg, label, false, false, activities);
        return Robolectric.buildActivity(PackageManagerDetail.class, openDetail(ctx, pkg).getIntent());
    }

    /**
     * AppManager and the database are one per process, and FileProvider keeps the file roots it
     * read (each test has other directories): each test starts without them.
     */
    public static void forgetSingletons() throws Exception {
        settle();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        AdTables.forgetAppManager();
        Field provider = AppDatabaseProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        AppDatabaseProvider db = (AppDatabaseProvider) provider.get(null);
        if (db != null) {
            db.getDatabase().close();
            provider.set(null, null);
        }
    }
}
