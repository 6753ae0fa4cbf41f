/*
 * Home-screen widget that toggles a secure charging setting and shows whether it is on or off.
 * onUpdate reads the stored flag from ShieldPreferences and shows exactly one of two views, both
 * wired to a "widgetSecure" broadcast aimed back at this provider. onReceive handles that
 * broadcast. It reads the same flag, asks CommandActions to set the opposite value, and swaps the
 * visible view only when that call returns true. This class never writes the flag itself, so what
 * it holds after a toggle is up to CommandActions.
 */
package com.gardelor.streamer.addon.knox.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

public class SecureCharging extends AppWidgetProvider {

    /**
     * Targets the runtime class of this provider with the given action, request code 0 and
     * FLAG_IMMUTABLE. Every call with the same action therefore matches the same PendingIntent, so
     * both views share one click target.
     */
    protected PendingIntent buildPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets AppWidgetProvider route the standard widget broadcasts, such as
        // updates, to onUpdate before the custom action is checked.
        super.onReceive(context, intent);
        if ("widgetSecure".equals(intent.getAction())) {
            ShieldPreferences pref = new ShieldPreferences(context.getApplicationContext());
            CommandActions actions = new CommandActions(context.getApplicationContext());
            AppLogger logger = new AppLogger(context.getApplicationContext());

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            //Log
            logger.logDebug("shieldx_secureWidget", "Button Click");

            // Update Widget
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_secure_charging);
            ComponentName widgetComponent = new ComponentName(context, SecureCharging.class);

            // Check secure charging status
            boolean secure_flag = pref.isSecureCharging();
            // A true flag means charging protection is currently on, so this branch requests "0".
            // Example: the flag is true and setSecureCharging("0") returns true, so the off view
            // becomes visible and the on view is removed.
            if (secure_flag) {
                logger.logDebug("shieldx_secureWidget", "Secure Charging is on, Turning off");

                Toast.makeText(context, "Turning OFF Secure Charging", Toast.LENGTH_SHORT).show();
                // The toast above is shown before this call and does not depend on its result.
                if (actions.setSecureCharging("0")) {
                    remoteViews.setViewVisibility(R.id.widget_charging_off, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.widget_charging_on, View.GONE);
                }
            } else {
                // In this branch the log line, the toast and the view swap all wait for
                // setSecureCharging("1") to return true. If it returns false, nothing visible
                // changes.
                if (actions.setSecureCharging("1")) {
                    logger.logDebug("shieldx_secureWidget", "Secure Charging is off, Turning on");

                    Toast.makeText(context, "Turning ON Secure Charging", Toast.LENGTH_SHORT).show();
                    remoteViews.setViewVisibility(R.id.widget_charging_on, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.widget_charging_off, View.GONE);
                }
            }
            // Log
            logger.logDebug("shieldx_secureWidget", "Secure Charging done");

            // Both views get the click intent again, so every instance stays tappable whichever
            // view is now showing.
            remoteViews.setOnClickPendingIntent(R.id.widget_charging_on, buildPendingIntent(context, "widgetSecure"));
            remoteViews.setOnClickPendingIntent(R.id.widget_charging_off, buildPendingIntent(context, "widgetSecure"));
            // Addressing by ComponentName pushes these views to every instance of this provider at
            // once. The partial update keeps the shown state when the call above failed.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update Widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_secure_charging);
        ComponentName widgetComponent = new ComponentName(context, SecureCharging.class);

        // Add Event OnClick Button
        remoteViews.setOnClickPendingIntent(R.id.widget_charging_on, buildPendingIntent(context, "widgetSecure"));
        remoteViews.setOnClickPendingIntent(R.id.widget_charging_off, buildPendingIntent(context, "widgetSecure"));

        // Check the status and display Widget according to this status
        ShieldPreferences pref = new ShieldPreferences(context.getApplicationContext());
        boolean secure_flag = pref.isSecureCharging();

        // Visibility mirrors the stored flag: true shows the on view, false shows the off view,
        // and the other view is GONE so it takes no space.
        if (secure_flag) {
            remoteViews.setViewVisibility(R.id.widget_charging_on, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_charging_off, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_charging_off, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_charging_on, View.GONE);
        }
        // Addressing by ComponentName replaces the views of every instance of this provider, so
        // the appWidgetIds argument is not consulted.
        appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
    }
}
