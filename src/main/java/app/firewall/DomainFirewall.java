/*
 * Routes domain, ad-block and IP deny-rule changes to the Knox firewall, gated by the enabled flag
 * that FirewallBase sets when settings report Knox as valid. Each rule method builds a fresh
 * KnoxFirewall and returns its int result unchanged, or 5 when Knox is not enabled. applyAdBlock
 * returns 4 before anything else when given a null list. setFirewall also records the outcome in
 * ShieldPreferences, and fetching and updating ad domains is handed to AdUpdater.
 */
package app.firewall;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import com.gardelor.streamer.addon.knox.Utils.AdUpdater;
import threading.BackgroundExecutor;
import app.knox.KnoxFirewall;

public class DomainFirewall extends FirewallBase {
   private boolean waiting = false;
   private final BackgroundExecutor executor = new BackgroundExecutor();
   /**
    * Field initializers run after the FirewallBase constructor returns, so this.context here is
    * already the application context, or null if that constructor failed before assigning it.
    */
   AdUpdater adUpdater = new AdUpdater(this.context);

   public DomainFirewall(Context context) {
      super(context);
   }

   /**
    * Returns 4 for a null list (checked before the Knox flag), 5 when Knox is not enabled, and
    * otherwise the code from KnoxFirewall; enable true adds the domains as ad blocks, false
    * removes them.
    */
   public int applyAdBlock(boolean enable, List domains) {
      if (domains != null) {
         StringBuilder message = new StringBuilder();
         message.append("adBlock: ");
         message.append(enable);
         message.append(" ListSize: ");
         message.append(domains.size());
         this.logger.logDebug("shieldx_firewall_Domain", message.toString());
         if (this.enabled) {
            KnoxFirewall knoxApi = new KnoxFirewall(this.context);
            // Turns on domain filter reporting, if it is off, before the list is changed.
            this.enableKnoxIfNeeded();
            return enable ? knoxApi.enableAdBlock(domains) : knoxApi.removeDomainList(domains);
         } else {
            this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            return 5;
         }
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "adBlock list was null, so yeah error");
         return 4;
      }
   }

   public int addAdDomains(List domains) {
      this.logger.logDebug("shieldx_firewall_Domain", "adDomain");
      if (this.enabled) {
         return (new KnoxFirewall(this.context)).addDomains(domains);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   public int addDomains(List domains, String packageName) {
      this.logger.logDebug("shieldx_firewall_Domain", "adDomain");
      if (this.enabled) {
         return (new KnoxFirewall(this.context)).addDomainsForApp(domains, packageName);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   public int addIp(String ipAddress, String port) {
      this.logger.logDebug("shieldx_firewall_Domain", "addIp");
      if (this.enabled) {
         return (new KnoxFirewall(this.context)).addDenyRule(ipAddress, port);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   public void clearFirewallRules() {
      if (this.enabled) {
         this.logger.logDebug("shieldx_firewall_Domain", "clear All Firewall Rules, yes KNOX");
         (new KnoxFirewall(this.context)).clearAllRules();
      }

   }

   /**
    * The short-circuit on enabled keeps knoxFirewall, which stays null unless Knox was found valid
    * at construction, from being dereferenced.
    */
   public void enableKnoxIfNeeded() {
      if (this.enabled && !this.knoxFirewall.isFilterReportEnabled()) {
         this.knoxFirewall.enableDomainFilterReport(true);
      }

   }

   /**
    * Returns null when Knox is not enabled; FirewallAdapter shows a null list as zero rows.
    */
   public ArrayList getAllFirewallRules() {
      if (this.enabled) {
         this.logger.logDebug("shieldx_firewall_Domain", "GetALLFirewallRules, yes KNOX");
         return (new KnoxFirewall(this.context)).getFirewallRules();
      } else {
         return null;
      }
   }

   /**
    * Wraps the single domain in a one-element list because the Knox call takes a list.
    */
   public int removeDomain(String domain) {
      this.logger.logDebug("shieldx_firewall_Domain", "removeDomain");
      if (this.enabled) {
         List domains = new ArrayList();
         domains.add(domain);
         return (new KnoxFirewall(this.context)).removeDomains(domains);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   public int removeDomainForApp(String domain, String packageName) {
      this.logger.logDebug("shieldx_firewall_Domain", "removeDomain");
      if (this.enabled) {
         List domains = new ArrayList();
         domains.add(domain);
         return (new KnoxFirewall(this.context)).removeDomainsForApp(domains, packageName);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   public int removeIp(String ipAddress, String port) {
      this.logger.logDebug("shieldx_firewall_Domain", "removeIp");
      if (this.enabled) {
         return (new KnoxFirewall(this.context)).removeDenyRule(ipAddress, port);
      } else {
         this.logger.logDebug("shieldx_firewall_Domain", "NotKnox");
         return 5;
      }
   }

   /**
    * Stores the Knox result as the firewall-on setting and returns that stored value. The
    * no-argument Handler binds to the calling thread's Looper, so this must run on a thread that
    * has one. The 1500 ms delayed callback only logs and is not awaited.
    */
   public boolean setFirewall(Boolean enable) {
      if (this.enabled) {
         KnoxFirewall knoxApi = new KnoxFirewall(this.context);
         this.settings.setFirewallOn(knoxApi.enableFirewall(enable));
         (new Handler()).postDelayed(this::onFirewallSettled, 1500L);
         return this.settings.isFirewallOn();
      } else {
         return false;
      }
   }

   private void onFirewallSettled() {
      this.logger.logDebug("shieldx_firewall_Domain", "setFirewall: Waiting for Knox to finish, give it some privacy.");
   }

   public List getAdDomains() {
      return this.adUpdater.getAllAds();
   }

   public void updateAdDomains() {
      this.adUpdater.startAdService();
   }
}
