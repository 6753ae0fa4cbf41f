/*
 * Hides and unhides packages through DevicePolicyManager under the app's admin component, and
 * reports whether a package is hidden. Each change is checked by reading the hidden state back.
 */
package policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;

/**
 * Hides and unhides apps as device owner. A hidden app counts as disabled: disableApp hides it and
 * enableApp unhides it. Without owner rights each call is logged and gives false.
 */
public class AppHideManager {
    private final DevicePolicyManager dpm;
    private final ComponentName admin;
    private final AppLogger logger;

    public AppHideManager(Context context) {
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = DeviceAdmin.getComponentName(context);
        logger = new AppLogger(context);
    }

    public boolean isAppHidden(String packageName) {
        try {
            return dpm.isApplicationHidden(admin, packageName);
        } catch (Exception e) {
            logger.logWarning("shieldx_AppHideManager", "isAppHidden: " + e);
        }
        // A false result means either that the package is not hidden or that the query failed;
        // callers cannot tell the two apart.
        return false;
    }

    public boolean enableApp(String packageName) {
        return setHidden(packageName, false);
    }

    public boolean disableApp(String packageName) {
        return setHidden(packageName, true);
    }

    private boolean setHidden(String packageName, boolean hidden) {
        try {
            dpm.setApplicationHidden(admin, packageName, hidden);
            // Reading back makes true mean the package now has the requested state, not only that
            // no exception was thrown.
            return dpm.isApplicationHidden(admin, packageName) == hidden;
        } catch (Exception e) {
            logger.logWarning("shieldx_AppHideManager", "setHidden: " + e);
        }
        return false;
    }
}
