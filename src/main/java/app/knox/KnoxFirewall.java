/*
 * Adapts the Knox firewall in two directions: it reads Knox IP rules and domain filter rules and
 * flattens them into FirewallRuleEntry rows for display, and it adds or removes domain deny lists,
 * per-app network deny rules and per-browser DNS deny rules. All operations share one Firewall
 * handle. Listing runs getFirewallRules, then getIpRules over getRules, then one of two domain
 * mappers chosen by knoxState, with the background-loaded ad list marking which domains count as
 * ads. The int-returning methods use 0 for success, 1 for no changes, 2 for failure and 3 for
 * anything else.
 */
package app.knox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AdUpdater;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.CrashLog;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import threading.BackgroundExecutor;
import app.firewall.FirewallRuleEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps the Knox Firewall. It turns Knox IP and domain rules into FirewallRuleEntry rows for display,
 * and applies ad-block domain rules, browser DNS blocks and per-app network rules.
 */
public class KnoxFirewall extends KnoxBase {

    /**
     * Knox handle used by every rule read and write; when getFirewall fails it stays null, so
     * calls through it throw and end in each method's catch or reach the caller.
     */
    private Firewall firewall;
    /**
     * Ad domain list, used to mark domains as ads and as the fallback rows when Knox holds no
     * domain filter rules; null until loadAdDomains finishes, either on the background thread or
     * from getFirewallRules.
     */
    private List adDomains;
    /**
     * Snapshot of installed apps taken once in the constructor; getPackageNameFromName searches
     * only this snapshot, so an app installed later resolves to its input unchanged.
     */
    List installedApps;
    PackageManager packageManager;
    /**
     * Last array returned by getRules, overwritten on every successful getRules call; a failed
     * call leaves the previous value in place.
     */
    private FirewallRule[] cachedRules;

    /**
     * Get a reference to the Firewall container instance.	 Must have a valid
     * context.
     *
     */
    public KnoxFirewall(Context context) {
        super(context);
        // Runs asynchronously; a rule listing built before it ends loads the list itself.
        new BackgroundExecutor().execute(this::loadAdDomains);

        packageManager = this.context.getPackageManager();
        installedApps = packageManager.getInstalledApplications(0);

        // May be null. Most public methods call getFirewall again when the field is still null.
        firewall = getFirewall();
    }

    /**
     * Any exception from EnterpriseDeviceManager is logged and turned into null, so every caller
     * must expect a null handle.
     */
    private Firewall getFirewall() {

        try {
            return EnterpriseDeviceManager.getInstance(context).getFirewall();
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getFirewall", e);
        }
        return null;
    }

    /**
     * Maps each Knox rule through getShieldXFromKnoxRule, one row per rule in the order Knox
     * returned them. When getRules returns null the for-each throws, and the catch gives an empty
     * list, so this method never returns null.
     */
    private ArrayList getIpRules() {

        try {
            ArrayList<FirewallRuleEntry> firewallRules = new ArrayList<>();
            for (FirewallRule knoxRule : getRules()) {
                FirewallRuleEntry firewallRule = getShieldXFromKnoxRule(knoxRule);
                firewallRules.add(firewallRule);
            }
            return firewallRules;
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getIPRules", e);
        }
        return new ArrayList<>();
    }

    /**
     * Fetches the filtered rule array fresh from Knox on every call and stores it in cachedRules
     * before returning it. Any failure, including a handle that still could not be fetched, is
     * logged and yields null.
     */
    private FirewallRule[] getRules() {

        try {
            if(null == firewall){
                firewall = getFirewall();
            }
            this.cachedRules = firewall.getRules(3, FirewallRule.Status.ENABLED);
            return cachedRules;

        } catch (Exception e) {
            logger.logError("shieldx_knox_firewall", "getRules: " + e);
        }
        return null;
    }

