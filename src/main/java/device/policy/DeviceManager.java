package device.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;

/**
 * Device-wide switches for the device-owner channel.
 */
public class DeviceManager {
    private final DevicePolicyManager dpm;
    private final AppLogger logger;

    public DeviceManager(Context context) {
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        logger = new AppLogger(context);
    }

    /**
     * false turns USB data off so the port only charges. Needs Android 12 and owner rights; the
     * platform refuses by throwing, which gives false.
     */
    public boolean setUsbDataSignaling(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            dpm.setUsbDataSignalingEnabled(enabled);
            return true;
        } catch (Exception e) {
            logger.logWarning("shieldx_DeviceManager", "setUsbDataSignaling: " + e);
        }
        return false;
    }
}
