/*
 * Holds one listed device's details as plain strings, with no parsing or checks. DeviceListAdapter
 * shows name, model, disable count, key, last login and last update, but not deviceId.
 */
package com.gardelor.streamer.addon.knox.Utils;

/**
 * One device of the account, as /device/deviceList.php lists it.
 */
public class DeviceListItem {
    /**
     * Every field starts as "", so an unset value shows as empty text. A null passed to
     * setPackageDisableCount or setKey would appear as "null" in the adapter's joined line.
     */
    private String name = "";
    private String model = "";
    private String packageDisableCount = "";
    private String key = "";
    private String deviceId = "";
    private String lastLogin = "";
    private String lastUpdate = "";

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getPackageDisableCount() { return packageDisableCount; }
    public void setPackageDisableCount(String count) { this.packageDisableCount = count; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getLastLogin() { return lastLogin; }
    public void setLastLogin(String lastLogin) { this.lastLogin = lastLogin; }
    public String getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(String lastUpdate) { this.lastUpdate = lastUpdate; }
}
