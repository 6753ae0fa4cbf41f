// Stand-in for the Samsung Knox SDK's RestrictionPolicy: every allow…/set… switch is kept in PolicyStore and read
// back by its is… getter (unset = allowed/enabled); the USB exception mask is kept too.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.PolicyStore;

/**
 * Each allow… or set… call only records a named flag in the shared PolicyStore, and the matching
 * is… getter reads that same flag back, so unlike the Knox SDK no camera, radio, USB or other
 * feature of the device is actually restricted. The showMsg arguments of the getters are ignored,
 * so no message is ever shown to the user. setUsbExceptionList stores the mask as given, without
 * checking it against the USBInterface values, and always returns true.
 */
public class RestrictionPolicy {
    public enum USBInterface {
        OFF(0), AUD(1), HID(2);

        private final int value;

        USBInterface(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final PolicyStore store;

    public RestrictionPolicy(PolicyStore store) {
        this.store = store;
    }

    public boolean allowAirplaneMode(boolean allow) {
        return store.allow("AirplaneMode", allow);
    }

    public boolean allowAudioRecord(boolean allow) {
        return store.allow("AudioRecord", allow);
    }

    public boolean allowBluetooth(boolean allow) {
        return store.allow("Bluetooth", allow);
    }

    public boolean allowClipboardShare(boolean allow) {
        return store.allow("ClipboardShare", allow);
    }

    public boolean allowDataSaving(boolean allow) {
        return store.allow("DataSaving", allow);
    }

    public boolean allowFactoryReset(boolean allow) {
        return store.allow("FactoryReset", allow);
    }

    public boolean allowGoogleAccountsAutoSync(boolean allow) {
        return store.allow("GoogleAccountsAutoSync", allow);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return store.allow("OTAUpgrade", allow);
    }

    public boolean allowPowerOff(boolean allow) {
        return store.allow("PowerOff", allow);
    }

    public boolean allowPowerSavingMode(boolean allow) {
        return store.allow("PowerSavingMode", allow);
    }

    public boolean allowSafeMode(boolean allow) {
        return store.allow("SafeMode", allow);
    }

    public boolean allowSettingsChanges(boolean allow) {
        return store.allow("SettingsChanges", allow);
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        return store.allow("StatusBarExpansion", allow);
    }

    public boolean allowStopSystemApp(boolean allow) {
        return store.allow("StopSystemApp", allow);
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return store.allow("UsbHostStorage", allow);
    }

    public boolean allowVideoRecord(boolean allow) {
        return store.allow("VideoRecord", allow);
    }

    public boolean allowVpn(boolean allow) {
        return store.allow("Vpn", allow);
    }

    public boolean allowWallpaperChange(boolean allow) {
        return store.allow("WallpaperChange", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return store.allow("WiFi", allow);
    }

    public boolean allowWifiDirect(boolean allow) {
        return store.allow("WifiDirect", allow);
    }

    public boolean setAllowNonMarketApps(boolean enable) {
        return store.allow("NonMarketApps", enable);
    }

    public boolean setCameraState(boolean enable) {
        return store.allow("Camera", enable);
    }

    public boolean setCellularData(boolean enable) {
        return store.allow("CellularData", enable);
    }

    public boolean setClipboardEnabled(boolean enable) {
        return store.allow("Clipboard", enable);
    }

    public boolean setHeadphoneState(boolean enable) {
        return store.allow("Headphone", enable);
    }

    public boolean setMicrophoneState(boolean enable) {
        return store.allow("Microphone", enable);
    }

    public boolean setScreenCapture(boolean enable) {
        return store.allow("ScreenCapture", enable);
    }

    public boolean setTethering(boolean enable) {
        return store.allow("Tethering", enable);
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return store.allow("UsbDebugging", enable);
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return store.allow("UsbMediaPlayer", enable);
    }

    public boolean setUsbTethering(boolean enable) {
        return store.allow("UsbTethering", enable);
    }

    public boolean setUsbExceptionList(int interfaces) {
        store.values.put("UsbExceptionList", interfaces);
        return true;
    }

    public boolean isAirplaneModeAllowed() {
        return store.isAllowed("AirplaneMode");
    }

    public boolean isAudioRecordAllowed() {
        return store.isAllowed("AudioRecord");
    }

    public boolean isCellularDataAllowed() {
        return store.isAllowed("CellularData");
    }

    public boolean isClipboardShareAllowed() {
        return store.isAllowed("ClipboardShare");
    }

    public boolean isDataSavingAllowed() {
        return store.isAllowed("DataSaving");
    }

    public boolean isFactoryResetAllowed() {
        return store.isAllowed("FactoryReset");
    }

    public boolean isGoogleAccountsAutoSyncAllowed() {
        return store.isAllowed("GoogleAccountsAutoSync");
    }

    public boolean isNonMarketAppAllowed() {
        return store.isAllowed("NonMarketApps");
    }

    public boolean isOTAUpgradeAllowed() {
        return store.isAllowed("OTAUpgrade");
    }

    public boolean isPowerOffAllowed() {
        return store.isAllowed("PowerOff");
    }

    public boolean isPowerSavingModeAllowed() {
        return store.isAllowed("PowerSavingMode");
    }

    public boolean isSafeModeAllowed() {
        return store.isAllowed("SafeMode");
    }

    public boolean isStatusBarExpansionAllowed() {
        return store.isAllowed("StatusBarExpansion");
    }

    public boolean isStopSystemAppAllowed() {
        return store.isAllowed("StopSystemApp");
    }

    public boolean isTetheringEnabled() {
        return store.isAllowed("Tethering");
    }

    public boolean isVideoRecordAllowed() {
        return store.isAllowed("VideoRecord");
    }

    public boolean isVpnAllowed() {
        return store.isAllowed("Vpn");
    }

    public boolean isWallpaperChangeAllowed() {
        return store.isAllowed("WallpaperChange");
    }

    public boolean isWifiDirectAllowed() {
        return store.isAllowed("WifiDirect");
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return store.isAllowed("Bluetooth");
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return store.isAllowed("Camera");
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return store.isAllowed("Clipboard");
    }

    public boolean isHeadphoneEnabled(boolean showMsg) {
        return store.isAllowed("Headphone");
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return store.isAllowed("Microphone");
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return store.isAllowed("ScreenCapture");
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return store.isAllowed("SettingsChanges");
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return store.isAllowed("WiFi");
    }
}
