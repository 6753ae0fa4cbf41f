/*
 * Turns the backup service on and clears the add-user restriction through DevicePolicyManager.
 * Errors the platform throws are logged and give false.
 */
package policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;

/**
 * Device-wide settings a device owner turns back on: the backup service and adding users. Each
 * call does nothing and gives false unless the stored owner flag is set.
 */
public class AppManager {
    private final DevicePolicyManager dpm;
    private final ComponentName admin;
    private final AppLogger logger;

    public AppManager(Context context) {
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = DeviceAdmin.getComponentName(context);
        logger = new AppLogger(context);
    }

    public boolean enableBackup(ShieldPreferences prefs) {
        try {
            // The check uses the stored owner flag, not the platform, so a stale flag still
            // reaches the platform call, and its refusal is caught below.
            if (prefs.isOwner()) {
                dpm.setBackupServiceEnabled(admin, true);
                // A true result means only that the call did not throw; unlike AppHideManager,
                // nothing is read back.
                return true;
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_PolicyAppManager", "enableBackup: " + e);
        }
        return false;
    }

    public boolean enableMultiUser(ShieldPreferences prefs) {
        try {
            if (prefs.isOwner()) {
                // Only DISALLOW_ADD_USER is cleared; other user restrictions stay as they are.
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER);
                return true;
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_PolicyAppManager", "enableMultiUser: " + e);
        }
        return false;
    }
}
