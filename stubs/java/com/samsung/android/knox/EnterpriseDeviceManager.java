// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager: hands out the policy stand-ins (their state lives in
// PolicyStore) and reports the fixed Knox API level of a current device.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Hands out a new manager on each getInstance call; the policies it returns share one PolicyStore
 * per application context, so they only record settings or call platform services, where Knox
 * applies policy on the device itself.
 */
public class EnterpriseDeviceManager {
    private static final int API_LEVEL = 37;
    private final Context context;
    private final PolicyStore store;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.store = PolicyStore.of(context);
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public BootBanner getBootBanner() {
        return new BootBanner(store);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy(store);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(context);
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy(store);
    }

    public Firewall getFirewall() {
        return new Firewall(store);
    }

    public VpnPolicy getVpnPolicy() {
        return new VpnPolicy(store);
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory(context);
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy(store);
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy(context);
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy(context);
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy(context);
    }

    public boolean setAdminRemovable(boolean removable) {
        // Only records the switch; unlike Knox, nothing here stops the admin from being removed.
        return store.allow("AdminRemovable", removable);
    }
}
