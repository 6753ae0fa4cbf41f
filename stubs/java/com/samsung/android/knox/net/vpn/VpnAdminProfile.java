// Stand-in for the Samsung Knox SDK's VpnAdminProfile: the settings of one VPN profile, kept by the VpnPolicy
// stand-in.
package com.samsung.android.knox.net.vpn;

import java.util.List;

public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public String l2tpSecret;
    public String ipsecPreSharedKey;
    public List<String> dnsServers;
    public boolean enablePPTPEncryption;
}