    /**
     * Turns one Knox domain rule into rows, keeping ad domains together: each deny domain not in
     * the ad list gets its own type 0 row, and if any ad domain is present one extra type 3 row is
     * added whose blocked list is the rule's whole deny list. Fields are used as set below:
     * appName holds the domain, domain holds the rule's package name, note and label hold its two
     * DNS values. Example: deny list [x, y, z] with x and z in the ad list gives a type 0 row for
     * y and one type 3 row listing x, y and z.
     */
    private ArrayList getShieldXFromDomainRuleUnbundled(DomainFilterRule knoxDomainRule)
    {
        ArrayList firewallRules = new ArrayList();
        boolean hasAdDomain = false;

        try {
            // The deny list is read again on each use; a null deny list throws here and the catch
            // returns the empty list.
            for (int d = 0; d < knoxDomainRule.getDenyDomains().size(); d++) {

                FirewallRuleEntry firewallRule = new FirewallRuleEntry();

                if (!isAdDomain(knoxDomainRule.getDenyDomains().get(d))) {
                    firewallRule.setRuleType(0);
                    firewallRule.setAppName(knoxDomainRule.getDenyDomains().get(d));
                    firewallRule.setDomain(knoxDomainRule.getApplication().getPackageName());
                    firewallRule.setNote(knoxDomainRule.getDns1());
                    firewallRule.setLabel(knoxDomainRule.getDns2());
                    firewallRule.setStatus(0);

                    firewallRules.add(firewallRule);
                } else {
                    hasAdDomain = true;
                }
            }

            // The grouped row is built only after the loop, so it follows all type 0 rows of this
            // rule; an exception during the loop skips it but keeps the rows already added.
            if (hasAdDomain) {
                FirewallRuleEntry firewallRule = new FirewallRuleEntry();

                firewallRule.setRuleType(3);
                firewallRule.setAppName("");
                firewallRule.setDomain(knoxDomainRule.getApplication().getPackageName());
                firewallRule.setBlockedIps(knoxDomainRule.getDenyDomains());
                firewallRule.setNote(knoxDomainRule.getDns1());
                firewallRule.setLabel(knoxDomainRule.getDns2());
                firewallRule.setStatus(0);

                firewallRules.add(firewallRule);
            }
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        return firewallRules;
    }

    /**
     * Per-domain variant: every deny domain gets its own row, type 3 if the ad list contains it
     * and 0 otherwise, with the same field use as the grouped variant. Rows built before an
     * exception are kept, and the list is sorted by appName, i.e. by domain text, so [b, a] comes
     * back as a then b.
     */
    private ArrayList getShieldXFromDomainRuleBundled(DomainFilterRule knoxDomainRule) {
        ArrayList firewallRules = new ArrayList();

        try {
            for (int d = 0; d < knoxDomainRule.getDenyDomains().size(); d++) {
                FirewallRuleEntry firewallRule = new FirewallRuleEntry();

                if(isAdDomain(knoxDomainRule.getDenyDomains().get(d))){
                    firewallRule.setRuleType(3);

                } else {
                    firewallRule.setRuleType(0);
                }
                firewallRule.setAppName(knoxDomainRule.getDenyDomains().get(d));
                firewallRule.setDomain(knoxDomainRule.getApplication().getPackageName());
                firewallRule.setNote(knoxDomainRule.getDns1());
                firewallRule.setLabel(knoxDomainRule.getDns2());
                firewallRule.setStatus(0);

                firewallRules.add(firewallRule);
            }
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        Collections.sort(firewallRules, Comparator.comparing(FirewallRuleEntry::getAppName));
        return firewallRules;
    }

    /**
     * Converts one Knox IP rule into a row whose rule type is 2 when both address and port are the
     * wildcard "*" and 1 otherwise; for example address "*" with port "53" gives 1. Enum fields
     * are stored as the integer codes of the to*Code helpers. If any getter or conversion throws,
     * the partly filled row is still returned after logging.
     */
    private FirewallRuleEntry getShieldXFromKnoxRule (FirewallRule knoxRule) {
        FirewallRuleEntry firewallRule = new FirewallRuleEntry();

        try {

            // equals is called on the port and address themselves, so a rule with a null port or
            // address throws here and the row comes back with nothing set.
            boolean portAnyStar  = knoxRule.getPortNumber().equals("*");
            boolean ipAddressAny = knoxRule.getIpAddress().equals("*");

            if (ipAddressAny & portAnyStar) {
                firewallRule.setRuleType(2);
            } else {
                firewallRule.setRuleType(1);
            }

            firewallRule.setDomain(knoxRule.getApplication().getPackageName());
            firewallRule.setAppName(knoxRule.getIpAddress());
            firewallRule.setPort(knoxRule.getPortNumber());

            // FirewallRuleEntry fields carry Knox enum codes: action holds port location, mode holds
            // interface, priority holds direction, count holds protocol, type holds address type,
            // and hits holds rule type. The to*Code helpers below give the values.
            firewallRule.setAction(toPortLocationCode(knoxRule.getPortLocation()));
            firewallRule.setMode(toNetworkInterfaceCode(knoxRule.getNetworkInterface()));
            firewallRule.setPriority(toDirectionCode(knoxRule.getDirection()));
            firewallRule.setCount(toProtocolCode(knoxRule.getProtocol()));
            firewallRule.setType(toAddressTypeCode(knoxRule.getAddressType()));
            firewallRule.setStatus(toStatusCode(knoxRule.getStatus()));

            // Target port and address are copied only for rules that are not DENY, so description
            // and pattern stay unset on deny rows; description takes the target port and pattern
            // the target address.
            if (!knoxRule.getRuleType().equals(FirewallRule.RuleType.DENY)) {
                firewallRule.setDescription(knoxRule.getTargetPortNumber());
                firewallRule.setPattern(knoxRule.getTargetIpAddress());

            }

            firewallRule.setId(knoxRule.getId());

            // Codes written here: 1 deny, 2 redirect, 3 redirect exception, 0 anything else.
            firewallRule.setHits(toRuleTypeCode(knoxRule.getRuleType()));

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getShieldxFromKnoxRule: " + knoxRule.getApplication().getPackageName(), e);
        }

        return firewallRule;
    }


    /**
     * Matches by exact, case-sensitive string equality through List.contains; there is no wildcard
     * or subdomain matching, so "ads.example" does not match "x.ads.example".
     */
    private boolean isAdDomain(String domain) {
        try{
            // Without an ad list (none can be read on the main thread) contains throws, the catch
            // returns false, and every domain is treated as a non-ad domain.
            return adDomains.contains(domain);
        } catch (Exception e){
            logger.exception("shieldx_knox_firewall", "isAdDomain", e);
        }
        return false;
    }

    /**
     * Both callers assign the field straight from AdUpdater.getAllAds, so the latest finished load
     * replaces any earlier list.
     */
    private void loadAdDomains(){
        AdUpdater adUpdater = new AdUpdater(context);
        logger.debug("shieldx_knox_firewall", "Before Call Knox getAllDomains");
        adDomains = adUpdater.getAllAds();
        logger.debug("shieldx_knox_firewall", "After Call Knox getAllDomains");
    }

    /**
     * Builds the single synthetic row used when Knox reports no domain filter rules: type 3, empty
     * app and package fields, and the whole given list as its blocked list, passed through
     * unchanged even when null.
     */
    private ArrayList getShieldXFromDomainList(List domains) {
        ArrayList firewallRules = new ArrayList();

        try {
            FirewallRuleEntry firewallRule = new FirewallRuleEntry();

            firewallRule.setRuleType(3);
            firewallRule.setAppName("");
            firewallRule.setDomain("");
            firewallRule.setStatus(0);

            // The row is added before its blocked list is set; the list holds a reference to the
            // same object, so the later setter still shows in the returned row.
            firewallRules.add(firewallRule);
            firewallRule.setBlockedIps(domains);

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        return firewallRules;
    }

    /**
     * Expands a plain domain list into one type 3 row per domain with an empty package, sorted by
     * domain text. A null list makes size() throw; the catch leaves the result empty.
     */
    private ArrayList getShieldXFromDomainStrings(List domains) {
        ArrayList firewallRules = new ArrayList();

        try {
            for (int d = 0; d < domains.size(); d++) {

                FirewallRuleEntry firewallRule = new FirewallRuleEntry();

                firewallRule.setRuleType(3);
                firewallRule.setAppName((String) domains.get(d));
                firewallRule.setDomain("");
                firewallRule.setStatus(0);

                firewallRules.add(firewallRule);
            }

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        Collections.sort(firewallRules, Comparator.comparing(FirewallRuleEntry::getAppName));
        return firewallRules;
    }

    /**
     * Adds (block true) or removes (block false) a pair of outbound DNS deny rules, IPv4 and IPv6,
     * for each of eight browser packages that CommandActions reports as allowed. Success is read
     * from the first two Knox responses, both needing NO_ERROR; any other code or any exception
     * gives false after logging.
     */
    private boolean blockBrowsers(boolean block) {
        try {
            CommandActions commandActions = new CommandActions(context);
            logger.debug("shieldx_knox_firewall", "blockBrowsers");
            FirewallResponse[] response;

            // Eight browser checks with two rules each fill at most 16 slots; i counts the filled
            // ones, and each browser adds its IPv4 rule then its IPv6 rule.
            FirewallRule[] allBrowserBlockRules = new FirewallRule[16];
            int i = 0;

            if (commandActions.isAppAllowed("com.android.chrome")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Chrome");
                FirewallRule[] chromeBlockRules = getDnsBlockRules("com.android.chrome");
                allBrowserBlockRules[i++] = chromeBlockRules[0];
                allBrowserBlockRules[i++] = chromeBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.chrome.beta")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Chrome Beta");
                FirewallRule[] chromeBlockRules = getDnsBlockRules("com.chrome.beta");
                allBrowserBlockRules[i++] = chromeBlockRules[0];
                allBrowserBlockRules[i++] = chromeBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.sec.android.app.sbrowser")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Samsung");
                FirewallRule[] samsungBlockRules = getDnsBlockRules("com.sec.android.app.sbrowser");
                allBrowserBlockRules[i++] = samsungBlockRules[0];
                allBrowserBlockRules[i++] = samsungBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.sec.android.app.sbrowser.beta")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Samsung Beta");
                FirewallRule[] samsungBlockRules = getDnsBlockRules("com.sec.android.app.sbrowser.beta");
                allBrowserBlockRules[i++] = samsungBlockRules[0];
                allBrowserBlockRules[i++] = samsungBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.microsoft.emmx")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Edge");
                FirewallRule[] edgeBlockRules = getDnsBlockRules("com.microsoft.emmx");
                allBrowserBlockRules[i++] = edgeBlockRules[0];
                allBrowserBlockRules[i++] = edgeBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.brave.browser")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Brave");
                FirewallRule[] braveBlockRules = getDnsBlockRules("com.brave.browser");
                allBrowserBlockRules[i++] = braveBlockRules[0];
                allBrowserBlockRules[i++] = braveBlockRules[1];
            }

            if (commandActions.isAppAllowed("com.opera.mini.native")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Opera Mini");
                FirewallRule[] operaMiniBlockRules = getDnsBlockRules("com.opera.mini.native");
                allBrowserBlockRules[i++] = operaMiniBlockRules[0];
                allBrowserBlockRules[i++] = operaMiniBlockRules[1];
            }

            if (commandActions.isAppAllowed("org.torproject.torbrowser")) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers: Yes Tor");
                FirewallRule[] torBlockRules = getDnsBlockRules("org.torproject.torbrowser");
                allBrowserBlockRules[i++] = torBlockRules[0];
                allBrowserBlockRules[i++] = torBlockRules[1];
            }

