/*
 * Widget that opens the system VPN settings screen when tapped. onUpdate attaches a broadcast with
 * action "automaticWidgetSyncButtonClick" to the root view of the layout. onReceive catches that
 * action and starts the settings activity on API 24 and above. It then pushes the same layout and
 * click handler to every instance again. The logger is created in whichever callback runs first
 * and kept in the field afterwards.
 */
package com.gardelor.streamer.addon.knox.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;

public class Widget_VPN extends AppWidgetProvider {
    /**
     * Created on first use rather than in a constructor because a Context is needed, so each
     * callback checks it for null first.
     */
    private AppLogger logger;

    protected PendingIntent buildPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider dispatch standard widget broadcasts, such as updates, to onUpdate
        // before the custom action is checked.
        super.onReceive(context, intent);
        if (logger == null) logger = new AppLogger(context.getApplicationContext());
        if ("automaticWidgetSyncButtonClick".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            //Log
            logger.logDebug("shieldx_widget_vpn", "Button Click");

            // Update Widget
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_settings);
            ComponentName widgetComponent = new ComponentName(context, Widget_VPN.class);

            // Open VPN settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intentVPN = new Intent("android.settings.VPN_SETTINGS");
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity. NO_HISTORY drops the settings screen from the back stack once the user
                // leaves it.
                intentVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentVPN.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intentVPN);

                logger.logDebug("shieldx_widget_vpn", "Launched");
            } else {
                logger.logDebug("shieldx_widget_vpn", "Not Build.VERSION_CODES.N");
            }

            // Finish widget work
            logger.logDebug("shieldx_widget_vpn", "done");
            remoteViews.setOnClickPendingIntent(R.id.widget_settings_main, buildPendingIntent(context, "automaticWidgetSyncButtonClick"));
            // Re-sending the layout with its click intent keeps every instance tappable after this
            // broadcast.
            appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (logger == null) logger = new AppLogger(context.getApplicationContext());

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_settings);
        ComponentName widgetComponent = new ComponentName(context, Widget_VPN.class);
        remoteViews.setOnClickPendingIntent(R.id.widget_settings_main, buildPendingIntent(context, "automaticWidgetSyncButtonClick"));
        // Uses the ComponentName, so every instance of this provider gets the same views whatever
        // appWidgetIds holds.
        appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
    }
}
