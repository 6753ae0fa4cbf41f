/*
 * Creates VPN profiles through the Knox VpnPolicy and lists them through the generic VPN policy.
 * The constructor sets deviceManager only when canKnox() is true, then tries to set knoxManager.
 * The add methods read deviceManager and the listing method reads knoxManager, so which methods
 * can work depends on what the constructor managed to assign. Each add method builds one
 * VpnAdminProfile with a fixed vpnType, passes it to createProfile and returns that result.
 */
package app.knox;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

import java.util.List;

public class VpnProfileManager extends KnoxBase{
    /**
     * Read only by getAllVpnProfiles; stays null if the constructor's try block threw before
     * assigning it.
     */
    private EnterpriseKnoxManager knoxManager;
    /**
     * Null unless canKnox() was true at construction, and both add methods return false while it
     * is null.
     */
    private EnterpriseDeviceManager deviceManager;

    public VpnProfileManager(Context context) {
        super(context);
        try {
            // deviceManager is always null at this point in a new object, so the outcome rests on
            // canKnox() alone.
            if (this.deviceManager == null & this.canKnox()) {
                this.deviceManager = EnterpriseDeviceManager.getInstance(this.context);
            }
            // If the device manager lookup throws, this line is skipped and knoxManager stays
            // null.
            this.knoxManager = EnterpriseKnoxManager.getInstance(context);
        } catch (Exception e) {
            logger.logException("shieldx_vpn", "AppMgmt", e);
        }

    }

    /**
     * Builds an L2TP/IPsec PSK profile. The secret, pre-shared key and DNS list are each applied
     * only when non-null, so a null argument leaves the profile's own default in place. Any
     * Exception from building or creating the profile is logged and gives false.
     */
    public boolean addL2tpVpn(final String vpnProfileNameValue, final String vpnServerNameValue, final String vpnUserNameValue, final String vpnPasswordValue, final String vpnL2tpSecretValue, final String vpnIPSECPreSharedKeyValue, final List dnsServers) {
        // Needs deviceManager to have been set in the constructor; without it nothing is created.
        if (this.deviceManager == null) return false;
        // Fetched outside the try, so an exception from getVpnPolicy reaches the caller.
        VpnPolicy vpnPolicy = this.deviceManager.getVpnPolicy();
        try {
            VpnAdminProfile profile = new VpnAdminProfile();
            profile.profileName = vpnProfileNameValue;
            profile.serverName = vpnServerNameValue;
            profile.vpnType = "L2TP_IPSEC_PSK";
            profile.userName = vpnUserNameValue;
            profile.userPassword = vpnPasswordValue;
            if (vpnL2tpSecretValue != null) {
                profile.l2tpSecret = vpnL2tpSecretValue;
            }
            if (vpnIPSECPreSharedKeyValue != null) {
                profile.ipsecPreSharedKey = vpnIPSECPreSharedKeyValue;
            }
            if (dnsServers != null) {
                profile.dnsServers = dnsServers;
            }

            if (vpnPolicy.createProfile(profile)) {
                return true;
            }
            else {
                // Failure is logged at info level under the tag "VPNPolicy", not under the class's
                // usual tag.
                logger.logInfo("VPNPolicy", "FAILED - L2TP/IPsec PSK profile not created.");
                return false;
            }
        } catch (Exception e) {
            logger.logException("shieldx_vpn", "addL2TPVpn", e);
        }
        return false;
    }

    /**
     * Follows the addL2tpVpn shape with type "PPTP" and PPTP encryption forced on. Only
     * SecurityException is caught here, so other exceptions reach the caller.
     */
    public boolean addPptpVpn(String vpnProfileNameValue, String vpnServerNameValue, String vpnUserNameValue, String vpnPasswordValue, List dnsServers) {
        if (this.deviceManager == null) return false;
        VpnPolicy vpnPolicy = this.deviceManager.getVpnPolicy();
        try {
            VpnAdminProfile profile = new VpnAdminProfile();
            profile.profileName = vpnProfileNameValue;
            profile.serverName = vpnServerNameValue;
            profile.vpnType = "PPTP";
            profile.userName = vpnUserNameValue;
            profile.userPassword = vpnPasswordValue;
            profile.enablePPTPEncryption = true;
            if (dnsServers != null) {
                profile.dnsServers = dnsServers;
            }

            if (vpnPolicy.createProfile(profile)) {
                return true;
            }
            logger.logInfo("VPNPolicy", "FAILED - PPTP Profile not created.");
            return false;
        } catch (SecurityException e) {
            logger.logException("shieldx_vpn", "addPPTPVpn", e);
        }
        return false;
    }

    public List getAllVpnProfiles() {
        try {
            // Requests the generic policy keyed by the settings package name and 0. A
            // SecurityException gives null rather than an empty list, so callers must check for
            // null.
            GenericVpnPolicy policy = this.knoxManager.getGenericVpnPolicy("com.android.settings", 0);
            return policy.getAllVpnProfiles();
        } catch (SecurityException e) {
            logger.logException("shieldx_vpn", "SecurityException: ", e);
            return null;
        }
    }


}
