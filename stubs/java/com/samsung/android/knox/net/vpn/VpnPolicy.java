// Stand-in for the Samsung Knox SDK's VpnPolicy: keeps created VPN profiles in PolicyStore, by profile name.
package com.samsung.android.knox.net.vpn;

import com.samsung.android.knox.PolicyStore;

public class VpnPolicy {
    private final PolicyStore store;

    public VpnPolicy(PolicyStore store) {
        this.store = store;
    }

    /** False for a profile without a name or with the name of an existing one. */
    public boolean createProfile(VpnAdminProfile profile) {
        return profile.profileName != null && store.vpnProfiles.putIfAbsent(profile.profileName, profile) == null;
    }
}
