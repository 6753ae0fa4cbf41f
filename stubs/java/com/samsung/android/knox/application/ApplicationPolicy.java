// Stand-in for the Samsung Knox SDK's ApplicationPolicy. App enabled state, component state, start, force-stop,
// data wipe, uninstall, memory, size and launch counts go through the platform (PackageManager, ActivityManager,
// StorageStatsManager, UsageStatsManager); PolicyStore keeps the rest: the package blacklists, uninstall-disabled
// apps, changed app names and icons, runtime permission states and the battery-optimisation whitelist.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Process;
import android.os.storage.StorageManager;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.PolicyStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records most policy in the shared PolicyStore and passes app control to platform services.
 * Unlike Knox, nothing recorded here is enforced on the device, and the platform calls carry only
 * this app's own permissions.
 */
public class ApplicationPolicy {
    private static final long MONTH_MS = 30L * 24 * 60 * 60 * 1000;
    private final Context context;
    private final PackageManager pm;
    private final PolicyStore store;

    public ApplicationPolicy(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
        this.store = PolicyStore.of(context);
    }

    public boolean isApplicationRunning(String pkg) {
        // A flag set by startApp or stopApp wins over the platform's process list, so an app
        // started here reads as running even after it exits.
        Boolean set = store.running.get(pkg);
        if (set != null) return set;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        return processes != null && processes.stream().anyMatch(p -> isProcessOf(p, pkg));
    }

    public boolean startApp(String pkg, String activity) {
        Intent intent = activity == null ? pm.getLaunchIntentForPackage(pkg) : new Intent(Intent.ACTION_MAIN).setClassName(pkg, activity);
        if (intent == null || !getApplicationStateEnabled(pkg)) return false;
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        store.running.put(pkg, true);
        return true;
    }

    public boolean stopApp(String pkg) {
        if (!installed(pkg)) return false;
        activityManager().forceStopPackage(pkg);
        store.running.put(pkg, false);
        return true;
    }

