/*
 * Wraps Samsung Knox device-management calls in boolean methods that either change a device
 * restriction or read its current state. The constructor gets the EnterpriseDeviceManager once and
 * caches its RestrictionPolicy and BootBanner, which most methods then call; a few methods fetch a
 * fresh policy from the manager instead. Most setters follow one shape: check hasApiLevel, call
 * the Knox setter, log, and return true only when Knox reports success, turning any caught
 * exception into false. Helpers near the end, such as setSecureMode or isDeviceLockEnabled, invert
 * or combine these primitives. setUsbRestricted chains several USB calls and has a
 * permission-repair path for SecurityException.
 */
package app.knox;

import android.content.Context;
import android.widget.Toast;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy.USBInterface;

import java.util.ArrayList;
import java.util.List;

public class KnoxDevicePolicy extends KnoxBase {

    /**
     * Log tag shared by every logger call in this class, so messages from all these policies can
     * be filtered together.
     */
    private static final String TAG = "shieldx_knox_DeviceMgmt";

    /**
     * Set once in the constructor. The cached policies below come from it, as do the per-call
     * getApplicationPolicy, getWifiPolicy, getPasswordPolicy and getDeviceSecurityPolicy lookups.
     */
    EnterpriseDeviceManager enterpriseManager;
    private final BootBanner bootBanner;
    RestrictionPolicy restrictionPolicy;

    public KnoxDevicePolicy(Context c) {
        super(c);
        // Uses the inherited context field after super(c). The manager must be obtained before the
        // two lookups that follow, since both are read from it. Nothing here is caught, so a
        // failure in getInstance or either lookup reaches whoever constructs this object.
        enterpriseManager =  EnterpriseDeviceManager.getInstance(context);
        restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        bootBanner = enterpriseManager.getBootBanner();
    }
    /**
     * Asks Knox to grant the listed runtime permissions to the given package. A non-zero status
     * or a SecurityException sets the result to false.
     */
    private boolean grantRuntimePermissions(List<String> lstPermissions, String pkgname) {
        boolean ret = true;
        // The application policy is looked up on each call rather than cached. Only
        // SecurityException is caught, so any other runtime exception from applyRuntimePermissions
        // propagates. The mode value 1 is the one setAuthFlag passes when allowed is true.
        ApplicationPolicy app_policy = enterpriseManager.getApplicationPolicy();
        try {
            // A status of 0 is taken as success; any other status is logged and fails.
            if (app_policy.applyRuntimePermissions(createAppIdentity(pkgname), lstPermissions, 1) == 0) {
                logger.debug(TAG, "Granted runtime permissions " + lstPermissions + " successfully");
            } else {
                ret = false;
                logger.info(TAG, "Failed to grant runtime permissions " +lstPermissions);
            }

        } catch (SecurityException e) {
            ret = false;
            logger.error(TAG, "SecurityException addRuntimePermissions: " + e);
        }
        return ret;
    }

