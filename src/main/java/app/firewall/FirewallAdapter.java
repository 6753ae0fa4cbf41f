/*
 * Renders firewall rule entries as RecyclerView rows: onCreateViewHolder inflates
 * firewall_row_item into a RuleViewHolder, and onBindViewHolder hands it to bindRule. bindRule
 * picks the icon, the two text lines and the badge background from the entry's integer codes.
 * ruleType drives most choices, with values outside 0 to 3 falling back to the DNS icon or "Error"
 * text, status picks the badge colour, and the bundle-rules setting switches some text to the app
 * name. setRules swaps in a copied list and redraws every row.
 */
package app.firewall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.AppManager;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.util.ArrayList;

/**
 * Shows one row per FirewallRuleEntry. A null rules list counts as zero rows.
 */
public class FirewallAdapter extends RecyclerView.Adapter {
   private final Context context;
   private final AppLogger logger;
   /**
    * Read by position on every bind and replaced wholesale by setRules; only the constructor can
    * leave it null.
    */
   private ArrayList rules;
   private final ShieldPreferences settings;

   public FirewallAdapter(Context context, ArrayList rules) {
      super();
      this.context = context;
      this.rules = rules;
      this.logger = new AppLogger(context);
      this.settings = new ShieldPreferences(context);
   }

   /**
    * Any exception from the AppManager lookup yields the generic ic_app drawable instead.
    */
   private Drawable loadAppIcon(String packageName) {
      Drawable icon;
      try {
         icon = AppManager.getInstance().getAppIcon(packageName);
      } catch (Exception e) {
         icon = ContextCompat.getDrawable(this.context, R.drawable.ic_app);
      }

      return icon;
   }

