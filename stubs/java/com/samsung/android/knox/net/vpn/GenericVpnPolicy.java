// Stand-in for the Samsung Knox SDK's GenericVpnPolicy: lists the names of the VPN profiles kept in PolicyStore.
package com.samsung.android.knox.net.vpn;

import com.samsung.android.knox.PolicyStore;

import java.util.ArrayList;
import java.util.List;

public class GenericVpnPolicy {
    private final PolicyStore store;

    public GenericVpnPolicy(PolicyStore store) {
        this.store = store;
    }

    public List<String> getAllVpnProfiles() {
        synchronized (store.vpnProfiles) {
            return new ArrayList<>(store.vpnProfiles.keySet());
        }
    }
}