    public boolean uninstallApplication(String pkg, boolean keepData) {
        if (!installed(pkg)) return false;
        // The platform removes the package after this returns and then tells the observer.
        pm.deletePackage(pkg, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
            }
        }, keepData ? PackageManager.DELETE_KEEP_DATA : 0);
        return true;
    }

    public boolean wipeApplicationData(String pkg) {
        return installed(pkg) && activityManager().clearApplicationUserData(pkg, null);
    }

    /** The stand-in can't place a package on the platform: it accepts an archive the platform can read. */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return pm.getPackageArchiveInfo(apkPath, 0) != null;
    }

    /** As installApplication, for an archive of a package that is installed. */
    public boolean updateApplication(String apkPath) {
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, 0);
        return archive != null && installed(archive.packageName);
    }

    public boolean setDisableApplication(String pkg) {
        return setEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public boolean setEnableApplication(String pkg) {
        return setEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public boolean getApplicationStateEnabled(String pkg) {
        if (!installed(pkg)) return false;
        try {
            int setting = pm.getApplicationEnabledSetting(pkg);
            return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    && pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
        } catch (IllegalArgumentException | PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean setApplicationComponentState(ComponentName component, boolean enable) {
        try {
            pm.setComponentEnabledSetting(component, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    public boolean getApplicationComponentState(ComponentName component) { return pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; }

    public boolean preventNewAdminInstallation(boolean prevent) {
        return store.allow("NewAdminInstallation", !prevent);
    }

    public boolean setApplicationInstallationMode(int mode) {
        // Recorded only: unlike Knox, the installation and notification modes here change no
        // behaviour on the device.
        store.values.put("ApplicationInstallationMode", mode);
        return true;
    }

    public boolean setApplicationNotificationMode(int mode) {
        store.values.put("ApplicationNotificationMode", mode);
        return true;
    }

    public void setApplicationUninstallationDisabled(String pkg) {
        // Only getApplicationUninstallationEnabled reads this list back; uninstallApplication and
        // the platform ignore it, unlike Knox, which blocks uninstalling a listed app.
        store.packages("UninstallationDisabled").add(pkg);
    }

    public void setApplicationUninstallationEnabled(String pkg) {
        store.packages("UninstallationDisabled").remove(pkg);
    }

    public boolean getApplicationUninstallationEnabled(String pkg) {
        return !store.packages("UninstallationDisabled").contains(pkg);
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        // The blacklists are recorded only; stopApp, wipeApplicationData and startApp never
        // consult them, and no platform action is blocked as it would be under Knox.
        return addTo("ForceStopBlackList", packages);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return removeFrom("ForceStopBlackList", packages);
    }

    public boolean addPackagesToClearDataBlackList(List<String> packages) {
        return addTo("ClearDataBlackList", packages);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packages) {
        return removeFrom("ClearDataBlackList", packages);
    }

    public boolean addPackagesToDisableUpdateBlackList(List<String> packages) {
        return addTo("DisableUpdateBlackList", packages);
    }

    public boolean removePackagesFromDisableUpdateBlackList(List<String> packages) {
        return removeFrom("DisableUpdateBlackList", packages);
    }

    public List<String> getPackagesFromDisableUpdateBlackList() {
        return new ArrayList<>(store.packages("DisableUpdateBlackList"));
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return addTo("NotificationBlackList", packages);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return removeFrom("NotificationBlackList", packages);
    }

    public List<String> getPackagesFromPreventStartBlackList() {
        return new ArrayList<>(store.packages("PreventStartBlackList"));
    }

    public boolean changeApplicationName(String pkg, String name) {
        if (!installed(pkg)) return false;
        // The name and icon are only kept in PolicyStore; unlike Knox, the launcher still shows
        // the app's own name and icon.
        store.appNames.put(pkg, name);
        return true;
    }

    public boolean changeApplicationIcon(String pkg, byte[] png) {
        if (!installed(pkg)) return false;
        store.appIcons.put(pkg, png);
        return true;
    }

    /** state: 1 granted, 2 denied. Returns 0 when applied. */
    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        // States are only recorded, and the call reports 0 for any input; unlike Knox, no
        // permission is granted or denied on the device.
        Map<String, Integer> states = store.permissions.computeIfAbsent(app.getPackageName(), k -> new HashMap<>());
        synchronized (states) {
            for (String permission : permissions) states.put(permission, state);
        }
        return 0;
    }

    public List<String> getRuntimePermissions(String pkg, int state) {
        List<String> result = new ArrayList<>();
        Map<String, Integer> states = store.permissions.get(pkg);
        if (states != null) {
            synchronized (states) {
                states.forEach((permission, s) -> { if (s == state) result.add(permission); });
            }
        }
        return result;
    }

    /** Returns 1 when the package is on the whitelist. */
    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        // Recorded only; the platform's battery-optimisation settings for the app stay as they
        // were.
        store.packages("BatteryOptimizationWhiteList").add(app.getPackageName());
        return 1;
    }

    /** Bytes of proportional set size of the app's running process; 0 when it isn't running. */
    public long getApplicationMemoryUsage(String pkg) {
        ActivityManager am = activityManager();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return 0;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (!isProcessOf(process, pkg)) continue;
            Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[]{process.pid});
            return info == null || info.length == 0 ? 0 : info[0].getTotalPss() * 1024L;
        }
        return 0;
    }

    /** Code, data and cache bytes of the app; 0 when the platform has no stats for it. */
    public long getApplicationTotalSize(String pkg) {
        try {
            StorageStats stats = context.getSystemService(StorageStatsManager.class)
                    .queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle());
            return stats.getAppBytes() + stats.getDataBytes() + stats.getCacheBytes();
        } catch (PackageManager.NameNotFoundException | IOException e) {
            return 0;
        }
    }

    /** Launches (activity resumes) per app over the last 30 days. */
    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() {
        long now = System.currentTimeMillis();
        UsageEvents events = context.getSystemService(UsageStatsManager.class).queryEvents(now - MONTH_MS, now);
        Map<String, AppInfoLastUsage> usages = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) continue;
            AppInfoLastUsage usage = usages.computeIfAbsent(event.getPackageName(), k -> new AppInfoLastUsage());
            usage.packageName = event.getPackageName();
            usage.launchCountPerMonth++;
        }
        return usages.values().toArray(new AppInfoLastUsage[0]);
    }

    private boolean addTo(String list, List<String> packages) {
        for (String pkg : packages) {
            if (pkg != null) store.packages(list).add(pkg);
        }
        return true;
    }

    private boolean removeFrom(String list, List<String> packages) {
        store.packages(list).removeAll(packages);
        return true;
    }

    private boolean setEnabledSetting(String pkg, int state) {
        if (!installed(pkg)) return false;
        pm.setApplicationEnabledSetting(pkg, state, 0);
        return true;
    }

    private boolean installed(String pkg) {
        try {
            return pkg != null && pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isProcessOf(ActivityManager.RunningAppProcessInfo process, String pkg) {
        return pkg != null && (pkg.equals(process.processName) || (process.pkgList != null && Arrays.asList(process.pkgList).contains(pkg)));
    }

    private ActivityManager activityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
