// Stand-in for the Samsung Knox SDK's DomainFilterRule: an app's denied and allowed domains (copied from the
// caller's lists); the Firewall stand-in keeps one merged rule per app. CLEAR_ALL asks removal of every rule.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainFilterRule {
    public static final List<DomainFilterRule> CLEAR_ALL = Collections.unmodifiableList(new ArrayList<>());

    private final AppIdentity application;
    final List<String> denyDomains;
    final List<String> allowDomains;
    private String dns1;
    private String dns2;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains == null ? new ArrayList<>() : new ArrayList<>(denyDomains);
        this.allowDomains = allowDomains == null ? new ArrayList<>() : new ArrayList<>(allowDomains);
    }

    public AppIdentity getApplication() { return application; }

    public List<String> getDenyDomains() { return denyDomains; }

    public String getDns1() { return dns1; }

    public String getDns2() { return dns2; }
}
