/*
 * Exposes Knox ApplicationPolicy operations on single packages and components: start, stop,
 * install, update, uninstall, enable or disable, blacklist membership and usage queries. The
 * constructor runs canKnox again and, on success, caches the EnterpriseDeviceManager and its
 * ApplicationPolicy in fields that every method uses. Methods guard that shared policy in one of
 * three ways: they check knoxAvailable from the base class, they call refreshAppPolicy when the
 * policy is null, or they use it directly, which requires the constructor to have set it. Single
 * package names are wrapped in one-element lists for the list-based policy calls. Most failures
 * are logged and mapped to false, 0, -1 or null.
 */
package app.knox;

import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.List;

public class KnoxPackageManager extends KnoxBase {
    EnterpriseDeviceManager enterpriseManager;
    ApplicationPolicy appPolicy;
    /**
     * Per-month usage cache filled on the first getLaunchCountPerMonth call. Nothing in this class
     * clears it, so later calls reuse that first snapshot.
     */
    private AppInfoLastUsage[] appUsages;

    public KnoxPackageManager(Context context) {
        super(context);
        try {
            // Checks canKnox again rather than knoxAvailable, so appPolicy stays null when the
            // admin or validity check fails at this point.
            if (canKnox()) {
                enterpriseManager = EnterpriseDeviceManager.getInstance(this.context);
                appPolicy = enterpriseManager.getApplicationPolicy();
            }
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "AppMgmt" , e);
        }
    }

    /**
     * Creates the device manager first if needed. Any exception is only logged, so appPolicy may
     * be left null or unchanged.
     */
    private void refreshAppPolicy(){
        try {
            if(enterpriseManager == null) refreshEnterpriseManager();
            appPolicy = enterpriseManager.getApplicationPolicy();
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "getAppPolicy" ,e);
        }
    }

    private void refreshEnterpriseManager(){
        try {
            enterpriseManager = EnterpriseDeviceManager.getInstance(context);
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "getEdm" ,e);
        }
    }

    public boolean isAppRunning(String packageName){
        if(knoxAvailable){
            return appPolicy.isApplicationRunning(packageName);
        }
        return false;
    }


    /**
     * Returns launchCountPerMonth for the first entry whose packageName matches. It returns -1
     * when Knox is unavailable, the policy gives no array, no entry matches or a SecurityException
     * occurs. For example, with cached entries a (12) and b (3), asking for b returns 3 and asking
     * for c returns -1.
     */
    public int getLaunchCountPerMonth(String packageName) {
        if (knoxAvailable){
            try {
                if(appUsages == null) {
                    logger.logDebug("shieldx_knox_packageMgmt", "monthly Launcher, List was NUll");
                    appUsages = appPolicy.getAvgNoAppUsagePerMonth();
                }
                // The policy may return null. The cache then stays null and the fetch is retried
                // on the next call.
                if (appUsages == null) { return -1; }

                for(AppInfoLastUsage app: appUsages){
                    if(app.packageName.equals(packageName)){
                            return app.launchCountPerMonth;
                    }
                }
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: "+ e);
            }
        }
        return -1;
    }

    public boolean preventNewAdminInstallation(boolean status) {
        try {
            return appPolicy.preventNewAdminInstallation(status);
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "preventNewAdmin" ,e);
        }
        return false;
    }

    /**
     * Disables uninstallation, then reads the setting back, returning true only if uninstall is
     * now reported as disabled.
     */
    public boolean preventUninstall(String packageName) {
        if (packageName != null) {
            try {
                if(appPolicy == null) refreshAppPolicy();
                appPolicy.setApplicationUninstallationDisabled(packageName);
                return !appPolicy.getApplicationUninstallationEnabled(packageName);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_knox_packageMgmt", "preventUninstall" ,e);
            }
        }
        return false;
    }

    /**
     * Wraps the single name in a list because the policy call takes a list; only SecurityException
     * is caught.
     */
    public boolean removeFromForceStopBlacklist(String packageName) {

        if (knoxAvailable) {

            List<String> packageList = new ArrayList<>();
            packageList.add(packageName);

            try {
                return appPolicy.removePackagesFromForceStopBlackList(packageList);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            }
        }
        return false;
    }

    /**
     * The null check comes after the list is built, so a null name returns false without touching
     * the policy.
     */
    public boolean removeFromClearDataBlacklist(String packageName) {
        try {
            List<String> packageList = new ArrayList<>();
            packageList.add(packageName);

            if (packageName != null) {
                if(appPolicy == null) refreshAppPolicy();
                return appPolicy.removePackagesFromClearDataBlackList(packageList);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "removePackagesFromClearDataBlackList" ,e);
        }
        return false;
    }

    /**
     * There is no knoxAvailable check or try block, so appPolicy must already be set and policy
     * exceptions reach the caller. Only a successful change is logged.
     */
    public boolean setComponentState(ComponentName comp, boolean state) {
        if (appPolicy.setApplicationComponentState(comp, state)) {
            logger.logInfo("shieldx_knox_packageMgmt", "Knox: " + state + " " + comp.toShortString());
            return true;
        }
        return false;
    }

    public boolean startApp(String packageName){
        if(knoxAvailable){
            return appPolicy.startApp(packageName, null);
        }
        return false;
    }

    public boolean startAppWithActivity(String packageName, String activityName){
        if(knoxAvailable){
            return appPolicy.startApp(packageName, activityName);
        }
        return false;
    }

    public boolean stopApp(String packageName){
        if(knoxAvailable){
            return appPolicy.stopApp(packageName);
        }
        return false;
    }

    /**
     * isKeepData is passed straight through to the policy; a SecurityException is logged and
     * reported as false.
     */
    public boolean uninstallApp(String apk, boolean isKeepData) {
        try {
            if (knoxAvailable) {
                logger.logDebug("shieldx_knox_packageMgmt", "uninstall: true");
                return appPolicy.uninstallApplication(apk, isKeepData);
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt", "uninstallApplication " ,e);
        }
        logger.logDebug("shieldx_knox_packageMgmt", "uninstall: false");
        return false;
    }

    /**
     * Returns the policy's result and logs success or failure. Only SecurityException is caught,
     * and it is reported as false.
     */
    public boolean updateApp(String apk_path) {
        try {
            logger.logDebug("shieldx_knox_packageMgmt", "File is: " + apk_path);

            if (appPolicy.updateApplication(apk_path)) {
                logger.logDebug("shieldx_knox_packageMgmt", "Updating an application package has been successful!");
                return true;
            } else {
                logger.logWarning("shieldx_knox_packageMgmt", "Updating an application package has failed.");
            }

        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Returns null when the policy throws a SecurityException, and otherwise the policy's list as
     * given.
     */
    public List getUpdateBlacklist() {
        List<String> updateList = null;
        try {
            updateList = appPolicy.getPackagesFromDisableUpdateBlackList();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt","SecurityException: ", e);
        }
        return updateList;
    }

    /**
     * Wipes the data of the given application package
     */
    public boolean wipeAppData(String appPackageName) {
        // Stays false when the policy throws, so callers see a refused wipe and a failed call the
        // same way.
        boolean isWiped = false;

        try {
            isWiped = appPolicy.wipeApplicationData(appPackageName);

            if (isWiped) {
                logger.logDebug("shieldx_knox_packageMgmt", " Wiping the data of an application package has been successful!");
            } else {
                logger.logDebug("shieldx_knox_packageMgmt", " Wiping the data of an application package has failed.");
            }

        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_packageMgmt", "SecurityException: " + e);

        }
        return isWiped;
    }

    public boolean addToForceStopBlacklist(String packageName) {

        if (knoxAvailable) {

            List<String> packageList = new ArrayList<>();
            packageList.add(packageName);
            try {
                return appPolicy.addPackagesToForceStopBlackList(packageList);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            }
        }

        return false;
    }

    public boolean addToClearDataBlacklist(String packageName) {
        try {
            List<String> packageList = new ArrayList<>();
            packageList.add(packageName);

            if (packageName != null) {
                if(appPolicy == null) refreshAppPolicy();
                return appPolicy.addPackagesToClearDataBlackList(packageList);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "addPackagesToClearDataBlackList" ,e);
        }
        return false;
    }

    /**
     * A null name targets this app's own package. The method requires Knox API level 20 and treats
     * only a policy result of 1 as success; when the policy throws, result stays 0 and false is
     * returned. The signature comes from getPackageSignature, so it is "error" when Knox was
     * unavailable at construction.
     */
    public boolean addToBatteryWhitelist(String packageName){
        if (hasApiLevel(20)) {
            AppIdentity app= null;
            if(packageName== null)
                app = new AppIdentity(context.getApplicationContext().getPackageName(), getPackageSignature(context.getApplicationContext().getPackageName()));
            else
                app = new AppIdentity(packageName, getPackageSignature(packageName));
            int result = 0;
            logger.logDebug("shieldx_knox_packageMgmt", "addtobattery app package: " + context.getApplicationContext().getPackageName());
            try {
                result = appPolicy.addPackageToBatteryOptimizationWhiteList(app);
                logger.logDebug("shieldx_knox_packageMgmt", "result: " + result);
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
            }

            return result == 1;
        }
        logger.logError("shieldx_knox_packageMgmt", "addtobattery Knox API too Low");
        return false;
    }

    /**
     * Mirror of preventUninstall: it enables uninstallation and returns what the policy then
     * reports for that setting.
     */
    public boolean allowUninstall(String packageName){
        if (packageName != null) {
            try {
                if(appPolicy == null) refreshAppPolicy();
                appPolicy.setApplicationUninstallationEnabled(packageName);
                return appPolicy.getApplicationUninstallationEnabled(packageName);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_knox_packageMgmt", "allowUninstall" ,e);
            }
        }
        return false;
    }

    public boolean setNotificationAccess(String packageName, boolean enabled){
        try {
            List packages = new ArrayList();
            packages.add(packageName);
            // Sets the policy's notification mode to 2 on every call, before the package's
            // blacklist entry is changed.
            appPolicy.setApplicationNotificationMode(2);

            // enabled false adds the package to the notification blacklist; true removes it.
            if (!enabled) return appPolicy.addPackagesToNotificationBlackList(packages);
            return appPolicy.removePackagesFromNotificationBlackList(packages);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt", "appNotificationAccess: " ,e);
        }
        return false;
    }

    /**
     * When enabled is true the package is removed from the disable-update blacklist; when false it
     * is added.
     */
    public boolean setUpdatesAllowed(String packageName, boolean enabled){
        try {
            List packages = new ArrayList();
            packages.add(packageName);

            if (enabled) {
                return appPolicy.removePackagesFromDisableUpdateBlackList(packages);
            }
            return appPolicy.addPackagesToDisableUpdateBlackList(packages);

        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt","appUpdates: " , e);
        }
        return false;
    }

    /**
     * Builds the AppIdentity with the signature from getPackageSignature. An operation id of 0
     * from the policy counts as success; any other value is logged and gives false.
     */
    public boolean applyRuntimePermissions(String packageName,  List runtimePermissions, int userId){
        try {
            AppIdentity appIdentity = new AppIdentity(packageName, getPackageSignature(packageName));
            int operationId = appPolicy.applyRuntimePermissions(appIdentity,  runtimePermissions, userId);
            if (operationId == 0) {
                logger.logDebug("shieldx_knox_packageMgmt", "Modified runtime permissions " + runtimePermissions + " " + userId + " to package " + packageName);
                return true;
            }else{
                logger.logDebug("shieldx_knox_packageMgmt", "Failed to modify runtime permissions, ApplicationPolicy error: " + operationId);
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt", "applyRuntimePermissions" , e);
        }
        return false;
    }

    public boolean changeAppIcon(String apk, byte[] icon){
        if (apk != null) {
            try {
                return appPolicy.changeApplicationIcon(apk, icon);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            }
        }
        return false;
    }

    public boolean changeAppName(String apk, String name){
        if (apk != null) {
            try{
            return appPolicy.changeApplicationName(apk, name);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_knox_packageMgmt", "changeApplicationName" ,e);
            }
        }
        return false;
    }

    /**
     * Only SecurityException is caught here; other exceptions reach the caller.
     */
    public boolean disableComponent(ComponentName component) {
        try {
            return appPolicy.setApplicationComponentState(component, false);
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "Failed talking with application policy: " + e);
            return false;
        }
    }

    /**
     * Returns false both for a disabled component and for any failure, so callers cannot tell the
     * two apart.
     */
    public boolean isComponentAllowed(ComponentName component) {
        try {
            return appPolicy.getApplicationComponentState(component);
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "isComponentAllowed" ,e);
        }
        return false;
    }

    /**
     * True when the package is installed and enabled.
     */
    public boolean verifyPackage(String packageName) {
        if (packageName != null) {
            try {
                if(appPolicy == null) refreshAppPolicy();
                return appPolicy.getApplicationStateEnabled(packageName);
            } catch (SecurityException e) {
                logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_knox_packageMgmt", "verifyPackage" ,e);
            }
        }
        return false;
    }

    /**
     * Checks the current state first and returns true without a policy call if the package is
     * already disabled. enableApp below does the same for the enabled case.
     */
    public boolean disableApp(String packageName) {
        if (knoxAvailable) {
            if(!isAppStateEnabled(packageName)){
                logger.logInfo("shieldx_knox_packageMgmt", "Knox - Already Disabled: " + packageName);
                return true;
            }

            if(appPolicy.setDisableApplication(packageName)){
                logger.logInfo("shieldx_knox_packageMgmt", "Knox Disabled: " + packageName);
                return true;
            }
        }
        return false;
    }

    public boolean enableApp(String packageName) {
        if (knoxAvailable) {

            if(isAppStateEnabled(packageName)){
                logger.logInfo("shieldx_knox_packageMgmt", "Knox Already Enabled: " + packageName);
                return true;
            }

            if(appPolicy.setEnableApplication(packageName)){
                logger.logInfo("shieldx_knox_packageMgmt", "Knox Enabled: " + packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Has no guard or try block; disableApp and enableApp check knoxAvailable before calling it.
     */
    public boolean isAppStateEnabled(String packageName){
        return appPolicy.getApplicationStateEnabled(packageName);
    }

    /**
     * Returns 0 when Knox is unavailable or the policy throws a SecurityException.
     */
    public long getAppMemoryUsage(String packageName) {
        try {
            if(knoxAvailable){
                return appPolicy.getApplicationMemoryUsage(packageName);
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_packageMgmt", "Check Knox getAppRam: " ,e);
        }
        return 0;
    }

    public long getAppTotalSize(String packageName) {
        try {
            if (knoxAvailable) {
                return appPolicy.getApplicationTotalSize(packageName);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "Check Knox getAppSize: " + e);
            // Clears the stored ELM and Knox-valid flags only if the valid flag was set. After
            // that, later canKnox calls return false until the flag is set valid again.
            if (knoxState.isKnoxValid()) {
                knoxState.setElm(false);
                knoxState.setKnoxValid(false);
                logger.logInfo("shieldx_knox_packageMgmt", "Reset Knox values so they recheck knox");
            }
        }
        return 0;
    }

    /**
     * Wraps the lookup in a Firebase Performance trace, which is stopped before the list is
     * returned.
     */
    public List getPreventStartBlacklist(){
        final Trace trace = FirebasePerformance.startTrace("getPreventStart");

        List<String> packageList = new ArrayList<>();

        try {
            packageList = appPolicy.getPackagesFromPreventStartBlackList();
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
        }

        // An empty result, including one left by a SecurityException, gets a single empty-string
        // entry, so the returned list is never empty.
        if(packageList.size() < 1) packageList.add("");

        trace.stop();

        return packageList;
    }

    /**
     * Returns null when the policy throws a SecurityException.
     */
    public List getRuntimePermissions(String packageName, int userId){
        List<String> runtimePermissions = null;
        try {
            runtimePermissions = appPolicy.getRuntimePermissions(packageName, userId);
            logger.logDebug("shieldx_knox_packageMgmt", "Granted runtime permissions list is " + runtimePermissions.toString());
        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_packageMgmt", "SecurityException: " + e);
        }
        return runtimePermissions;
    }

    /**
     * Because of the empty-string placeholder, an empty package name is reported as listed
     * whenever the blacklist itself is empty.
     */
    public boolean isNotInPreventStartList(String packageName){
        return !getPreventStartBlacklist().contains(packageName);
    }

    /**
     * Passes false as the second installApplication argument. It catches every exception and
     * returns false when the policy throws.
     */
    public boolean installApp(String apk) {
        boolean success = false;
        try {
            // Installing applications
            success = appPolicy.installApplication(apk, false);
            if (success) {
                logger.logDebug("shieldx_knox_packageMgmt", "Installing an application package has been successful!");
            } else {
                logger.logWarning("shieldx_knox_packageMgmt", "Installing an application package has failed.");
            }

        } catch (Exception e) {
            logger.logWarning("shieldx_knox_packageMgmt", "InstallApp: " + e);
        }
        return success;
    }
}
