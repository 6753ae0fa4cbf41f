/*
 * Mutable holder for one firewall rule, filled through setters and read by FirewallAdapter, which
 * interprets ruleType, status, mode and type as integer codes.
 */
package app.firewall;

import java.util.List;

public class FirewallRuleEntry {
   private int action;
   private String appName;
   private List blockedIps;
   private int count;
   private String domain;
   private String label;
   private String note;
   private int hits;
   private int id;
   private int mode;
   private String pattern;
   private String description;
   private String port;
   private int ruleType;
   private int status;
   private int type;
   private int priority;

   /**
    * Returns "" instead of null, so callers can compare the domain without a null check.
    */
   public String getDomain() {
      String domain = this.domain;
      if (domain == null) {
         domain = "";
      }

      return domain;
   }

   /**
    * May be null when never set; FirewallAdapter checks for null before using the size.
    */
   public List getBlockedIps() {
      return this.blockedIps;
   }

   public String getAppName() {
      return this.appName;
   }

   /**
    * Package-private, so only classes in app.firewall can read it; FirewallAdapter treats 1 as
    * IPv6 in primary text and 0 as IPv4 in the IP version label.
    */
   int getType() {
      return this.type;
   }

   /**
    * Package-private; FirewallAdapter maps 1, 2 and 3 to mobile, Wi-Fi and all interfaces.
    */
   int getMode() {
      return this.mode;
   }

   public String getPort() {
      return this.port;
   }

   public int getStatus() {
      return this.status;
   }

   /**
    * FirewallAdapter branches on 0 to 3; other values render "Error" text and the DNS icon.
    */
   public int getRuleType() {
      return this.ruleType;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public void setBlockedIps(List blockedIps) {
      this.blockedIps = blockedIps;
   }

   public void setPriority(int priority) {
      this.priority = priority;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setId(int id) {
      this.id = id;
   }

   public void setAppName(String appName) {
      this.appName = appName;
   }

   public void setType(int type) {
      this.type = type;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void setPort(String port) {
      this.port = port;
   }

   public void setAction(int action) {
      this.action = action;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public void setHits(int hits) {
      this.hits = hits;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void setPattern(String pattern) {
      this.pattern = pattern;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setRuleType(int ruleType) {
      this.ruleType = ruleType;
   }
}