   /**
    * Status 1 or 2 gives the red rounded background; every other value, 0 included, gives green.
    */
   private Drawable getBlockBackground(int status) {
      Drawable background;
      if (status != 1 && status != 2) {
         background = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.rounded_textview_green, this.context.getTheme());
      } else {
         background = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.rounded_textview_red, this.context.getTheme());
      }

      return background;
   }

   /**
    * ruleType 1 gives the IP icon, 2 the installed app's own icon for packageName, 3 the ad icon,
    * and any other value, 0 included, the DNS icon.
    */
   private Drawable getRuleIcon(int ruleType, String packageName) {
      Drawable icon;
      if (ruleType != 1) {
         if (ruleType != 2) {
            if (ruleType != 3) {
               icon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_dns, this.context.getTheme());
            } else {
               icon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_ad, this.context.getTheme());
            }
         } else {
            icon = this.loadAppIcon(packageName);
         }
      } else {
         icon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_ip, this.context.getTheme());
      }

      return icon;
   }

   /**
    * Only 0 maps to IPv4; every other value, for example 1, maps to IPv6.
    */
   private String getIpVersionLabel(int ipVersion) {
      String label;
      if (ipVersion == 0) {
         label = this.context.getString(R.string.firewallIPv4);
      } else {
         label = this.context.getString(R.string.firewallIPv6);
      }

      return label;
   }

   /**
    * For types 0 and 1, a domain of "*" shows the all-apps string, and otherwise the domain is
    * resolved to an app name. A type 1 rule whose app resolves to Chrome on port 53 gets a
    * dedicated string naming the IP version, where getType 1 means IPv6 and anything else IPv4.
    * Type 2 shows the app name, type 3 shows the app name when rules are bundled or else the
    * blocked-IP count, and other types show "Error".
    */
   private String getPrimaryText(FirewallRuleEntry rule) {
      CommandActions actions = new CommandActions(this.context);
      int ruleType = rule.getRuleType();
      String text;
      if (ruleType != 0) {
         if (ruleType != 1) {
            if (ruleType != 2) {
               if (ruleType != 3) {
                  text = "Error";
               } else if (this.settings.isBundleFwRules()) {
                  text = rule.getAppName();
               } else if (rule.getBlockedIps() != null) {
                  text = this.context.getString(R.string.firewallBlacklistNumber, rule.getBlockedIps().size());
               } else {
                  text = "";
               }
            } else {
               text = actions.getAppName(rule.getDomain());
            }
         } else {
            String ipVersion;
            if (rule.getType() == 1) {
               ipVersion = "IPv6";
            } else {
               ipVersion = "IPv4";
            }

            // getDomain turns null into an empty string, so comparing it to "*" needs no null
            // check.
            if (rule.getDomain().equals("*")) {
               text = this.context.getString(R.string.firewallAllApps);
            } else if (actions.getAppName(rule.getDomain()).equals("Chrome") && rule.getPort().equals("53")) {
               text = this.context.getString(R.string.firewallChromeRule, ipVersion, actions.getAppName(rule.getDomain()));
            } else {
               text = actions.getAppName(rule.getDomain());
            }
         }
      } else if (rule.getDomain().equals("*")) {
         text = this.context.getString(R.string.firewallAllApps);
      } else {
         text = actions.getAppName(rule.getDomain());
      }

      return text;
   }

   /**
    * Type 0 shows the app name when rules are bundled, otherwise the blocked-IP count if that list
    * exists, else the app name; type 2 shows interface and IP version, type 3 nothing, others
    * "Error".
    */
   private String getSecondaryText(FirewallRuleEntry rule) {
      int ruleType = rule.getRuleType();
      String text;
      if (ruleType != 0) {
         if (ruleType != 1) {
            if (ruleType != 2) {
               if (ruleType != 3) {
                  text = "Error";
               } else {
                  text = "";
               }
            } else {
               text = this.context.getString(R.string.firewallBlocking, this.getInterfaceLabel(rule.getMode()), this.getIpVersionLabel(rule.getType()));
            }
         } else {
            // Joins app name and port, so app name A with port 443 gives "A:443"; an app name of
            // "*" swaps this for the all-IPs string with the port filled in.
            text = rule.getAppName() + ":" + rule.getPort();
            if (rule.getAppName().equals("*")) {
               text = this.context.getString(R.string.firewallAllIpPort, rule.getPort());
            }
         }
      } else if (this.settings.isBundleFwRules()) {
         text = rule.getAppName();
      } else if (rule.getBlockedIps() != null) {
         text = this.context.getString(R.string.firewallBlacklistNumber, rule.getBlockedIps().size());
      } else {
         text = rule.getAppName();
      }

      return text;
   }

   /**
    * Mode 1 is mobile data, 2 Wi-Fi, 3 all interfaces, and any other value yields "Error".
    */
   private String getInterfaceLabel(int mode) {
      String label;
      if (mode != 1) {
         if (mode != 2) {
            if (mode != 3) {
               label = "Error";
            } else {
               label = this.context.getString(R.string.firewallAll);
            }
         } else {
            label = this.context.getString(R.string.firewallWifi);
         }
      } else {
         label = this.context.getString(R.string.firewallMobile);
      }

      return label;
   }

   @Override
   public int getItemCount() {
      ArrayList rules = this.rules;
      int count;
      if (rules != null) {
         count = rules.size();
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * Rows holding more than 1100 blocked IPs get the ad icon whatever their ruleType, so 1101
    * entries show it and 1100 do not; text and badge still follow the entry's own codes. Any
    * exception, such as a bad position or a null field, is logged and ends binding, so views after
    * the failing step keep what they showed before.
    */
   public void bindRule(FirewallAdapter.RuleViewHolder holder, int position) {
      try {
         if (((FirewallRuleEntry)this.rules.get(position)).getBlockedIps() != null && ((FirewallRuleEntry)this.rules.get(position)).getBlockedIps().size() > 1100) {
            holder.icon.setImageDrawable(this.getRuleIcon(3, ((FirewallRuleEntry)this.rules.get(position)).getDomain()));
         } else {
            holder.icon.setImageDrawable(this.getRuleIcon(((FirewallRuleEntry)this.rules.get(position)).getRuleType(), ((FirewallRuleEntry)this.rules.get(position)).getDomain()));
         }

         holder.valueText.setText(this.getPrimaryText((FirewallRuleEntry)this.rules.get(position)));
         holder.secondaryText.setText(this.getSecondaryText((FirewallRuleEntry)this.rules.get(position)));
         holder.blockedBadge.setBackground(this.getBlockBackground(((FirewallRuleEntry)this.rules.get(position)).getStatus()));
         // The badge is shown on every row that binds without error.
         holder.blockedBadge.setVisibility(View.VISIBLE);
      } catch (Exception e) {
         this.logger.logException("Adapter", "onBindViewHolder", e);
      }

   }

   /**
    * The rule shown at position, from the list the adapter shows (filtered or searched).
    */
   public FirewallRuleEntry getRule(int position) {
      return (FirewallRuleEntry)this.rules.get(position);
   }

   @Override
   public FirewallAdapter.RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView adds the row view to the parent itself.
      return new FirewallAdapter.RuleViewHolder(LayoutInflater.from(this.context).inflate(R.layout.firewall_row_item, parent, false));
   }

   /**
    * A null argument is ignored and the current rows stay. Otherwise the elements are copied into
    * a new list, so later changes to the caller's list do not reach the adapter, and every row is
    * rebound.
    */
   public void setRules(ArrayList newRules) {
      if (newRules != null) {
         try {
            this.rules = new ArrayList();
            this.rules.addAll(newRules);
            this.notifyDataSetChanged();
         } catch (Exception e) {
            this.logger.logException("Adapter", "setFilter", e);
         }
      }

   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast holds because onCreateViewHolder only ever creates RuleViewHolder.
      this.bindRule((FirewallAdapter.RuleViewHolder)holder, position);
   }

   /**
    * Caches the row's views, looked up once when the row is inflated, so binding avoids repeated
    * findViewById calls.
    */
   static class RuleViewHolder extends RecyclerView.ViewHolder {
      TextView blockedBadge;
      ImageView icon;
      RelativeLayout rowLayout;
      TextView secondaryText;
      TextView valueText;

      RuleViewHolder(View view) {
         super(view);
         this.valueText = view.findViewById(R.id.ruleValue);
         this.secondaryText = view.findViewById(R.id.ruleSecondText);
         this.icon = view.findViewById(R.id.img_RuleType);
         this.rowLayout = view.findViewById(R.id.item);
         this.blockedBadge = view.findViewById(R.id.ruleBlockEnabled);
      }
   }
}
