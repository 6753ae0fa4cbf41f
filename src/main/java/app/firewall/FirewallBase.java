/*
 * Shared setup for firewall wrappers: the constructor switches to the application context and
 * creates the logger, settings and display helper. It sets enabled and knoxFirewall only when the
 * settings report Knox as valid.
 */
package app.firewall;

import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import app.knox.KnoxFirewall;

public abstract class FirewallBase {
   Context context;
   DisplayHelper displayHelper;
   KnoxFirewall knoxFirewall;
   AppLogger logger;
   ShieldPreferences settings;
   /**
    * Stays false, and knoxFirewall stays null, unless the Knox check passes; any exception during
    * construction also leaves it false.
    */
   protected boolean enabled;

   public FirewallBase(Context context) {
      super();

      try {
         Context appContext = context.getApplicationContext();
         this.context = appContext;
         this.logger = new AppLogger(appContext);
         this.settings = new ShieldPreferences(this.context);
         this.displayHelper = new DisplayHelper(this.context);
         if (this.isKnoxAvailable()) {
            this.enabled = true;
            this.knoxFirewall = new KnoxFirewall(this.context);
         }
      } catch (Exception e) {
         this.enabled = false;
         this.logger.logException("shieldx_firewall_base", "FwBase: ", e);
      }

   }

   private boolean isKnoxAvailable() {
      return this.settings.isKnoxValid();
   }
}
