// Stand-in for the Samsung Knox SDK's FirewallRule: one IP rule as built by the caller; the Firewall stand-in keeps
// copies of added rules with their id and status ENABLED. Unset fields mean "any" ("*", ALL, every app); a malformed
// address or port throws InvalidParameterException, as the SDK does.
package com.samsung.android.knox.net.firewall;

import com.google.common.net.InetAddresses;
import com.samsung.android.knox.AppIdentity;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

public class FirewallRule {
    public enum RuleType { DENY, REDIRECT, REDIRECT_EXCEPTION }

    public enum Status { ENABLED, DISABLED }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private AppIdentity application = new AppIdentity("*", null);
    private String ipAddress = "*";
    private String portNumber = "*";
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;
    private String targetIpAddress;
    private String targetPortNumber;
    int id;
    Status status = Status.DISABLED;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() { return ruleType; }

    public Firewall.AddressType getAddressType() { return addressType; }

    public AppIdentity getApplication() { return application; }

    public void setApplication(AppIdentity application) { this.application = application; }

    public String getIpAddress() { return ipAddress; }

    /** "*", an IPv4 or IPv6 address, or a range "a-b" of them; anything else throws as the SDK does. */
    public void setIpAddress(String ipAddress) {
        if (!"*".equals(ipAddress) && !isRange(ipAddress, InetAddresses::isInetAddress)) {
            throw new InvalidParameterException("Invalid IP address: " + ipAddress);
        }
        this.ipAddress = ipAddress;
    }

    public String getPortNumber() { return portNumber; }

    /** "*", a port 1-65535, or a range "a-b" of them; anything else throws as the SDK does. */
    public void setPortNumber(String portNumber) {
        if (!"*".equals(portNumber) && !isRange(portNumber,
                p -> p.matches("\\d{1,5}") && Integer.parseInt(p) >= 1 && Integer.parseInt(p) <= 65535)) {
            throw new InvalidParameterException("Invalid port number: " + portNumber);
        }
        this.portNumber = portNumber;
    }

    public Firewall.Direction getDirection() { return direction; }

    public void setDirection(Firewall.Direction direction) { this.direction = direction; }

    public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }

    public Firewall.PortLocation getPortLocation() { return portLocation; }

    public Firewall.Protocol getProtocol() { return protocol; }

    public Status getStatus() { return status; }

    public String getTargetIpAddress() { return targetIpAddress; }

    public String getTargetPortNumber() { return targetPortNumber; }

    public int getId() { return id; }

    FirewallRule copy() {
        FirewallRule copy = new FirewallRule(ruleType, addressType);
        copy.application = application;
        copy.ipAddress = ipAddress;
        copy.portNumber = portNumber;
        copy.direction = direction;
        copy.networkInterface = networkInterface;
        copy.portLocation = portLocation;
        copy.protocol = protocol;
        copy.id = id;
        copy.status = status;
        return copy;
    }

    /** Same rule: every field but id and status agrees (apps by package name). */
    boolean sameAs(FirewallRule other) {
        return ruleType == other.ruleType && addressType == other.addressType
                && Objects.equals(packageOf(application), packageOf(other.application))
                && Objects.equals(ipAddress, other.ipAddress) && Objects.equals(portNumber, other.portNumber)
                && direction == other.direction && networkInterface == other.networkInterface
                && portLocation == other.portLocation && protocol == other.protocol;
    }

    private static boolean isRange(String value, Predicate<String> valid) {
        String[] ends = value.split("-", -1);
        return ends.length <= 2 && Arrays.stream(ends).allMatch(valid);
    }

    static String packageOf(AppIdentity app) {
        return app == null ? null : app.getPackageName();
    }
}
