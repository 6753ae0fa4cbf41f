// Stand-in for the Samsung Knox SDK's SimInfo: one SIM's details as the platform reports them.
package com.samsung.android.knox.deviceinfo;

public class SimInfo {
    public String countryIso;
    public String operator;
    public String operatorName;
    public String phoneNumber;
    public String serialNumber;
}
