/*
 * Copies five fields of the current SIM, taken from the device's last SIM-change record, into
 * public fields when the reader is constructed.
 */
package app.knox;

import com.gardelor.streamer.addon.knox.Utils.CrashLog;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.deviceinfo.SimInfo;

public class SimInfoReader {
    public String countryIso;
    public String operator;
    public String operatorName;
    public String phoneNumber;
    public String serialNumber;

    SimInfoReader(EnterpriseDeviceManager edm) {
        DeviceInventory inventory = edm.getDeviceInventory();

        try {
            // On SecurityException every field stays null; getDeviceInventory sits outside the
            // try, so a failure there propagates.
            SimInfo simInfo = inventory.getLastSimChangeInfo().currentSimInfo;
            this.countryIso = simInfo.countryIso;
            this.operator = simInfo.operator;
            this.operatorName = simInfo.operatorName;
            this.phoneNumber = simInfo.phoneNumber;
            this.serialNumber = simInfo.serialNumber;

        } catch (SecurityException e) {
            CrashLog.logWarning("shieldx_siminfo", "SecurityException: " + e);
        }
    }

}
