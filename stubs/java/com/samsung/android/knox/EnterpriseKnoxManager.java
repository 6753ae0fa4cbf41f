// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager: hands out the generic VPN policy, which lists the VPN
// profiles kept in PolicyStore.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

public class EnterpriseKnoxManager {
    private final PolicyStore store;

    private EnterpriseKnoxManager(Context context) {
        this.store = PolicyStore.of(context);
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager(context);
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) {
        return new GenericVpnPolicy(store);
    }
}
