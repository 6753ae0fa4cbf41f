// Stand-in for the Samsung Knox SDK's DeviceInventory: reads the current SIM from the platform's TelephonyManager
// (which throws SecurityException without the phone-state permission); keeps nothing.
package com.samsung.android.knox.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInventory {
    private final Context context;

    public DeviceInventory(Context context) {
        this.context = context;
    }

    public SimChangeInfo getLastSimChangeInfo() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        SimInfo sim = new SimInfo();
        sim.countryIso = telephony.getSimCountryIso();
        sim.operator = telephony.getSimOperator();
        sim.operatorName = telephony.getSimOperatorName();
        sim.phoneNumber = telephony.getLine1Number();
        sim.serialNumber = telephony.getSimSerialNumber();
        SimChangeInfo change = new SimChangeInfo();
        change.currentSimInfo = sim;
        return change;
    }
}
