// Stand-in for the Samsung Knox SDK's AppInfoLastUsage: one app's launch count over the last month.
package com.samsung.android.knox.application;

public class AppInfoLastUsage {
    public String packageName;
    public int launchCountPerMonth;
}
