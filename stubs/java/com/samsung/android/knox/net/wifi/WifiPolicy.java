// Stand-in for the Samsung Knox SDK's WifiPolicy: keeps whether Wi-Fi state changes are allowed in PolicyStore.
package com.samsung.android.knox.net.wifi;

import com.samsung.android.knox.PolicyStore;

public class WifiPolicy {
    private final PolicyStore store;

    public WifiPolicy(PolicyStore store) {
        this.store = store;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return store.allow("WifiStateChange", allow);
    }
}
