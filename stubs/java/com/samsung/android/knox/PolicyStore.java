// Stand-in for the Samsung Knox SDK (no SDK class): the device's policy store. It keeps, per application, the state
// the policy stand-ins set (switches, package lists, phone patterns and limits, app names and icons, runtime
// permissions, firewall and domain rules, VPN profiles), so new manager instances and later calls read it back.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PolicyStore {
    private static final Map<Context, PolicyStore> STORES = new WeakHashMap<>();

    public final Map<String, Boolean> switches = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Integer> values = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, int[]> limits = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Boolean> running = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> appNames = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, byte[]> appIcons = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Map<String, Integer>> permissions = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, VpnAdminProfile> vpnProfiles = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Set<String>> packageLists = new HashMap<>();
    private final Map<String, List<String>> patterns = new HashMap<>();
    // Guarded by this store.
    public final List<FirewallRule> firewallRules = new ArrayList<>();
    public final List<DomainFilterRule> domainRules = new ArrayList<>();
    public int nextRuleId = 1;
    public boolean firewallEnabled;
    public boolean domainFilterReport;
    public boolean rebootBanner;
    public String rebootBannerText;

    public static synchronized PolicyStore of(Context context) {
        Context app = context.getApplicationContext();
        return STORES.computeIfAbsent(app != null ? app : context, c -> new PolicyStore());
    }

    /** A switch nobody has set is allowed/enabled. */
    public boolean isAllowed(String name) {
        return switches.getOrDefault(name, true);
    }

    public boolean allow(String name, boolean allowed) {
        switches.put(name, allowed);
        return true;
    }

    public synchronized Set<String> packages(String list) {
        return packageLists.computeIfAbsent(list, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    public synchronized List<String> patterns(String kind) {
        return patterns.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }
}