    /**
     * Gated by hasApiLevel(2). Returns true only when allowBluetooth reports success. A level that
     * is too low, a false result and any exception all fall through to the final return false, and
     * only the log tells them apart. The other set...Allowed methods below repeat this structure
     * with their own level and Knox call.
     */
    public boolean setBluetoothAllowed(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                if (restrictionPolicy.allowBluetooth(allowed)) {
                    logger.info(TAG, "Bluetooth scanning and Bluetooth access set to: " + allowed);
                    return true;
                }
                else {
                    logger.info(TAG, "Failed to set the Bluetooth policy.");
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "bluetoothAccess: " + e);
        }
        return false;
    }

    // AllowClipboardShare
    public boolean setClipboardShareAllowed(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                // Clipboard sharing is a separate Knox switch from the clipboard itself, which
                // setClipboardEnabled controls through setClipboardEnabled on the same policy.
                if (restrictionPolicy.allowClipboardShare(allowed)) {
                    logger.info(TAG, "ClipboardShare(): " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "allowClipboardShare() failed");
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "clipboardAccess: " + e);
        }
        return false;
    }



    // disable reboot banner
    public boolean disableRebootBanner() {
        // Gated on the inherited knoxAvailable flag instead of an API level. Only
        // SecurityException is caught, so other exceptions from enableRebootBanner reach the
        // caller.
        if (knoxAvailable) {
            try {
                return bootBanner.enableRebootBanner(false);
            } catch (SecurityException e) {
                logger.info(TAG, "SecurityException: " + e);
            }
        }
        return false;
    }

    // enable reboot banner
    public boolean enableRebootBanner(String text) {
        if (knoxAvailable) {
            try {
                // Passes the caller's text through with the banner switched on. No check for null
                // or empty text is made here.
                return bootBanner.enableRebootBanner(true, text);
            } catch (SecurityException e) {
                logger.info(TAG, "SecurityException: " + e);
            }
        }
        return false;
    }

    // enablePowerSaving
    public boolean enablePowerSaving() {
        // Requires hasApiLevel(22). Reads the current permission first and calls
        // allowPowerSavingMode(true) only when it is not yet allowed, so a device that already
        // allows it gets no write. The return is the final state: true if it was already allowed
        // or the write succeeded, false if the write failed or anything threw.
        if (hasApiLevel(22)) {
            try {
                boolean isAllowed = restrictionPolicy.isPowerSavingModeAllowed();
                if (!isAllowed) {
                    isAllowed = restrictionPolicy.allowPowerSavingMode(true);
                    logger.debug(TAG, "Power Saving mode:" + isAllowed);
                }
                if (isAllowed)  {
                    logger.debug(TAG, "Power Saving Enabled");
                }
                return isAllowed;
            } catch (Exception e) {
                logger.warn(TAG, "powerEnable: " + e);
                return false;
            }
        }
        logger.warn(TAG, "enablePowerSave Knox API too Low");
        return false;
    }

    // isAirplaneModeAllowed
    public boolean isAirplaneModeAllowed() {
        try {
            // Read-only query gated by hasApiLevel(11). False comes back both when airplane mode
            // is disallowed and when the level is too low or the call throws. Callers therefore
            // cannot tell a blocked state from a failed query, and the same holds for every
            // boolean is... query in this class.
            if (hasApiLevel(11)) {
                return restrictionPolicy.isAirplaneModeAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "airplaneMode: " + e);
        }
        return false;
    }

    // is NonMarketAppAllowed
    public boolean isNonMarketAppAllowed() {
        try {
            // Gated by hasApiLevel(2). This is the state that setStrictMode changes through
            // setNonMarketAppAllowed.
            if (hasApiLevel(2)) {
                return restrictionPolicy.isNonMarketAppAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "setAllowNonMarketApps: " + e);
        }

        return false;
    }

    // isAudioRecordAllowed
    public boolean isAudioRecordAllowed() {
        try {
            // Gated by hasApiLevel(6), the same level as setAudioRecordAllowed.
            if (hasApiLevel(6)) {
                return restrictionPolicy.isAudioRecordAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "audioRecord: " + e);
        }
        return false;
    }

    //  Bluetooth get state
    public boolean isBluetoothEnabled() {
        try {
            if (hasApiLevel(2)) {
                // The false argument is passed to Knox unchanged, as in the other flag-taking
                // queries such as isWiFiEnabled and isScreenCaptureEnabled.
                return restrictionPolicy.isBluetoothEnabled(false);
            }
        } catch (Exception e) {
            logger.error(TAG, "bluetoothAccess: " + e);
        }
        return false;
    }

    // is Camera Enabled
    public boolean isCameraEnabled() {
        try {
            // Not gated by an API level, and only SecurityException is caught. Any other exception
            // from isCameraEnabled propagates to the caller, and through isHardwareOk to its
            // callers.
            return restrictionPolicy.isCameraEnabled(false);
        } catch (SecurityException e) {
            logger.logDebug(TAG, "SecurityException: " + e);
        }
        return false;
    }

    public boolean isCellularDataAllowed() {
        try {
            // Takes the restriction policy from the manager again instead of using the cached
            // field. Only SecurityException is caught, and it yields false.
            return enterpriseManager.getRestrictionPolicy().isCellularDataAllowed();
        } catch (SecurityException e) {
            logger.info(TAG, "SecurityException: " + e);
            return false;
        }

    }


    // ClipboardShare
    public boolean isClipboardShareAllowed() {
        try {
            // Reads the sharing switch that setClipboardShareAllowed writes, not the clipboard
            // switch read by isClipboardAllowed.
            if (hasApiLevel(2)) {
                return restrictionPolicy.isClipboardShareAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "clipboardAccess: " + e);
        }
        return false;
    }

    // isClipboardAllowed
    public boolean isClipboardAllowed() {
        try {
            if (hasApiLevel(2)) {
                return restrictionPolicy.isClipboardAllowed(false);
            }
        } catch (Exception e) {
            logger.error(TAG, "setClipboardEnabled: " + e);
        }
        return false;
    }

    // Data Saving
    public boolean isDataSavingAllowed() {
        try {
            // Gated by hasApiLevel(21), matching setDataSavingAllowed.
            if (hasApiLevel(21)) {
                return restrictionPolicy.isDataSavingAllowed();
            }

        } catch (Exception e) {
            logger.error(TAG, "DataSaver: " + e);
        }
        return false;
    }

    // isFactoryResetAllowed
    public boolean isFactoryResetAllowed() {
        try {
            if (hasApiLevel(2)) {
                return restrictionPolicy.isFactoryResetAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowFactoryReset: " + e);
        }
        return false;
    }

    // isGoogleAccountsAutoSyncAllowed
    public boolean isGoogleAccountsAutoSyncAllowed() {
        // A local copy fetched from the manager shadows the cached field for this method only. The
        // exception is handed whole to logger.exception rather than joined into a string.
        RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        try {
            if (hasApiLevel(11)) {
                return restrictionPolicy.isGoogleAccountsAutoSyncAllowed();
            }
        } catch (SecurityException e) {
            logger.exception(TAG, "isGoogleAccountsAutoSyncAllowed: ", e);
        }
        return false;
    }

    // isHeadphoneEnabled
    public boolean isHeadphoneEnabled() {
        try {
            // Gated by hasApiLevel(11), the same level as setHeadphoneEnabled.
            if (hasApiLevel(11)) {
                return restrictionPolicy.isHeadphoneEnabled(false);
            }

        } catch (Exception e) {
            logger.error(TAG, "setHeadphoneState: " + e);
        }
        return false;
    }

    // is MicrophoneEnabled
    public boolean isMicrophoneEnabled() {
        // No API-level gate here, unlike most queries. SecurityException yields false, while other
        // exceptions propagate, which also affects isHardwareOk.
        RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        try {
            return restrictionPolicy.isMicrophoneEnabled(false);
        } catch (SecurityException e) {
            logger.exception(TAG, "setMicrophoneState: ", e);

        }
        return false;
    }

    // isPowerOffAllowed
    public boolean isPowerOffAllowed() {
        try {
            // Gated by hasApiLevel(5). isDeviceLockEnabled negates this result.
            if (hasApiLevel(5)) {
                return restrictionPolicy.isPowerOffAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowPowerOff: " + e);
        }
        return false;
    }

    // isPowerSavingModeAllowed
    public boolean isPowerSavingModeAllowed() {
        try {
            // Gated by hasApiLevel(22), the level that enablePowerSaving and
            // setPowerSavingModeAllowed also require.
            if (hasApiLevel(22)) {
                return restrictionPolicy.isPowerSavingModeAllowed();

            }
        } catch (Exception e) {
            logger.error(TAG, "allowPowerSavingMode: " + e);
        }
        return false;
    }

    // isSafeModeAllowed
    public boolean isSafeModeAllowed() {
        try {
            if (hasApiLevel(6)) {
                return restrictionPolicy.isSafeModeAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowSafeMode: " + e);
        }
        return false;
    }

    // isScreenCaptureEnabled
    public boolean isScreenCaptureEnabled() {
        try {
            // Gated by hasApiLevel(2). isSecuredMode negates this result.
            if (hasApiLevel(2)) {
                return restrictionPolicy.isScreenCaptureEnabled(false);
            }
        } catch (Exception e) {
            logger.error(TAG, "setScreenCapture: " + e);
        }
        return false;
    }

    // isSettingsChangesAllowed
    public boolean isSettingsChangesAllowed() {
        try {
            if (hasApiLevel(2)) {
                return restrictionPolicy.isSettingsChangesAllowed(false);
            }
        } catch (Exception e) {
            logger.error(TAG, "allowSettingsChanges: " + e);
        }
        return false;
    }

    // isStatusBarExpansionAllowed
    public boolean isStatusBarExpansionAllowed() {
        try {
            // Gated by hasApiLevel(5), matching setStatusBarExpansionAllowed.
            if (hasApiLevel(5)) {
                return restrictionPolicy.isStatusBarExpansionAllowed();

            }
        } catch (Exception e) {
            logger.error(TAG, "allowStatusBarExpansion: " + e);
        }
        return false;
    }

    // isStopSystemAppAllowed
    public boolean isStopSystemAppAllowed() {
        try {
            if (hasApiLevel(6)) {
                return restrictionPolicy.isStopSystemAppAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowStopSystemApp: " + e);
        }
        return false;
    }

    //isTetheringEnabled
    public boolean isTetheringEnabled() {
        try {
            // No level gate. Only SecurityException is caught.
            return restrictionPolicy.isTetheringEnabled();
        } catch (SecurityException e) {
            logger.info(TAG, "SecurityException: " + e);
        }
        return false;
    }

    // isUpdatesAllowed
    public int isUpdatesAllowed(){
        // Returns a three-way int rather than a boolean: 1 when OTA upgrades are allowed, 0 when
        // they are blocked, and 2 when the policy refused the call with SecurityException. In that
        // last case it also clears KnoxUtil's accessible flag, the same side effect as
        // isAccessGranted. For example, an app whose Knox permissions were revoked gets 2 here,
        // not 0.
        RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        try {
            boolean ota = restrictionPolicy.isOTAUpgradeAllowed();
            logger.logDebug(TAG, "isUpdatesAllowed returning: " +ota);
            return ota ? 1:0;
        } catch (SecurityException e) {
            KnoxUtil.setPolicyAccessible(false);
            logger.exception(TAG, "isUpdatesAllowed: ", e);
        }
        return 2;
    }

    // isVideoRecordAllowed
    public boolean isVideoRecordAllowed() {
        try {
            // Gated by hasApiLevel(6), matching setVideoRecordAllowed.
            if (hasApiLevel(6)) {
                return restrictionPolicy.isVideoRecordAllowed();

            }
        } catch (Exception e) {
            logger.error(TAG, "allowVideoRecord: " + e);
        }
        return false;
    }

    // isVpnAllowed
    public boolean isVpnAllowed() {
        try {
            // Gated by hasApiLevel(4), the only place besides setVpnAllowed that uses that level.
            if (hasApiLevel(4)) {
                return restrictionPolicy.isVpnAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowVpn: " + e);
        }
        return false;
    }

    // isWallpaperChangeAllowed
    public boolean isWallpaperChangeAllowed() {
        try {
            if (hasApiLevel(5)) {
                return restrictionPolicy.isWallpaperChangeAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWallpaperChange: " + e);
        }
        return false;
    }

    // WiFi
    public boolean isWiFiEnabled() {
        try {
            // Reads the restriction-policy WiFi state only. The WifiPolicy switch that
            // setWiFiAllowed also sets is not consulted.
            if (hasApiLevel(2)) {
                return restrictionPolicy.isWiFiEnabled(false);
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWiFi: " + e);
            }

        return false;
    }

    // WifiDirect
    public boolean isWifiDirectAllowed()
    {
        try {
            // Gated by hasApiLevel(6), matching setWifiDirectAllowed.
            if (hasApiLevel(6)) {
                return restrictionPolicy.isWifiDirectAllowed();
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWifiDirect: " + e);
        }
        return false;
    }


    //reboot admin phone
    public boolean rebootDevice() {
        try {
            // Reboots through the password policy with the literal "admin". There is no level
            // gate, and only SecurityException is caught.
            enterpriseManager.getPasswordPolicy().reboot("admin");
        } catch (SecurityException e) {
            logger.logDebug(TAG, "SecurityException: " + e);
        }
        // Returns false on every path, including after reboot returns normally, so the result
        // carries no success signal.
        return false;
    }

    public boolean setAdminRemovable(boolean allowed) {
        boolean result=false;
        try
        {
            // result stays false unless setAdminRemovable returns normally. SecurityException is
            // logged at debug level; any other exception goes through logger.exception.
            // setDevicePaired reaches this method with its flag inverted.
            result= enterpriseManager.setAdminRemovable(allowed);
        } catch (SecurityException e) {
            logger.logDebug(TAG, "SecurityException: " + e);
        }
        catch (Exception e){
            logger.exception(TAG, "setAdminRemovable", e);
        }
        return result;
    }

    // setAirplaneModeAllowed
    public boolean setAirplaneModeAllowed(boolean allowed) {

        try {
            if (hasApiLevel(11)) {
                // Gated by hasApiLevel(11), the same level as the airplane-mode query.
                if (restrictionPolicy.allowAirplaneMode(allowed)) {
                    logger.info(TAG, "Airplane Mode set to: " + allowed);
                    return true;
                }
                else {
                    logger.info(TAG, "Failed to set the policy.");
                }

            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "airplaneMode: " + e);
        }
        return false;
    }

    // setAllowNonMarketApps
    public boolean setNonMarketAppAllowed(boolean allowed){
        try {
            if (hasApiLevel(2)) {
                // Gated by hasApiLevel(2). setStrictMode calls this with its flag inverted.
                if (restrictionPolicy.setAllowNonMarketApps(allowed)) {
                    logger.info(TAG, "setAllowNonMarketApps: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set setAllowNonMarketApps: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "setAllowNonMarketApps: " + e);
        }
        return false;
    }


    public boolean setCameraEnabled(boolean toDisable) {
        try {
            // Passes the parameter straight to setCameraState, with no level gate, and catches
            // only SecurityException. setCameraEnabledAutoLock makes the same Knox call with a
            // level gate and a catch for any exception.
            return restrictionPolicy.setCameraState(toDisable);
        } catch (SecurityException e) {
            logger.logDebug(TAG, "SecurityException: " + e);
        }
        return false;
    }

    public boolean setApplicationInstallationMode(int mode) {
        boolean allow_apps=false;
        ApplicationPolicy appPolicy = enterpriseManager.getApplicationPolicy();

        try {
            // mode is forwarded unchanged with no range check, so ApplicationPolicy alone decides
            // what each value means. Only SecurityException is caught.
            allow_apps=appPolicy.setApplicationInstallationMode(mode);
        } catch (SecurityException e) {
            logger.error(TAG, "SecurityException setApplicationInstallationMode: " + e);
        }
        return allow_apps;
    }

    public boolean setFactoryResetAllowed(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                // Gated by hasApiLevel(2). The flag goes to allowFactoryReset unchanged.
                if (restrictionPolicy.allowFactoryReset(allowed)) {
                    logger.info(TAG, "allowFactoryReset: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowFactoryReset: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowFactoryReset: " + e);
        }
        return false;
    }

    public boolean setCellularDataAllowed(boolean allowed) {
        try {
            // Fetches the policy from the manager rather than the cached field. There is no level
            // gate and no success log.
            return enterpriseManager.getRestrictionPolicy().setCellularData(allowed);
        } catch (SecurityException e) {
            logger.info(TAG, "SecurityException: " + e);
        }

        return false;
    }

    // setGoogleAccountsAutoSyncAllowed
    public boolean setGoogleAccountsAutoSyncAllowed(boolean allowed) {
        try {
            if (hasApiLevel(11)) {
                // Unlike its sibling setters, this returns Knox's result directly and logs nothing
                // on success or a false result.
                return restrictionPolicy.allowGoogleAccountsAutoSync(allowed);
            }
        } catch (Exception e) {
            logger.error(TAG, "allowGoogleAccountsAutoSync: " + e);
        }
        return false;
    }

    // AllowClipboard
    public boolean setClipboardEnabled(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                // Gated by hasApiLevel(2). This changes the clipboard switch that
                // isClipboardAllowed reads, not the sharing switch.
                if (restrictionPolicy.setClipboardEnabled(allowed)) {
                    logger.info(TAG, "setClipboardEnabled(): " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "setClipboardEnabled() failed");
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "setClipboardEnabled: " + e);
        }

        return false;
    }

    // Allow Updates
    public boolean setUpdatesAllowed(boolean allowed){
        // applyRestriction calls this with false. A SecurityException is logged, but unlike
        // isUpdatesAllowed and isAccessGranted this method leaves KnoxUtil's accessible flag
        // unchanged.
        RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        try {
            boolean success = restrictionPolicy.allowOTAUpgrade(allowed);
            logger.logDebug(TAG, "setting allowUpdates : "+allowed+" response: "+success);
            return success;
        } catch (SecurityException e) {
            logger.exception(TAG, "allowUpdates: ", e);
        }
        return false;
    }

    // setHeadphoneEnabled
    public boolean setHeadphoneEnabled(boolean allowed){
        try {
            if (hasApiLevel(11)) {
                // Gated by hasApiLevel(11). The flag goes to setHeadphoneState unchanged.
                if (restrictionPolicy.setHeadphoneState(allowed)) {
                    logger.info(TAG, "setHeadphoneState: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set setHeadphoneState: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "setHeadphoneState: " + e);
        }
        return false;
    }

    // allowPowerOff
    public boolean setPowerOffAllowed(boolean allowed){
        try {
            if (hasApiLevel(5)) {
                // Gated by hasApiLevel(5). isDeviceLockEnabled later reads this state back through
                // isPowerOffAllowed.
                if (restrictionPolicy.allowPowerOff(allowed)) {
                    logger.info(TAG, "allowPowerOff: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowPowerOff: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowPowerOff: " + e);
        }
        return false;
    }

    // setMicrophoneEnabled
    public boolean setMicrophoneEnabled(boolean microphoneStateToSet) {
        // Only SecurityException is caught. The result on that path is false.
        RestrictionPolicy restrictionPolicy =  enterpriseManager.getRestrictionPolicy();

        try {
            // There is no API-level gate, unlike setAudioRecordAllowed, which governs recording
            // rather than the microphone state.
            return restrictionPolicy.setMicrophoneState(microphoneStateToSet);
        } catch (SecurityException e) {
            logger.exception(TAG, "setMicrophoneState: ", e);
        }
        return false;
    }

    // setPowerSavingModeAllowed
    public boolean setPowerSavingModeAllowed(boolean allowed){
        try {
            if (hasApiLevel(22)) {
                // setAutoLockDisabled reaches this method with its flag inverted.
                // enablePowerSaving makes the same Knox call with true after first checking the
                // current state.
                if (restrictionPolicy.allowPowerSavingMode(allowed)) {
                    logger.info(TAG, "allowPowerSavingMode: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowPowerSavingMode: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowPowerSavingMode: " + e);
        }
        return false;

    }

    // setScreenCapture
    public boolean setScreenCaptureEnabled(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                // setSecureMode reaches this method with its flag inverted, and isSecuredMode
                // reads the result back.
                if (restrictionPolicy.setScreenCapture(allowed)) {
                    logger.info(TAG, "setScreenCapture: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set setScreenCapture: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "setScreenCapture: " + e);
        }
        return false;
    }

    // setSafeModeAllowed
    public boolean setSafeModeAllowed(boolean allowed) {
        try {
            if (hasApiLevel(6)) {
                // Gated by hasApiLevel(6), matching isSafeModeAllowed.
                if (restrictionPolicy.allowSafeMode(allowed)) {
                    logger.info(TAG, "allowSafeMode: " + allowed);
                    return true;
                }
                else {
                    logger.info(TAG, "Failed to set allowSafeMode: " + allowed);
                }
            }
            else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowSafeMode: " + e);
        }
        return false;
    }

    //setUsbRestricted
    public boolean setUsbRestricted(boolean restricted) {

        // Requires hasApiLevel(7). Below that level nothing runs, and false is returned without
        // any Toast. The same restricted flag is handed to every USB setter in turn. ret starts
        // true and any failing step clears it, but later steps still run, so a single call can be
        // partly applied.
        if (hasApiLevel(7)) {
            boolean ret = true;
            // reason keeps the label of the last failing step, and action names the step running
            // now. Both feed the logs, and reason also feeds the error Toast. For example, if
            // tethering and debugging both fail but media-player availability succeeds, reason
            // ends as "USB Debugging" and the Toast reads "Error: USB Debugging".
            String reason = "None";
            String action = null;
            try {
                action = "setUsbTethering";
                if (!restrictionPolicy.setUsbTethering(restricted)) {
                    ret = false;
                    reason = "USB Tethering";
                }
                action = "setUsbDebuggingEnabled";
                if (!restrictionPolicy.setUsbDebuggingEnabled(restricted)) {
                    ret = false;
                    reason = "USB Debugging";
                }
                action = "setUsbMediaPlayerAvailability";
                if (!restrictionPolicy.setUsbMediaPlayerAvailability(restricted)) {
                    ret = false;
                    reason = "USB Media Player Availability";
                }
                action = "allowUsbHostStorage";
                // When KnoxUtil.useUsbExceptionList is false, host storage is set directly with
                // the restricted flag. Otherwise the exception list replaces that call. It is
                // filled only when restricted is false and hasApiLevel(23) holds, and it is
                // cleared with USBInterface.OFF in every other case, including restricted true or
                // a lower level.
                if (!KnoxUtil.useUsbExceptionList()) {
                    if (!restrictionPolicy.allowUsbHostStorage(restricted)) {
                        ret = false;
                        reason = "USB Host Storage";
                    }
                } else if (!restricted && hasApiLevel(23)) {
                    // Keep selected USB interfaces usable while USB is blocked
                    DisplayHelper displayHelper = new DisplayHelper(context);
                    // KnoxUtil.allowHidDevices decides whether HID joins audio in the exception
                    // list.
                    if (KnoxUtil.allowHidDevices()) {
                        action = "setUsbExceptionList: Audio and HID";
                        // The two interface values are OR-ed into one bit mask, so a single call
                        // admits both audio and HID. The audio-only branch below passes AUD alone.
                        if (restrictionPolicy.setUsbExceptionList(USBInterface.AUD.getValue() | USBInterface.HID.getValue())) {
                            displayHelper.showMessage(context.getString(R.string.allowingAudHID));
                        } else {
                            ret = false;
                            reason = "USB Aud HID Exception";
                            displayHelper.showMessage(context.getString(R.string.errorException));
                        }
                    } else {
                        action = "setUsbExceptionList: Audio";
                        if (restrictionPolicy.setUsbExceptionList(USBInterface.AUD.getValue())) {
                            displayHelper.showMessage(context.getString(R.string.allowingAud));
                        } else {
                            ret = false;
                            reason = "USB AUD";
                            displayHelper.showMessage(context.getString(R.string.errorException));
                        }
                    }
                } else {
                    action = "setUsbExceptionList: Remove";
                    // Clearing also runs when restricted is true, so blocking USB always drops any
                    // earlier audio or HID exceptions while the exception-list mode is on.
                    if (!restrictionPolicy.setUsbExceptionList(USBInterface.OFF.getValue())) {
                        ret = false;
                        reason = "USB Remove Exceptions";
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException skips every step after the one that threw. The log line uses
                // reason and action as they stood at that moment. The method then asks Knox to
                // grant this package the two restriction permissions. If that succeeds, a Toast
                // asks the user to retry, but ret stays false because the remaining steps did not
                // run.
                ret = false;
                logger.exception(TAG, "setSecureCharging: " + reason + "Action: " + action + " : ", e);
                List<String> lstPermissions = new ArrayList<>();
                lstPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
                lstPermissions.add("android.permission.sec.MDM_RESTRICTION");
                // Fix the KNOX permissions
                if (grantRuntimePermissions(lstPermissions, context.getApplicationContext().getPackageName())) {
                    Toast.makeText(context, "Fixed error, Please try again", Toast.LENGTH_LONG).show();
                }
                // Overwritten after logging so the error Toast shows this message instead of a
                // step label.
                reason = "Knox Permissions need to be updated";
            } catch (Exception e) {
                // Any other exception also skips the remaining steps. reason is logged first and
                // only then replaced with "Unknown Error" for the Toast.
                ret = false;
                logger.exception(TAG, "setSecureCharging: " + reason, e);
                reason = "Unknown Error";
            }
            // One short Toast covers every failure path, so the SecurityException path can show
            // two Toasts: the retry hint and this error. Android shows Toasts only from a thread
            // with a Looper, so this method needs such a thread whenever a step can fail.
            if (!ret) {
                Toast.makeText(context, "Error: " + reason, Toast.LENGTH_SHORT).show();
            }
            return ret;
        } else {
            logger.warn(TAG, "Knox API too Low");
        }
        return false;
    }

    // setSettingsChangesAllowed
    public boolean setSettingsChangesAllowed(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                if (restrictionPolicy.allowSettingsChanges(allowed))  {
                    logger.info(TAG, "allowSettingsChanges: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowSettingsChanges: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowSettingsChanges: " + e);
        }
        return false;
    }

    // setTethering
    public boolean setTetheringEnabled(boolean enabled){
        try {
            // No level gate. Only SecurityException is caught, and the Knox result is returned
            // without logging.
            return restrictionPolicy.setTethering(enabled);
        } catch (SecurityException e) {
            logger.info(TAG, "SecurityException: " + e);
        }
        return false;
    }

    // setStatusBarExpansionAllowed
    public boolean setStatusBarExpansionAllowed(boolean allowed) {
        try {
            if (hasApiLevel(5)) {
                // Gated by hasApiLevel(5), matching isStatusBarExpansionAllowed.
                if (restrictionPolicy.allowStatusBarExpansion(allowed)) {
                    logger.info(TAG, "allowStatusBarExpansion: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowStatusBarExpansion: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowStatusBarExpansion: " + e);
        }
        return false;

    }

    // setStopSystemAppAllowed
    public boolean setStopSystemAppAllowed(boolean allowed) {
        try {
            if (hasApiLevel(6)) {
                // Gated by hasApiLevel(6). The flag goes to allowStopSystemApp unchanged.
                if (restrictionPolicy.allowStopSystemApp(allowed)){
                    logger.info(TAG, "allowStopSystemApp: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowStopSystemApp: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowStopSystemApp: " + e);
        }
        return false;
    }

    // setVideoRecordAllowed
    public boolean setVideoRecordAllowed(boolean allowed){
        try {
            if (hasApiLevel(6)) {
                // Gated by hasApiLevel(6), matching isVideoRecordAllowed.
                if (restrictionPolicy.allowVideoRecord(allowed)) {
                    logger.info(TAG, "allowVideoRecord: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowVideoRecord: " + allowed);
                }

            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowVideoRecord: " + e);
        }
        return false;
    }

    // setVpnAllowed
    public boolean setVpnAllowed(boolean allowed) {
        try {
            if (hasApiLevel(4)) {
                if (restrictionPolicy.allowVpn(allowed)) {
                    logger.info(TAG, "allowVpn: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowVpn: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowVpn: " + e);
        }
        return false;
    }

    // setWallpaperChangeAllowed
    public boolean setWallpaperChangeAllowed(boolean allowed) {
        try {
            if (hasApiLevel(5)) {
                // Gated by hasApiLevel(5). The flag goes to allowWallpaperChange unchanged.
                if (restrictionPolicy.allowWallpaperChange(allowed)){
                    logger.info(TAG, "allowWallpaperChange: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowWallpaperChange: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWallpaperChange: " + e);
        }
        return false;
    }

    // setWiFiAllowed
    public boolean setWiFiAllowed(boolean allowed) {
        try {
            if (hasApiLevel(2)) {
                // Calls the WifiPolicy switch first and ignores its result, so only allowWiFi
                // decides the return value. If this call throws, allowWiFi is skipped and false is
                // returned.
                enterpriseManager.getWifiPolicy().setWifiStateChangeAllowed(allowed);
                if (restrictionPolicy.allowWiFi(allowed)){
                    logger.info(TAG, "allowWiFi: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowWiFi: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWiFi: " + e);
        }
        return false;
    }

    // Data Saving
    public boolean setDataSavingAllowed(boolean allowed){
        try {
            if (hasApiLevel(21)) {
                // Gated by hasApiLevel(21), matching isDataSavingAllowed.
                if (restrictionPolicy.allowDataSaving(allowed)) {
                    logger.info(TAG, "DataSaver: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set DataSaver: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "DataSaver: " + e);
        }
        return false;
    }

    public boolean setWifiDirectAllowed(boolean allowed) {
        try {
            if (hasApiLevel(6)) {
                // Gated by hasApiLevel(6), matching isWifiDirectAllowed.
                if (restrictionPolicy.allowWifiDirect(allowed)){
                    logger.info(TAG, "allowWifiDirect: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set allowWifiDirect: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "allowWifiDirect: " + e);
        }
        return false;
    }

    // setAudioRecordAllowed
    public boolean setAudioRecordAllowed(boolean allowed) {
        try {
            if (hasApiLevel(6)) {
                // Gated by hasApiLevel(6). Unlike setMicrophoneEnabled, this changes the recording
                // permission rather than the microphone state.
                if (restrictionPolicy.allowAudioRecord(allowed))  {
                    logger.info(TAG, "Audio record: " + allowed);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set audio record: " + allowed);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "audioRecord: " + e);
        }
        return false;
    }
    // applyRestriction: the shield, OTA updates blocked
    public boolean applyRestriction() {
        // Returns whatever setUpdatesAllowed(false) returns, so false here covers both a refused
        // change and a SecurityException.
        return setUpdatesAllowed(false);
    }

    // isAccessGranted: the restriction policy answers this app
    public boolean isAccessGranted() {
        try {
            // The returned value is discarded; the call only probes whether the restriction policy
            // accepts this app. A successful probe does not set KnoxUtil's accessible flag back to
            // true, because only the failure path touches it.
            restrictionPolicy.isOTAUpgradeAllowed();
            return true;
        } catch (SecurityException e) {
            KnoxUtil.setPolicyAccessible(false);
            logger.info(TAG, "SecurityException: " + e);
        }
        return false;
    }

    // isHardwareOk: camera and microphone not disabled
    public boolean isHardwareOk() {
        // && short-circuits, so when the camera query returns false the microphone is not queried
        // at all. Both queries also return false on SecurityException, so an access failure reads
        // as hardware not OK.
        return isCameraEnabled() && isMicrophoneEnabled();
    }

    // isEnrolled: Knox licence (ELM) activated
    public boolean isEnrolled() {
        return knoxState.isElm();
    }

    // isRegistered: this app is the active Knox admin
    public boolean isRegistered() {
        // Delegates to the inherited isAdminActive with the stored context.
        return isAdminActive(context);
    }

    // isSecuredMode: screen capture blocked
    public boolean isSecuredMode() {
        // The level check repeats the one inside isScreenCaptureEnabled, but it matters here:
        // without it, the false returned for a low level would be negated into true. An exception
        // caught inside the query also comes back as false, which this method reports as secured.
        return hasApiLevel(2) && !isScreenCaptureEnabled();
    }

    // isDeviceLockEnabled: the device cannot be powered off
    public boolean isDeviceLockEnabled() {
        // The hasApiLevel(5) check keeps a low level from being negated into true. An exception
        // caught inside isPowerOffAllowed still returns false there and therefore true here.
        return hasApiLevel(5) && !isPowerOffAllowed();
    }

    // setDevicePaired: a paired device keeps its admin
    public boolean setDevicePaired(boolean paired) {
        // For example, setDevicePaired(true) calls setAdminRemovable(false), and
        // setDevicePaired(false) calls setAdminRemovable(true).
        return setAdminRemovable(!paired);
    }

    // setAutoLockDisabled: power saving (early screen lock) off
    public boolean setAutoLockDisabled(boolean disabled) {
        // For example, setAutoLockDisabled(true) calls setPowerSavingModeAllowed(false), which
        // needs hasApiLevel(22) and otherwise returns false.
        return setPowerSavingModeAllowed(!disabled);
    }

    // setCameraEnabledAutoLock
    public boolean setCameraEnabledAutoLock(boolean enabled) {
        try {
            if (hasApiLevel(2)) {
                // Makes the same Knox call as setCameraEnabled, but gated by hasApiLevel(2),
                // logged, and with every exception turned into false.
                if (restrictionPolicy.setCameraState(enabled)) {
                    logger.info(TAG, "setCameraState: " + enabled);
                    return true;
                } else {
                    logger.info(TAG, "Failed to set setCameraState: " + enabled);
                }
            } else {
                logger.info(TAG, "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.error(TAG, "setCameraState: " + e);
        }
        return false;
    }

    // setStrictMode: strict allows market apps only
    public boolean setStrictMode(boolean strict) {
        // For example, setStrictMode(true) calls setNonMarketAppAllowed(false), and
        // isNonMarketAppAllowed reads the result back.
        return setNonMarketAppAllowed(!strict);
    }

    // setSecureMode: secure blocks screen capture
    public boolean setSecureMode(boolean secure) {
        // For example, setSecureMode(true) calls setScreenCaptureEnabled(false), after which
        // isSecuredMode reports true.
        return setScreenCaptureEnabled(!secure);
    }

    // setSmsEnabled: incoming and outgoing SMS
    public boolean setSmsEnabled(boolean allowed) {
        // A new PhoneRestrictionManager is built from the stored context on each call.
        PhoneRestrictionManager phoneRestrictions = new PhoneRestrictionManager(context);
        // The non-short-circuit & makes both calls run even when the first fails, and the result
        // is true only when both succeed. For example, if incoming succeeds and outgoing fails,
        // the method returns false even though the incoming change was already applied.
        return phoneRestrictions.setIncomingSmsAllowed(allowed) & phoneRestrictions.setOutgoingSmsAllowed(allowed);
    }

    // setAuthFlag: grant (or deny) this app's Knox restriction permissions
    public boolean setAuthFlag(boolean allowed) {
        // These are the same two permission names that the repair path in setUsbRestricted
        // requests.
        List<String> lstPermissions = new ArrayList<>();
        lstPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        lstPermissions.add("android.permission.sec.MDM_RESTRICTION");
        try {
            // allowed maps to mode 1 and otherwise to mode 2, and true comes back only when the
            // status is 0. Only SecurityException is caught, so other exceptions from
            // applyRuntimePermissions reach the caller.
            return enterpriseManager.getApplicationPolicy().applyRuntimePermissions(createAppIdentity(context.getPackageName()), lstPermissions, allowed ? 1 : 2) == 0;
        } catch (SecurityException e) {
            logger.error(TAG, "SecurityException setAuthFlag: " + e);
        }
        return false;
    }

    public SimInfoReader getSimInfoReader(){
        // Each call builds a new reader that shares this object's manager.
        return new SimInfoReader(enterpriseManager);
    }

    public boolean addClipboardText(String text) {
        // There is no try block, so any exception from the device security policy,
        // SecurityException included, reaches the caller. The boolean is Knox's result unchanged.
        return enterpriseManager.getDeviceSecurityPolicy().addClipboardTextData(text);
    }
}
