/*
 * Carries out per-app device-owner actions: blocking uninstall, setting a runtime permission
 * grant, hiding or unhiding an app, and clearing its data. Each action calls DevicePolicyManager
 * under the app's admin component, except hiding and unhiding, which go to a new AppHideManager on
 * each call.
 */
package owner;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;

import policy.AppHideManager;

/**
 * Per-app actions for the device-owner channel. Disabling an app hides it (AppHideManager), so the
 * app lists read it as disabled. Without owner rights each call is logged and gives false.
 */
public class OwnerAppManager {
    private final Context context;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;
    private final AppLogger logger;

    public OwnerAppManager(Context context) {
        // The application context is kept, so this object holds no activity, and its main executor
        // serves wipeAppData later.
        this.context = context.getApplicationContext();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = DeviceAdmin.getComponentName(context);
        logger = new AppLogger(context);
    }

    public boolean setUninstallBlocked(String packageName, boolean blocked) {
        try {
            dpm.setUninstallBlocked(admin, packageName, blocked);
            // Success is read back: the result is true only when the platform now reports the
            // requested state, so a call it ignored gives false.
            return dpm.isUninstallBlocked(admin, packageName) == blocked;
        } catch (Exception e) {
            logger.logWarning("shieldx_OwnerAppManager", "setUninstallBlocked: " + e);
        }
        return false;
    }

    public boolean setPermissionGrant(String packageName, String permission, boolean grant) {
        try {
            // setPermissionGrantState answers false itself when it refuses without throwing, and
            // that false is returned as is.
            return dpm.setPermissionGrantState(admin, packageName, permission, grant
                    ? DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    : DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
        } catch (Exception e) {
            logger.logWarning("shieldx_OwnerAppManager", "setPermissionGrant: " + e);
        }
        return false;
    }

    public boolean enableApp(String packageName) {
        // A fresh AppHideManager is built each time; it keeps no state between calls.
        return new AppHideManager(context).enableApp(packageName);
    }

    public boolean disableApp(String packageName) {
        return new AppHideManager(context).disableApp(packageName);
    }

    /**
     * The data is cleared asynchronously; true means the request was accepted.
     */
    public boolean wipeAppData(String packageName) {
        try {
            // The callback runs on the main thread through getMainExecutor, an API 28 call, and
            // only logs whether the clear succeeded.
            dpm.clearApplicationUserData(admin, packageName, context.getMainExecutor(),
                    (pkg, succeeded) -> logger.logDebug("shieldx_OwnerAppManager", "wipeAppData " + pkg + ": " + succeeded));
            return true;
        } catch (Exception e) {
            logger.logWarning("shieldx_OwnerAppManager", "wipeAppData: " + e);
        }
        return false;
    }
}