            // Trims the buffer to exactly i rules, so Knox receives no empty slots; three allowed
            // browsers give an array of six.
            FirewallRule[] browsersRules = new FirewallRule[i];
            System.arraycopy(allBrowserBlockRules, 0, browsersRules, 0, i);

            // The same rule set is built for both directions, so a call with false undoes what an
            // earlier call with true added for the browsers still allowed at that time.
            if(block){
                response = firewall.addRules(browsersRules);
            }else{
                response = firewall.removeRules(browsersRules);
                logger.debug("shieldx_knox_firewall", "blockBrowsers Allow");
            }

            if (response[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR) && (response[1].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR))) {
                logger.debug("shieldx_knox_firewall", "blockBrowsers no error");
                return true;
            } else {
                logger.warn("shieldx_knox_firewall", "blockBrowsers 0 Error: " + response[0].getErrorCode().toString() + " 1 Error:" + response[1].getErrorCode().toString());
            }
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "blockBrowsers: ", e);
        }

        return false;
    }

    /**
     * Removes every Knox IP rule whose package matches packageName and reports whether Knox
     * accepted the removal. It reloads rules through getRules, copies each match into a new
     * FirewallRule holding only type, address type, app, port, address, direction and interface,
     * then copies the matches again into an array of exactly the matched length. With no matches
     * it returns true without calling Knox; a null rule list or any exception returns false.
     */
    private boolean clearAppRules(String packageName) {
        try {
            cachedRules = getRules();
            // Buffer for the matches; ic counts how many are stored and sizes the exact array
            // below.
            FirewallRule[] verifyRules = new FirewallRule[10];

            int ic = 0, k = 0;
            for (FirewallRule rule: cachedRules) {
                if (rule.getApplication().getPackageName().equals(packageName)){
                    verifyRules[ic] = new FirewallRule(rule.getRuleType(), rule.getAddressType());
                    verifyRules[ic].setApplication(rule.getApplication());
                    verifyRules[ic].setPortNumber(rule.getPortNumber());
                    verifyRules[ic].setIpAddress(rule.getIpAddress());
                    verifyRules[ic].setDirection(rule.getDirection());
                    verifyRules[ic].setNetworkInterface(rule.getNetworkInterface());
                    ++ic;
                }
            }

            if (ic > 0) {
                FirewallRule[] verifyRules2 = new FirewallRule[ic];
                for (int l = 0; l < ic; ++l) {
                    verifyRules2[l] = new FirewallRule(verifyRules[l].getRuleType(), verifyRules[l].getAddressType());
                    verifyRules2[l].setApplication(verifyRules[l].getApplication());
                    verifyRules2[l].setPortNumber(verifyRules[l].getPortNumber());
                    verifyRules2[l].setIpAddress(verifyRules[l].getIpAddress());
                    verifyRules2[l].setDirection(verifyRules[l].getDirection());
                    verifyRules2[l].setNetworkInterface(verifyRules[l].getNetworkInterface());
                }

                 logger.debug("shieldx_knox_firewall", "clearAllRules i=" + ic);
                 FirewallResponse[] verifyResponse;
                 verifyResponse = firewall.removeRules(verifyRules2);
                 // k advances in step with the for-each so the log indexes verifyResponse at the
                 // same response. An error whose message is "rule is null." in any letter case is
                 // tolerated; any other error returns false at once, leaving later responses
                 // unchecked.
                 for (FirewallResponse firewallResponse: verifyResponse) {
                      if (! firewallResponse.getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                           logger.debug("shieldx_knox_firewall", "clearAllRules k=" + k + " Error: " + verifyResponse[k].getResult() + " Error Code: " + verifyResponse[k].getErrorCode().toString() + " Full Message:" + verifyResponse[k].getMessage());
                           if(! verifyResponse[k].getMessage().equalsIgnoreCase("rule is null.")) {
                                return false;
                           }
                      }
                      ++k;
                 }

            }
             logger.debug("shieldx_knox_firewall", "clearAllRules return true");
             return true;

        } catch (Exception e) {
            logger.logError("shieldx_knox_firewall", "clearAllRules: " + e);
            return false;
        }

    }

    /**
     * Each call returns a new list that is passed as the allow list, the third DomainFilterRule
     * argument, in addDomains, addDomainsForApp, removeDomains, removeDomainsForApp and
     * removeDomainList.
     */
    private List getSafeDomains() {
        List <String> returnList = new ArrayList<>();

        // Safe Domains must not be blocked ever
        returnList.add("*.updates.vendor.example");
        returnList.add("*.updates.vendor.example");
        returnList.add("*.community.example");
        returnList.add("account.samsung.com");
        returnList.add("*.secb2b.com");
        returnList.add("*.secb2b.com.cn");
        returnList.add("*.samsungknox.com");
        return returnList;
    }

    /**
     * Checks each installed app in list order, first its label and then its package name, and
     * returns the package of the first app matching either. Example: an argument equal to an app's
     * display label returns that app's package name; an argument matching nothing, a null app list
     * or an exception while reading labels returns the argument unchanged.
     */
    private String getPackageNameFromName(String appName) {

        // Given a string of an app that could be named or it's
        // package name, return the package name

        try {
            if(null!=installedApps) {
                for ( ApplicationInfo applicationInfo : (List<ApplicationInfo>)installedApps)
                    if ( packageManager.getApplicationLabel(applicationInfo).toString().equals(appName)) {
                        return applicationInfo.packageName;
                    } else  if (applicationInfo.packageName.equals(appName)) {
                        return applicationInfo.packageName;
                    }
            }    
        } catch (Exception e) {
            CrashLog.logException("shieldx_knox_firewall", "getComNameFromName", e);
        }

        return appName;
    }

    /**
     * Builds two outbound deny rules for packageName, IPv4 and IPv6, matching any address on port
     * 53, the standard DNS port, each bound to the app's identity with its package signature. On
     * failure it returns a two-slot array of nulls, which blockBrowsers copies as is.
     */
    private FirewallRule[] getDnsBlockRules(String packageName) {

        try {
            FirewallRule[] dnsBlockRules =  new FirewallRule[2];

            dnsBlockRules[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            dnsBlockRules[0].setIpAddress("*");
            dnsBlockRules[0].setPortNumber("53");
            dnsBlockRules[0].setDirection(Firewall.Direction.OUTPUT);
            dnsBlockRules[0].setApplication(new AppIdentity(packageName, getPackageSignature(packageName)));

            dnsBlockRules[1] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6);
            dnsBlockRules[1].setIpAddress("*");
            dnsBlockRules[1].setPortNumber("53");
            dnsBlockRules[1].setDirection(Firewall.Direction.OUTPUT);
            dnsBlockRules[1].setApplication(new AppIdentity(packageName, getPackageSignature(packageName)));

            return dnsBlockRules;

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getDnsBlockRules: ", e);
        }
        return new FirewallRule[2];
    }


    /**
     * Lists domain filter rows in the grouped layout, sending each Knox domain rule through
     * getShieldXFromDomainRuleUnbundled. Returns null when Knox is unavailable; exceptions are
     * logged and keep whatever rows were added.
     */
    private ArrayList getDomainFilterRules() {

        if (!knoxAvailable) {
            return null;
        }

        ArrayList domainFilterRules = new ArrayList();
        List<DomainFilterRule> knoxDomainFilterRules;

        if (null == firewall) {
            firewall = getFirewall();
        }

        try {
            // Null and empty lists take the fallback branch.
            if (null != (knoxDomainFilterRules = firewall.getDomainFilterRules(null)) && knoxDomainFilterRules.size() > 0) {

                for(DomainFilterRule knoxDomainRule: knoxDomainFilterRules) {
                    domainFilterRules.addAll(getShieldXFromDomainRuleUnbundled(knoxDomainRule));
                }
            } else {
                logger.debug("shieldx_knox_firewall", "getDomainFilterRules: rules were null");

                // With ad block on, the fallback is one synthetic row carrying the whole ad list,
                // which may still be null; with ad block off the result is empty.
                if(knoxState.isAdBlock()) {
                    domainFilterRules.addAll(getShieldXFromDomainList(adDomains));
                }
            }

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getDomainFilterRules", e);
        }
        return domainFilterRules;
    }

    /**
     * Lists domain filter rows one per domain, via getShieldXFromDomainRuleBundled for each Knox
     * domain rule. Unlike getDomainFilterRules it skips the knoxAvailable check, and its fallback,
     * used when Knox returns null or no rules, expands the ad list into one row per domain
     * whatever the ad block setting is.
     */
    private ArrayList getDomainFilterRulesUnBundled() {
        ArrayList domainFilterRules = new ArrayList();
        List<DomainFilterRule> knoxDomainFilterRules;

        if (null == firewall) {
            firewall = getFirewall();
        }

        try {
            if (null != (knoxDomainFilterRules = firewall.getDomainFilterRules(null)) && knoxDomainFilterRules.size() > 0) {

                for(DomainFilterRule knoxDomainRule: knoxDomainFilterRules) {
                    domainFilterRules.addAll(getShieldXFromDomainRuleBundled(knoxDomainRule));
                }
            } else {

                domainFilterRules.addAll(getShieldXFromDomainStrings(adDomains));
            }

        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getDomainFilterRulesUnBundled", e);
        }
        return domainFilterRules;
    }

    /**
     * Reads the domain filter report flag only when Knox is available; otherwise, or on a
     * SecurityException, it returns false. Other exceptions, such as a dereference of a null
     * handle, reach the caller.
     */
    public boolean isFilterReportEnabled() {
        try {
            if (knoxAvailable) {
                if (null == firewall) {
                    firewall = getFirewall();
                }
                boolean enabled = firewall.isDomainFilterReportEnabled();
                logger.info("shieldx_knox_firewall", "Firewall Reporting " + enabled);
                return enabled;
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", "isFilterEnabled" +e);
        }

        return false;
    }

    /**
     * Removes the given domains from the deny list of a rule for the wildcard package "*" with no
     * signature, enabling the firewall first if it is off. Only the first response decides the
     * result: 0 success, 1 no changes, 2 failed. Returns 3 when the API level is below 17, on a
     * SecurityException, or when the first result is none of the three.
     */
    public int removeDomains(List domains) {

        if (!hasApiLevel(17)) {
            return 3; //API 17 or above is required
        }

        List<DomainFilterRule> domainFilterRules = new ArrayList<>();
        List safeDomains = getSafeDomains();
        DomainFilterRule domainFilterRule = new DomainFilterRule(new AppIdentity("*", null), domains, safeDomains);

        domainFilterRules.add(domainFilterRule);
        try {
            if (null == firewall) {
                firewall = getFirewall();
            }

            if (!firewall.isFirewallEnabled()) {
                firewall.enableFirewall(true);
            }

            FirewallResponse[] response0 = firewall.removeDomainFilterRules(domainFilterRules);

            if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall","Firewall:" + response0[0].getResult());
                return 0;
            } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 1;
            } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                logger.error("shieldx_knox_firewall", response0[0].getMessage());
                return 2;
            }

        } catch (SecurityException e) {
            logger.error("shieldx_knox_firewall", e.toString());
        }

        return 3;
    }

    /**
     * Same as removeDomains but the rule targets one app: packageName may be a label or a package
     * name and is resolved through getPackageNameFromName, once for the identity and once for the
     * signature lookup.
     */
    public int removeDomainsForApp(List domains, String packageName) {

        if (!hasApiLevel(17)) {
            return 3; //API 17 or above is required
        }

        List<DomainFilterRule> domainFilterRules = new ArrayList<>();
        List safeDomains = getSafeDomains();

        DomainFilterRule domainFilterRule = new DomainFilterRule(new AppIdentity(getPackageNameFromName(packageName), getPackageSignature(getPackageNameFromName(packageName))), domains, safeDomains);

        domainFilterRules.add(domainFilterRule);
        try {
            if (null == firewall) {
                firewall = getFirewall();
            }

            if (!firewall.isFirewallEnabled()) {
                firewall.enableFirewall(true);
            }

            FirewallResponse[] response0 = firewall.removeDomainFilterRules(domainFilterRules);

            if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 0;
            } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 1;
            } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                logger.error("shieldx_knox_firewall", response0[0].getMessage());
                return 2;
            }

        } catch (SecurityException e) {
            logger.error("shieldx_knox_firewall", e.toString());
        }

        return 3;
    }

    /**
     * Removes the ad list from the wildcard deny rule while timing the call with a Firebase
     * Performance trace that is stopped on each return path below, and shows the no-change and
     * failure messages to the user. It does not enable the firewall. When no handle can be
     * obtained it uses an empty response array, so the result checks are skipped and 3 is
     * returned.
     */
    public int removeDomainList(List domains) {

        Trace trace = FirebasePerformance.startTrace("adBlockDisable");

        if (!hasApiLevel(17)) {
            trace.stop();
            return 3; //API 17 or above is required
        }

        List<DomainFilterRule> domainFilterRules = new ArrayList<DomainFilterRule>();
        logger.debug("shieldx_knox_firewall", "removeDomainList");
        List safeDomains = getSafeDomains();

        DomainFilterRule domainFilterRule = new DomainFilterRule(new AppIdentity("*", null), domains, safeDomains);

        domainFilterRules.add(domainFilterRule);
        FirewallResponse[] response0 = null;
        try {
            if (null == this.firewall) {
                this.firewall = getFirewall();
            }

            if (null != this.firewall)
                response0 = this.firewall.removeDomainFilterRules(domainFilterRules);
            else
                response0 = new FirewallResponse[0];
        } catch (NullPointerException e) {
            // A null pointer from the Knox call leaves response0 null, so after the error toast
            // the code below falls through to 3.
            logger.logError("shieldx_knox_firewall", "removeDomainList: " + e);
            this.displayHelper.showToastOnUiThread(context.getString(R.string.error));
        }

        // An empty response means no firewall was available
        if (null != response0 && response0.length > 0) {
            try {
                if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                    logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                    trace.stop();
                    return 0;
                } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                    logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                    displayHelper.showMessage(context.getString(R.string.firewallNoChanges));
                    trace.stop();
                    return 1;
                } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                    logger.error("shieldx_knox_firewall", response0[0].getMessage());
                    displayHelper.showMessage(response0[0].getMessage());
                    trace.stop();
                    return 2;
                }

            } catch (SecurityException e) {
                logger.error("shieldx_knox_firewall", e.toString());
                displayHelper.showMessage(e.toString());
            }
        }

        trace.stop();
        return 3;
    }

    /**
     * Removes an IPv4 deny rule given only by address and port, with no app, direction or
     * interface set. Codes 0, 1 and 2 come from the first response, 3 from anything else;
     * exceptions other than SecurityException reach the caller.
     */
    public int removeDenyRule(String ipAddress, String port) {

        try {
            if (null == firewall) {
                firewall = getFirewall();
            }

            FirewallRule[] rules = new FirewallRule[1];
            rules[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            rules[0].setIpAddress(ipAddress);
            rules[0].setPortNumber(port);

            FirewallResponse[] response0 = firewall.removeRules(rules);

            if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 0;
            } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 1;
            } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                logger.error("shieldx_knox_firewall", response0[0].getMessage());
                return 2;
            }

        } catch (SecurityException e) {
            logger.error("shieldx_knox_firewall", e.toString());
        }

        return 3;

    }

    /**
     * Turning the firewall off also removes the browser DNS deny rules through
     * blockBrowsers(false), whose own outcome is ignored. The return reflects only the enable
     * call's error code, and a null handle makes the call throw to the caller.
     */
    public boolean enableFirewall(Boolean enabled) {
        if (null == firewall) {
            firewall = getFirewall();
        }
        FirewallResponse enable = firewall.enableFirewall(enabled);

        if(!enabled){
            blockBrowsers(false);
        }

        return enable.getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR);
    }

    /**
     * Adds the domains as deny entries for the wildcard package in chunks of 4000, one
     * DomainFilterRule per chunk, after installing browser DNS blocks (a failure there is only
     * logged) and enabling the firewall. Example: 9,500 domains give chunks 0 to 4000, 4000 to
     * 8000 and 8000 to 9500. The result is 2 if any chunk failed, otherwise the code of the last
     * chunk with a known result, e.g. success then no changes gives 1; with no domains or no
     * recognized result it stays 3.
     */
    public int addDomains(List domains) {

        List<Integer> addDomainResults = new ArrayList<>();
        int result = 3;

        if (!hasApiLevel(17)) {
            logger.warn("shieldx_knox_firewall", "addDomain API < 17");
            displayHelper.showToastOnUiThread(context.getString(R.string.error));
            return 3; //API 17 or above is required
        }

        if (!blockBrowsers(true)){
            logger.warn("shieldx_knox_firewall", "addDomain Browsers NOT blocked");
        }

        List safeDomains = getSafeDomains();

        try {

            if (null == firewall) {
                firewall = getFirewall();

            }

            if (!firewall.isFirewallEnabled()) {
                firewall.enableFirewall(true);
            }

            int progress = 0;
            // Lists.partition yields consecutive views of at most 4000 domains; progress counts
            // domains sent so far and only feeds the log.
            for (List aDomains : (List<List>) Lists.partition(domains, 4000)) {
                int currentLoop = progress + aDomains.size();
                logger.info("shieldx_knox_firewall", "\nProcessing " + progress + " to " + currentLoop + " domains...");
                progress = progress + aDomains.size();

                List<DomainFilterRule> domainFilterRules = new ArrayList<>();
                DomainFilterRule domainFilterRule = new DomainFilterRule(new AppIdentity("*", null), aDomains, safeDomains);
                domainFilterRules.add(domainFilterRule);

                FirewallResponse[] response0 = firewall.addDomainFilterRules(domainFilterRules);



                // A null response array skips this chunk without recording a code.
                if (null != response0) {

                    // Each chunk's code goes into result, so the last recognized chunk wins, and
                    // into addDomainResults, so a failure in any earlier chunk still forces 2 at
                    // the end.
                    if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                        logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                        result = 0;
                        addDomainResults.add(0);
                        logger.debug("shieldx_knox_firewall", "Adblock Finish no errors");
                    } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                        logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                        result = 1;
                        addDomainResults.add(1);
                        logger.debug("shieldx_knox_firewall", "Adblock Finish no changes");
                    } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                        logger.error("shieldx_knox_firewall", response0[0].getMessage());
                        result = 2;
                        addDomainResults.add(2);
                        logger.debug("shieldx_knox_firewall", "Adblock Finish Failed");
                    }
                }

            }

        } catch (SecurityException e) {
            // A SecurityException ends the loop; chunks already added stay in Knox and the codes
            // collected so far decide the return.
            logger.error("shieldx_knox_firewall", e.toString());
        }

        if(addDomainResults.contains(2)) {
            return 2;
        } else {
            return result;
        }
    }

    /**
     * Adds the domains as deny entries for one app, resolving packageName as removeDomainsForApp
     * does, after installing browser DNS blocks and enabling the firewall. Returns 0, 1 or 2 from
     * the first response and 3 for a low API level, a SecurityException or another result.
     */
    public int addDomainsForApp(List domains, String packageName) {

        if (!hasApiLevel(17)) {
            logger.warn("shieldx_knox_firewall", "addDomain API < 17");
            return 3; //API 17 or above is required
        }

        if (blockBrowsers(true)){
            logger.debug("shieldx_knox_firewall", "addDomain Browser Blocked");
        }

        List<DomainFilterRule> domainFilterRules = new ArrayList<>();
        List safeDomains = getSafeDomains();

        DomainFilterRule domainFilterRule = new DomainFilterRule(new AppIdentity(getPackageNameFromName(packageName), getPackageSignature(getPackageNameFromName(packageName))), domains, safeDomains);

        domainFilterRules.add(domainFilterRule);
        try {
            if (null == firewall) {
                firewall = getFirewall();
            }

            if (!firewall.isFirewallEnabled()) {
                firewall.enableFirewall(true);
            }

            FirewallResponse[] response0 = firewall.addDomainFilterRules(domainFilterRules);

            if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 0;
            } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 1;
            } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                logger.warn("shieldx_knox_firewall", response0[0].getMessage());
                return 2;
            }

        } catch (SecurityException e) {
            logger.error("shieldx_knox_firewall", e.toString());
        }

        return 3;
    }

    /**
     * Wraps addDomains in a Firebase Performance trace; an empty list shows a message and returns
     * 2 without touching the firewall.
     */
    public int enableAdBlock(List domains) {
        Trace trace = FirebasePerformance.startTrace("adBlockEnable");
        if(domains.size() < 1){
            displayHelper.showMessage("List sizing error");
            trace.stop();
            return 2;
        }

        int result = addDomains(domains);

        trace.stop();

        return result;
    }

    /**
     * Sets an app's outbound access by replacing all its IP rules: mode 0 only clears them; modes
     * 1, 2 and 3 clear them and then add an IPv4 and an IPv6 deny rule for ipAddress and
     * portNumber on mobile data, Wi-Fi or all networks respectively. app may be a label or a
     * package name. Any other mode, a failed clear, an API level below 17 or any exception returns
     * false.
     */
    public boolean setAppNetworkAccess(String app, int mode, String ipAddress, String portNumber) {

        FirewallResponse[] appResponse = new FirewallResponse[0];

        try {
            if (!hasApiLevel(17)) {
                logger.error("shieldx_knox_firewall", "Knox API too Low");
                return false;
            }

            String packageName = getPackageNameFromName(app);

            if (null == this.firewall) {
                this.firewall = getFirewall();
            }

            if (!this.firewall.isFirewallEnabled()) {
                this.firewall.enableFirewall(true);
            }

            FirewallRule[] appRule = new FirewallRule[2];

            appRule[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            appRule[0].setIpAddress(ipAddress);
            appRule[0].setPortNumber(portNumber);
            appRule[0].setDirection(Firewall.Direction.OUTPUT);
            appRule[0].setApplication(new AppIdentity(packageName, getPackageSignature(packageName)));

            appRule[1] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6);
            appRule[1].setIpAddress(ipAddress);
            appRule[1].setPortNumber(portNumber);
            appRule[1].setDirection(Firewall.Direction.OUTPUT);
            appRule[1].setApplication(new AppIdentity(packageName, getPackageSignature(packageName)));

            if (null == this.cachedRules) {
                this.cachedRules = getRules();
            }

            // Clearing before every add means modes replace each other: calling mode 2 after mode
            // 1 leaves only the Wi-Fi rules, not both.
            switch (mode) {
                case 0:
                    logger.debug("shieldx_knox_firewall", "appNetworkAccess case 0");
                    return clearAppRules(packageName);

                case 1:
                    logger.debug("shieldx_knox_firewall", "appNetworkAccess case 1");
                    if(clearAppRules(packageName)){
                        logger.debug("shieldx_knox_firewall", "appNetworkAccess case 1, clearedAllRules true");
                    } else {
                        return false;
                    }

                    // Only works for cellular type traffic
                    appRule[0].setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY);
                    appRule[1].setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY);
                    appResponse = firewall.addRules(appRule);
                    break;
                case 2:
                    logger.debug("shieldx_knox_firewall", "appNetworkAccess case 2");
                    if(clearAppRules(packageName)){
                        logger.debug("shieldx_knox_firewall", "appNetworkAccess case 2, clearedAllRules true");
                    } else {
                        return false;
                    }

                    // Only works for WiFi traffic
                    appRule[0].setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY);
                    appRule[1].setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY);
                    appResponse = firewall.addRules(appRule);
                    break;
                case 3:
                    logger.debug("shieldx_knox_firewall", "appNetworkAccess case 3");
                    if(clearAppRules(packageName)){
                        logger.debug("shieldx_knox_firewall", "appNetworkAccess case 3, clearedAllRules true");
                    } else {
                        return false;
                    }

                    // Works with all interfaces
                    appRule[0].setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                    appRule[1].setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                    appResponse = firewall.addRules(appRule);
                    break;
            default:
                    logger.debug("shieldx_knox_firewall", "appNetworkAccess Default");

                    return false;
            }

            // Both the IPv4 and the IPv6 rule must report NO_ERROR for true; otherwise both codes
            // and messages are logged and false is returned.
            if ((appResponse[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR)) &&
                    (appResponse[1].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR))) {
                logger.debug("shieldx_knox_firewall", "appNetworkAccess appResponse no error");
                return true;
            } else {
                logger.logWithDetail("shieldx_knox_firewall", "appNetworkAccess", "AppResponse[0]: " + appResponse[0].getErrorCode().toString() +
                        "AppResponse[1]: " + appResponse[1].getErrorCode().toString() + " Detailed Message[0]: " +
                        appResponse[0].getMessage() + " Detailed Message[1]: " + appResponse[1].getMessage());
            }

        } catch (Exception e) {
            logger.logError("shieldx_knox_firewall", "appNetworkAccess: " + e);
        }
        return false;
    }

    /**
     * Adds an IPv4 deny rule for the given address and port with no app, direction or interface
     * set, mirroring removeDenyRule with the same 0 to 3 codes. Exceptions other than
     * SecurityException reach the caller.
     */
    public int addDenyRule(String ipAddress, String port) {

        try {
            if (null == firewall) {
                firewall = getFirewall();
            }

            FirewallRule[] rules = new FirewallRule[1];
            rules[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            rules[0].setIpAddress(ipAddress);
            rules[0].setPortNumber(port);

            FirewallResponse[] response0 = firewall.addRules(rules);

            if (FirewallResponse.Result.SUCCESS == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 0;
            } else if (FirewallResponse.Result.NO_CHANGES == response0[0].getResult()) {
                logger.info("shieldx_knox_firewall", "Firewall:" + response0[0].getResult());
                return 1;
            } else if (FirewallResponse.Result.FAILED == response0[0].getResult()) {
                logger.error("shieldx_knox_firewall", response0[0].getMessage());
                return 2;
            }

        } catch (SecurityException e) {
            logger.error("shieldx_knox_firewall", e.toString());
        }

        return 3;

    }

    /**
     * Calls clearRules and then removes every domain filter rule through CLEAR_ALL; the domain
     * step is skipped if the first call throws. Nothing is returned, so failures show only in the
     * log.
     */
    public void clearAllRules() {
        try {
            if (null == firewall) {
                firewall = getFirewall();
            }
            firewall.clearRules(15);
            firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
            logger.debug("shieldx_knox_firewall","Cleared all Rules");
        } catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "clearAllRules", e);
        }
    }

    /**
     * Switches domain filter reporting only when Knox is available and does nothing otherwise. A
     * SecurityException is logged; other exceptions reach the caller.
     */
    public void enableDomainFilterReport(boolean enable) {

        try {
            if (knoxAvailable) {
                if (null == firewall) {
                    firewall = getFirewall();
                }
                firewall.enableDomainFilterReport(enable);
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", "isFilterEnabled" +e);
        }

    }

    /**
     * Builds the full display list: IP rows first, then domain rows from
     * getDomainFilterRulesUnBundled when knoxState asks for bundled firewall rules, otherwise from
     * getDomainFilterRules. Returns null below API level 19.
     */
    public ArrayList getFirewallRules() {

        if (!hasApiLevel(19)) {
            return null;
        }
        if (null == adDomains) loadAdDomains();

        ArrayList<FirewallRuleEntry> firewallRules = new ArrayList();

        try {

            // Replaces the empty list created above; getIpRules never returns null.
            firewallRules = getIpRules();

            logger.debug("shieldx_knox_firewall", "getFirewallRules IPcount: " + firewallRules.size());

            if(knoxState.isBundleFwRules()) {
                firewallRules.addAll(getDomainFilterRulesUnBundled());
            } else {
                // When Knox is unavailable this returns null, addAll throws, and the catch keeps
                // the IP rows already gathered.
                firewallRules.addAll(getDomainFilterRules());
            }

            logger.debug("shieldx_knox_firewall", "getFirewallRules Total count: " + firewallRules.size());

        }
        catch (Exception e) {
            logger.exception("shieldx_knox_firewall", "getAllFirewallRules: ", e);
        }

        // Collections.sort is stable, so rows end ordered by rule type 0, 1, 2, 3 while rows of
        // the same type keep their earlier order, such as the per-rule alphabetical order of the
        // per-domain layout.
        Collections.sort(firewallRules, Comparator.comparingInt(FirewallRuleEntry::getRuleType));
        return firewallRules;
    }

    /**
     * IPv4 maps to 0 and IPv6 to 1; any other value also gives 0, so it reads back as IPv4.
     */
    private int toAddressTypeCode(Firewall.AddressType addressType) {
        switch (addressType) {
            case IPV4:
                return 0;

            case IPV6:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * Mobile data 1, Wi-Fi 2, all networks 3, and an unlisted value also 3; these match the mode
     * numbers setAppNetworkAccess uses for adding rules on each interface.
     */
    private int toNetworkInterfaceCode(Firewall.NetworkInterface networkInterface) {
        switch(networkInterface) {
            case ALL_NETWORKS:
                return 3;

            case MOBILE_DATA_ONLY:
                return 1;

            case WIFI_DATA_ONLY:
                return 2;

            default:
                return 3;
        }
    }

    /**
     * Local 1, remote 2, anything else 0.
     */
    private int toPortLocationCode(Firewall.PortLocation portLocation) {
        switch(portLocation) {
            case LOCAL:
                return 1;

            case REMOTE:
                return 2;

            default:
                return 0;
        }
    }

    /**
     * TCP 1, UDP 2, anything else 0.
     */
    private int toProtocolCode(Firewall.Protocol protocol) {
        switch (protocol) {
            case TCP:
                return 1;

            case UDP:
                return 2;

            default:
                return 0;
        }
    }

    /**
     * A null argument throws from the switch, which getShieldXFromKnoxRule catches and logs.
     */
    private int toRuleTypeCode(FirewallRule.RuleType ruleType) {
        switch (ruleType) {
            case DENY:
                return 1;

            case REDIRECT:
                return 2;

            case REDIRECT_EXCEPTION:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Input 1, output 2, anything else 0.
     */
    private int toDirectionCode(Firewall.Direction direction) {
        switch (direction) {
            case INPUT:
                return 1;

            case OUTPUT:
                return 2;

            default:
                return 0;
        }
    }

    /**
     * Enabled 0, disabled 1, anything else 3.
     */
    private int toStatusCode(FirewallRule.Status status) {

        switch (status) {
            case ENABLED:
                return 0;

            case DISABLED:
                return 1;

            default:
                return 3;
        }
    }
}
