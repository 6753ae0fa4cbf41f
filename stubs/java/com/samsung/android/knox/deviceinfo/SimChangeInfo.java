// Stand-in for the Samsung Knox SDK's SimChangeInfo: the SIM now in the device.
package com.samsung.android.knox.deviceinfo;

public class SimChangeInfo {
    public SimInfo currentSimInfo;
}
