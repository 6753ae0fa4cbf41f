// Stand-in for the Samsung Knox SDK's Firewall: keeps in PolicyStore the IP rules (with ids, status ENABLED), the
// domain filter rules (one per app, lists merged), whether the firewall is enabled and whether domain filter
// reporting is on.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.PolicyStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps IP and domain rules in the shared PolicyStore under the store's lock; unlike Knox, no
 * rule, enabled state or report setting affects any traffic on the device.
 */
public class Firewall {
    public enum AddressType { IPV4, IPV6 }

    public enum Direction { INPUT, OUTPUT, ALL }

    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA_ONLY, WIFI_DATA_ONLY }

    public enum PortLocation { LOCAL, REMOTE, ALL }

    public enum Protocol { TCP, UDP, ALL }

    private final PolicyStore store;

    public Firewall(PolicyStore store) {
        this.store = store;
    }

    /** ruleTypes is a mask: 2 deny, 4 redirect, 8 redirect exception (1, allow rules, has no rule type here). */
    public FirewallRule[] getRules(int ruleTypes, FirewallRule.Status status) {
        synchronized (store) {
            List<FirewallRule> rules = new ArrayList<>();
            for (FirewallRule rule : store.firewallRules) {
                if ((bit(rule.getRuleType()) & ruleTypes) != 0 && (status == null || status == rule.status)) rules.add(rule.copy());
            }
            return rules.toArray(new FirewallRule[0]);
        }
    }

    public FirewallResponse[] addRules(FirewallRule[] rules) {
        synchronized (store) {
            FirewallResponse[] responses = new FirewallResponse[rules.length];
            for (int i = 0; i < rules.length; i++) {
                boolean added = find(rules[i]) == null;
                if (added) {
                    FirewallRule kept = rules[i].copy();
                    kept.id = store.nextRuleId++;
                    kept.status = FirewallRule.Status.ENABLED;
                    store.firewallRules.add(kept);
                }
                responses[i] = new FirewallResponse(added, added ? "Rule added." : "Rule already exists.");
            }
            return responses;
        }
    }

    public FirewallResponse[] removeRules(FirewallRule[] rules) {
        synchronized (store) {
            FirewallResponse[] responses = new FirewallResponse[rules.length];
            for (int i = 0; i < rules.length; i++) {
                boolean removed = store.firewallRules.remove(find(rules[i]));
                responses[i] = new FirewallResponse(removed, removed ? "Rule removed." : "Rule not found.");
            }
            return responses;
        }
    }

    public FirewallResponse[] clearRules(int ruleTypes) {
        synchronized (store) {
            boolean removed = store.firewallRules.removeIf(rule -> (bit(rule.getRuleType()) & ruleTypes) != 0);
            return new FirewallResponse[]{new FirewallResponse(removed, "Rules cleared.")};
        }
    }

    public boolean isFirewallEnabled() {
        synchronized (store) {
            return store.firewallEnabled;
        }
    }

    public FirewallResponse enableFirewall(boolean enable) {
        synchronized (store) {
            boolean changed = store.firewallEnabled != enable;
            store.firewallEnabled = enable;
            return new FirewallResponse(changed, enable ? "Firewall enabled." : "Firewall disabled.");
        }
    }

    public boolean isDomainFilterReportEnabled() {
        synchronized (store) {
            return store.domainFilterReport;
        }
    }

    public FirewallResponse enableDomainFilterReport(boolean enable) {
        synchronized (store) {
            boolean changed = store.domainFilterReport != enable;
            store.domainFilterReport = enable;
            return new FirewallResponse(changed, "Domain filter report " + enable + ".");
        }
    }

    /** packages null: every app's rule. */
    public List<DomainFilterRule> getDomainFilterRules(List<String> packages) {
        synchronized (store) {
            List<DomainFilterRule> rules = new ArrayList<>();
            for (DomainFilterRule rule : store.domainRules) {
                if (packages == null || packages.contains(FirewallRule.packageOf(rule.getApplication()))) {
                    rules.add(new DomainFilterRule(rule.getApplication(), rule.denyDomains, rule.allowDomains));
                }
            }
            return rules;
        }
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> rules) {
        synchronized (store) {
            FirewallResponse[] responses = new FirewallResponse[rules.size()];
            for (int i = 0; i < responses.length; i++) {
                DomainFilterRule rule = rules.get(i);
                DomainFilterRule kept = findDomainRule(rule);
                if (kept == null) {
                    kept = new DomainFilterRule(rule.getApplication(), null, null);
                    store.domainRules.add(kept);
                }
                boolean changed = addMissing(kept.denyDomains, rule.denyDomains) | addMissing(kept.allowDomains, rule.allowDomains);
                responses[i] = new FirewallResponse(changed, changed ? "Domains added." : "Domains already listed.");
            }
            return responses;
        }
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> rules) {
        synchronized (store) {
            if (rules == DomainFilterRule.CLEAR_ALL) {
                boolean changed = !store.domainRules.isEmpty();
                store.domainRules.clear();
                return new FirewallResponse[]{new FirewallResponse(changed, "Domain rules cleared.")};
            }
            FirewallResponse[] responses = new FirewallResponse[rules.size()];
            for (int i = 0; i < responses.length; i++) {
                DomainFilterRule rule = rules.get(i);
                DomainFilterRule kept = findDomainRule(rule);
                boolean changed = kept != null && (kept.denyDomains.removeAll(new HashSet<>(rule.denyDomains))
                        | kept.allowDomains.removeAll(new HashSet<>(rule.allowDomains)));
                if (kept != null && kept.denyDomains.isEmpty() && kept.allowDomains.isEmpty()) store.domainRules.remove(kept);
                responses[i] = new FirewallResponse(changed, changed ? "Domains removed." : "Domains not listed.");
            }
            return responses;
        }
    }

    private FirewallRule find(FirewallRule rule) {
        for (FirewallRule kept : store.firewallRules) {
            if (kept.sameAs(rule)) return kept;
        }
        return null;
    }

    private DomainFilterRule findDomainRule(DomainFilterRule rule) {
        String pkg = FirewallRule.packageOf(rule.getApplication());
        for (DomainFilterRule kept : store.domainRules) {
            if (Objects.equals(FirewallRule.packageOf(kept.getApplication()), pkg)) return kept;
        }
        return null;
    }

    private static boolean addMissing(List<String> kept, List<String> added) {
        Set<String> present = new HashSet<>(kept);
        boolean changed = false;
        for (String domain : added) {
            if (present.add(domain)) changed = kept.add(domain);
        }
        return changed;
    }

    private static int bit(FirewallRule.RuleType type) {
        return 2 << type.ordinal();
    }
}
