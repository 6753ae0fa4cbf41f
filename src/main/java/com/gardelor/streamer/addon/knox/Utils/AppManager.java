/*
 * Builds and caches AppInfo records for installed packages from PackageManager, covering label,
 * icon, running state and enabled state. When settings.isOwner() and hiddenApps reports a package
 * as hidden, that package is enabled just long enough to be read and then disabled again.
 * init(Context) must run before any other method, because it sets context, logger, settings,
 * hiddenApps and packageHelper. The bulk loaders and the fill methods store the list they build or
 * receive in appList, which getCount, setApp and getAppList then read. The heavier calls are timed
 * with Firebase Performance traces.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.gardelor.streamer.addon.knox.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;
import app.knox.KnoxPackageManager;
import policy.AppHideManager;

public class AppManager {
    /**
     * Packages that getAppLabel could not find and that hiddenApps does not report as hidden.
     * Entries are only ever added here. loadApps leaves these packages out of its result.
     */
    private final List<String> ghostApps = new ArrayList<>();
    private Context context;
    private AppLogger logger;
    private KnoxPackageManager packageHelper;
    private AppHideManager hiddenApps;
    /**
     * The list most recently built by loadApps or loadAppsBase, or passed to fillNames,
     * fillRunning or fillIcons. It holds AppInfo objects and is shared by getCount, setApp and
     * getAppList.
     */
    private ArrayList appList;
    private FileStore settings;
    private int index = 0;
    /**
     * Filled by initNoRunList only when settings.isElm(). It stays null otherwise, and
     * isAppEnabled tries to fill it again while it is null.
     */
    private List noRunList;

    /**
     * Created on the first call to getInstance. init must still be called on it before use.
     */
    private static AppManager instance;
    /**
     * Reads the label, icon, running state, system and external-storage flags, and enabled state
     * for one application. Any exception is logged and gives null, after the app is hidden again
     * if it was unhidden here. loadApps calls this for each installed application.
     */
    private AppInfo loadAppInfo(ApplicationInfo ai) {
        Trace myTrace = FirebasePerformance.startTrace("getAppLoad");
        AppInfo info;
        boolean hidden = false;
        try {
            // Hidden apps are briefly re-enabled so their info can be read
            if (settings.isOwner() && hiddenApps.isAppHidden(ai.packageName)) {
                hiddenApps.enableApp(ai.packageName);
                hidden = true;
            }
            if (ai != null) {
                info = new AppInfo();

                info.setAppName(getAppLabel(ai.packageName));
                info.setAppPackage(ai.packageName);
                info.setIcon(getAppIcon(ai.packageName));
                info.setRunning(isAppRunning(info.getAppPackage()));
                // Bit test on the flags mask: the field is true only when the FLAG_SYSTEM bit is
                // set in ai.flags.
                info.setSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                info.setExStorage((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
                // A hidden app is enabled at this point only for the reads above, so checking it
                // would report it as enabled. It is disabled again instead and recorded as
                // disabled.
                if (!hidden) {
                    info.setEnabled(isAppEnabled(info.getAppPackage()));
                } else {
                    hiddenApps.disableApp(ai.packageName);
                    info.setEnabled(false);
                }
            } else
                info = null;
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getAppLoad: ", e);
            // Hides the app again so that a failed read does not leave it enabled.
            if (hidden)
                hiddenApps.disableApp(ai.packageName);
            info = null;
        } finally {
            myTrace.stop();
        }
        return info;
    }

    /**
     * Cheaper variant of loadAppInfo. It uses "-" as the name, a placeholder icon and a running
     * state of false, and adds the source directory. It skips the label, icon and process lookups,
     * which fillNames, fillIcons and fillRunning can perform afterwards on the list.
     */
    private AppInfo loadAppInfoBase(ApplicationInfo ai) {
        Trace myTrace = FirebasePerformance.startTrace("getAppLoadBase");
        AppInfo info;
        boolean hidden = false;
        try {
            if (settings.isOwner() && hiddenApps.isAppHidden(ai.packageName)) {
                hiddenApps.enableApp(ai.packageName);
                hidden = true;
            }
            if (ai != null) {
                info = new AppInfo();
                info.setAppName("-");
                info.setAppPackage(ai.packageName);
                info.setSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                info.setExStorage((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
                info.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_launcher_background));
                info.setEnabled(true);
                info.setSourceDir(ai.sourceDir);
                info.setRunning(false);
                if (!hidden) {
                    info.setEnabled(isAppEnabled(info.getAppPackage()));
                } else {
                    hiddenApps.disableApp(ai.packageName);
                    info.setEnabled(false);
                }
            } else
                info = null;
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getAppLoad: ", e);
            info = null;
        } finally {
            myTrace.stop();
        }
        return info;
    }

    public static AppManager getInstance() {
        if (instance == null)
            instance = new AppManager();
        return instance;
    }

    /**
     * Replaces each name with getAppLabel's result. An exception stops the loop, so entries after
     * the failing one keep their old names. The list becomes appList in either case.
     */
    public ArrayList fillNames(ArrayList list) {
        Trace myTrace = FirebasePerformance.startTrace("getAppNames");
        try {
            for (AppInfo app : (ArrayList<AppInfo>) list) {
                app.setAppName(getAppLabel(app.getAppPackage()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadNames", e);
        }
        appList = list;
        myTrace.stop();
        return list;
    }

    public ArrayList fillRunning(ArrayList list) {
        Trace myTrace = FirebasePerformance.startTrace("getAppRunning");
        try {
            // appList is set before the loop, so it is replaced even if an entry fails.
            appList = list;
            for (AppInfo app : (ArrayList<AppInfo>) list) {
                app.setRunning(isAppRunning(app.getAppPackage()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadRunning", e);
        }
        myTrace.stop();
        return list;
    }

    /**
     * Replaces one entry of the shared appList. A null appList or an out-of-range position is
     * logged instead of thrown.
     */
    public void setApp(AppInfo app, int position) {
        try {
            appList.set(position, app);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "setApp", e);
        }
    }

    public AppManager() {
    }

    /**
     * Keeps the application context, so a passed Activity is not held. Each helper is created only
     * once, so a repeated call keeps the existing helpers but replaces context and reloads
     * noRunList.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();

        if (logger == null)
            logger = new AppLogger(this.context);
        if (settings == null)
            settings = new FileStore(this.context);
        if (hiddenApps == null)
            hiddenApps = new AppHideManager(this.context);

        if (packageHelper == null)
            packageHelper = new KnoxPackageManager(this.context);
        initNoRunList();

    }

    /**
     * Sorts in place, case-insensitively by name. If an entry is not an AppInfo or has a null
     * name, the exception is logged as a warning and the list is returned in whatever order it is
     * in at that point.
     */
    public ArrayList sortApps(ArrayList list) {
        Trace myTrace = FirebasePerformance.startTrace("sortApps");
        try {
            Collections.sort(list, (o1, o2) -> compareAppsByName((AppInfo) o1, (AppInfo) o2));
        } catch (Exception e) {
            logger.logWarning("shieldx_AppsManager", "Unable to Sort: " + e);
        }
        myTrace.stop();
        return list;
    }

    /**
     * Looks up the stored AppDescription for the package in the app database. Any exception is
     * logged and gives null. getApp runs this off the main thread.
     */
    public AppDescription getAppRecord(String pkg) {
        AppDescription data;
        Trace myTrace = FirebasePerformance.startTrace("checkDB");
        try {
            data = AppDatabaseProvider.getInstance(context.getApplicationContext()).getDatabase().appDescriptionDao().getByComName(pkg);
        } catch (Exception e) {
            logger.logEncryptedError("shieldx_AppsManager", "checkDBAppName: " + e);
            data = null;
        }
        myTrace.stop();
        return data;
    }

    /**
     * On API 24 and later, MATCH_DISABLED_COMPONENTS takes the place of GET_DISABLED_COMPONENTS,
     * so both branches include disabled activities. A missing package throws NameNotFoundException
     * to the caller.
     */
    public ActivityInfo[] getActivities(String pkg) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
        } else {
            info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
        }
        return info.activities;
    }

    /**
     * Builds a detailed AppInfo that adds install source, first-install and last-update times,
     * version and source directory. If a stored record exists, its name, description and developer
     * override the system values. If the package is missing or reading fails, the result carries
     * only the package name, used as both package and name.
     */
    public AppInfo getApp(String pkg) {
        AppInfo info = new AppInfo();
        // A one-element array, so that the anonymous thread can store its result in a local that
        // the thread has captured.
        AppDescription[] appDesc = {new AppDescription()};
        boolean hidden = false;
        Trace myTrace = FirebasePerformance.startTrace("getApp");
        try {
            if (settings.isOwner() && hiddenApps.isAppHidden(pkg)) {
                hiddenApps.enableApp(pkg);
                hidden = true;
            }
            // Throws NameNotFoundException for a package that is not installed, which jumps to the
            // fallback below.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);

            if (pi != null) {

                // The database lookup must not run on the main thread
                Thread dataThread = null;
                // Off the main thread, the lookup runs inline. On the main thread, it runs on a
                // worker thread alongside the PackageManager reads below and is joined before its
                // result is used.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    appDesc[0] = getAppRecord(pkg);
                } else {
                    dataThread = new Thread() {
                        @Override
                        public void run() {
                            appDesc[0] = getAppRecord(pkg);
                        }
                    };
                    dataThread.start();
                }
                info.setInstallSource(context.getPackageManager().getInstallerPackageName(pi.packageName));
                info.setAppInstall(pi.firstInstallTime);
                info.setAppUpdate(pi.lastUpdateTime);
                info.setAppName(getAppLabel(pi.packageName));
                info.setAppPackage(pi.packageName);
                info.setIcon(getAppIcon(pi.packageName));
                info.setRunning(isAppRunning(info.getAppPackage()));
                info.setVersion(pi.versionName);
                info.setSourceDir(ai.sourceDir);
                info.setSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                info.setExStorage((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
                // Waits for the worker so that appDesc[0] is final before it is read. An
                // InterruptedException falls into the generic catch and the fallback.
                if (dataThread != null)
                    dataThread.join();
                // Null when getAppRecord failed. The system values set above are then kept.
                if (appDesc[0] != null) {
                    logger.logDebug("shieldx_AppsManager", "Pulling from DB");
                    info.setAppName(appDesc[0].getAppName());
                    info.setDescription(appDesc[0].getDescription());
                    info.setDeveloper(appDesc[0].getDeveloper());
                }
                if (!hidden) {
                    info.setEnabled(isAppEnabled(info.getAppPackage()));
                } else {
                    hiddenApps.disableApp(pkg);
                    info.setEnabled(false);
                }
                // The success path stops the trace here, because it returns before the shared stop
                // further down.
                myTrace.stop();
                return info;

            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.logInfo("shieldx_AppsManager", "getApp: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getApp", e);
        }
        // Reached when the package is missing or reading failed. An app unhidden above is hidden again.
        if (hidden)
            hiddenApps.disableApp(pkg);
        info.setAppPackage(pkg);
        info.setAppName(pkg);
        myTrace.stop();
        return info;
    }

    public String getCertificate(String packageName) {

        StringBuilder certInfo = new StringBuilder();
        logger.logDebug("shieldx_AppsManager","Cert: "+  certInfo);
        return "-";
    }

    /**
     * Returns the system icon for the package, or the launcher-background drawable when the
     * package is not found.
     */
    public Drawable getAppIcon(String pkg) {
        Drawable logo = null;
        Trace myTrace = FirebasePerformance.startTrace("getAppIconByPackageName");
        try {
            logo = context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException me) {
            logo = ContextCompat.getDrawable(context, R.drawable.ic_launcher_background);
        }
        myTrace.stop();
        return logo;
    }

    /**
     * Returns the system label, or the package name when the package is missing or the label is
     * empty. Off the main thread, a package-name label is replaced by the stored name if that name
     * is longer than 3 characters. For example, a stored "Maps" is used and a stored "App" is not.
     * A missing package that is not hidden is added to ghostApps.
     */
    public String getAppLabel(String pkg) {
        String label = null;

        Trace myTrace = FirebasePerformance.startTrace("getApplicationLabelByPackageName");
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            // On API 24 and later, disabled apps are included so they still get a label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ai = pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
            } else {
                ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            }
            label = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.logWarning("shieldx_AppsManager", "GetAppNameByLabel NotFound: " + pkg);
            // Hidden packages are not recorded as ghosts, even when PackageManager cannot find
            // them.
            if (!hiddenApps.isAppHidden(pkg)) {
                logger.logWarning("shieldx_AppsManager", "Ghost app");
                ghostApps.add(pkg);
            }
            label = pkg;

        }
        // TextUtils.isEmpty also covers a null label, so label is non-null from here on.
        if (TextUtils.isEmpty(label) || label.equals(""))
            label = pkg;
        // Fall back to the stored label when the system has none
        if (label.equals(pkg) && Looper.myLooper() != Looper.getMainLooper()) {

            try {
                // Runs only off the main thread, because this is a database read. A failure keeps
                // the package-name label.
                String dbLabel  = AppDatabaseProvider.getInstance(context.getApplicationContext()).getDatabase().appDescriptionDao().getAppName(pkg);
                if(!TextUtils.isEmpty(dbLabel) && !dbLabel.equals("") && dbLabel.length() > 3)
                    label = dbLabel;
            } catch (Exception e) {
                logger.logException("shieldx_AppsManager", "getAppLabelByPackageName: " + pkg, e);
            }
        }
        myTrace.stop();
        return label;
    }

    public int getCount() {
        if (appList != null)
            return appList.size();
        else
            return 0;
    }

    /**
     * Sets the icon of only the first page entries, and leaves appList unchanged. A page larger
     * than the list size throws IndexOutOfBoundsException from list.get.
     */
    public ArrayList loadIcons(ArrayList list, int page) {
        for (int i = 0; i < page; i++) {
            AppInfo app = (AppInfo) list.get(i);
            app.setIcon(getAppIcon(app.getAppPackage()));
            list.set(i, app);
        }
        return list;
    }

    public ArrayList fillIcons(ArrayList list) {
        Trace myTrace = FirebasePerformance.startTrace("getAppIcons");
        try {
            // The list becomes appList before the icons are loaded, even if loading fails partway.
            appList = list;
            for (AppInfo app : (ArrayList<AppInfo>) list) {
                app.setIcon(getAppIcon(app.getAppPackage()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getIcons: ", e);
        }
        myTrace.stop();
        return list;
    }

    /**
     * Runs only when settings.isElm(). On failure, noRunList keeps its previous value, which is
     * null on the first call.
     */
    public void initNoRunList() {
        if (settings.isElm()) {
            try {
                noRunList = packageHelper.getPreventStartBlacklist();
            } catch (Exception e) {
                logger.logWarning("shieldx_AppsManager", "initNoRun was null");
            }
        }
    }

    /**
     * Returns packageHelper's install result. Any exception is logged and gives false.
     */
    public boolean installFile(String filePath) {
        boolean status;
        try {
            status = packageHelper.installApp(filePath);
        } catch (Exception e) {
            logger.logWarning("shieldx_AppsManager", "Error Installing file");
            status = false;
        }
        return status;
    }

    /**
     * Starts at true, and each check can only turn it false: hidden by the owner, on the no-run
     * list in isElm mode, or PackageManager reporting DISABLED or DISABLED_USER. An exception
     * keeps the value reached so far. For example, an unknown package throws
     * IllegalArgumentException at the setting lookup, and the result comes from the earlier checks
     * alone.
     */
    public boolean isAppEnabled(String pkg) {
        boolean enabled = true;
        try {
            if (settings.isOwner() && hiddenApps.isAppHidden(pkg)) {
                enabled = false;
                logger.logDebug("shieldx_AppsManager", pkg + " is v3 disabled");
            }
            // Loads the no-run list on demand when it was not available at init.
            if (settings.isKnoxValid() && noRunList == null) {
                initNoRunList();
                logger.logWarning("shieldx_AppsManager", "NoRun was null");
            }

            if (settings.isElm() && noRunList != null && noRunList.contains(pkg)) {
                enabled = false;
                logger.logDebug("shieldx_AppsManager", pkg + " is on No run list");
            }
            // The DEFAULT and ENABLED states leave the result unchanged.
            int enabledState = context.getPackageManager().getApplicationEnabledSetting(pkg);
            if (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                enabled = false;
                logger.logDebug("shieldx_AppsManager", pkg + " is disabled");
            }

        } catch (IllegalArgumentException | NullPointerException e) {
            logger.logWarning("shieldx_AppsManager", "isAppEnabled: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "isAppEnabled", e);
        }
        return enabled;
    }

    /**
     * True when the owner has hidden the package. Otherwise, the result is whether PackageManager
     * finds the package installed.
     */
    public boolean isAppHidden(String pkg) {
        if (settings.isOwner() && hiddenApps.isAppHidden(pkg)) {
            return true;
        }
        return isPackageInstalled(pkg, context.getPackageManager());
    }

    /**
     * Chooses its source by mode: false for an owner-hidden app, the Knox package helper in isElm
     * mode, and ps output through su in root mode. Otherwise it uses ActivityManager's running
     * processes, where only a process name that exactly equals the package counts.
     */
    public boolean isAppRunning(String pkg) {
        if (settings.isOwner() && hiddenApps.isAppHidden(pkg)) {
            return false;
        } else if (settings.isElm()) {
            return new KnoxPackageManager(context).isAppRunning(pkg);
        } else if (settings.isRoot()) {
            // The pipe needs a shell, which only the asRoot path provides. Any output line that
            // contains the package name as a substring counts as running.
            String result = ShellExecutor.execute("ps | grep " + pkg, true);
            return result.contains(pkg);
        }

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
            // A null process list throws inside the try, is logged and gives false.
            for (ActivityManager.RunningAppProcessInfo process : procInfos) {
                if (pkg.equals(process.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.logDebug("shieldx_AppsManager", "isAppRunning: " + e);
        }
        return false;
    }

    /**
     * Lists installed applications, including disabled ones and those uninstalled but kept with
     * data. Disabled apps hidden by the owner are enabled for reading, marked disabled and hidden
     * again. Ghost packages are left out, and the result is sorted by name and stored as appList.
     */
    public ArrayList loadApps() {
        ArrayList allApps = new ArrayList();
        Trace myTrace = FirebasePerformance.startTrace("loadAppsNew");
        PackageManager pm = context.getPackageManager();
        // This local shadows the appList field, which is why the result is stored through
        // this.appList below.
        List<ApplicationInfo> appList;
        AppInfo app = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appList = pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
        } else {
            appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        try {
            for (ApplicationInfo ai : appList) {
                // Only a disabled app that hiddenApps reports as hidden takes this path. Other
                // apps go straight to loadAppInfo.
                if (settings.isOwner() && !ai.enabled && hiddenApps.isAppHidden(ai.packageName)) {
                    if (hiddenApps.enableApp(ai.packageName)) {
                        app = loadAppInfo(ai);
                        if (app != null)
                            app.setEnabled(false);
                        else
                            logger.logWarning("shieldx_AppsManager", "loadApps: I was unhidden but return null from getAppLoad");
                        if (!hiddenApps.disableApp(ai.packageName))
                            logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't re-hidden");
                    } else {
                        app = null;
                        logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't un-hidden");
                    }
                } else
                    app = loadAppInfo(ai);

                // getAppLabel, called inside loadAppInfo, adds a package to ghostApps when it is
                // not found. A package found missing while being read is therefore skipped here.
                if(!ghostApps.contains(ai.packageName))
                    allApps.add(app);
            }
            Collections.sort(allApps, (o1, o2) -> compareAppsByName((AppInfo) o1, (AppInfo) o2));
        } catch (ConcurrentModificationException e) {
            logger.logDebug("shieldx_AppsManager", "loadsApps: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadApps", e);
        }
        this.appList = allApps;
        myTrace.stop();
        return allApps;
    }

    /**
     * Same enumeration as loadApps, but using the cheaper loadAppInfoBase, with no ghost filtering
     * and no sorting. Hidden apps get their real label, icon and install source here, because
     * those can be read only while the app is enabled.
     */
    public ArrayList loadAppsBase() {
        ArrayList allApps = new ArrayList();
        Trace myTrace = FirebasePerformance.startTrace("loadAppsBase");
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList;
        AppInfo app = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appList = pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
        } else {
            appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        try {
            for (ApplicationInfo ai : appList) {
                if (settings.isOwner() && !ai.enabled && hiddenApps.isAppHidden(ai.packageName)) {
                    if (hiddenApps.enableApp(ai.packageName)) {
                        app = loadAppInfoBase(ai);
                        if (app != null) {
                            app.setAppName(getAppLabel(ai.packageName));
                            app.setIcon(getAppIcon(ai.packageName));
                            app.setEnabled(false);
                            app.setInstallSource(context.getPackageManager().getInstallerPackageName(ai.packageName));
                        } else
                            logger.logWarning("shieldx_AppsManager", "loadApps: I was unhidden but return null from getAppLoad");
                        if (!hiddenApps.disableApp(ai.packageName))
                            logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't re-hidden");
                    } else {
                        app = null;
                        logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't un-hidden");
                    }
                } else
                    app = loadAppInfoBase(ai);
                allApps.add(app);
            }

        } catch (ConcurrentModificationException e) {
            logger.logDebug("shieldx_AppsManager", "loadsApps: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadApps", e);
        }
        this.appList = allApps;
        myTrace.stop();
        return allApps;
    }

    /**
     * A package counts as installed when getApplicationInfo does not throw NameNotFoundException.
     */
    private boolean isPackageInstalled(String pkgName, PackageManager pm) {
        boolean found = false;
        try {
            pm.getApplicationInfo(pkgName, 0);
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return found;
    }

    /**
     * Case-insensitive comparison, so "apple" sorts before "Banana".
     */
    private static int compareAppsByName(AppInfo appA, AppInfo appB) {
        return appA.getAppName().compareToIgnoreCase(appB.getAppName());
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the shared list itself, so changes made by a caller are seen by getCount and setApp.
     */
    public ArrayList getAppList() {
        return appList;
    }

    public int getIndex() {
        return index;
    }
}
