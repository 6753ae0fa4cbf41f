/*
 * Widget that opens the system wireless settings screen when tapped. onUpdate wires a
 * "widgetSyncWirelessButtonClick" broadcast to the view with id widget_wireless. onReceive reacts
 * to that action by launching the settings activity, with no API-level check, and then re-sends
 * the layout and click intent to all instances. The logger is created lazily by whichever callback
 * runs first.
 */
package com.gardelor.streamer.addon.knox.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;

public class widget_wireless extends AppWidgetProvider {
    private AppLogger logger;

    /**
     * Same action, request code 0 and FLAG_IMMUTABLE on every call, so repeated calls match one
     * shared PendingIntent.
     */
    protected PendingIntent buildPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts are dispatched by AppWidgetProvider first. Only the custom
        // click action is handled below.
        super.onReceive(context, intent);
        if (logger == null) logger = new AppLogger(context.getApplicationContext());

        if ("widgetSyncWirelessButtonClick".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            //Log
            logger.logDebug("shieldx_widget_wireless", "Button Click");

            // Update Widget
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_wireless);
            ComponentName widgetComponent = new ComponentName(context, widget_wireless.class);

            Intent intentWireless = new Intent("android.settings.WIRELESS_SETTINGS");
            // NEW_TASK is required to start an activity from a receiver Context. NO_HISTORY
            // removes the settings screen from the back stack when it is left.
            intentWireless.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentWireless.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intentWireless);

            logger.logDebug("shieldx_widget_wireless", "Launched");

            // The click intent is attached again so the widget keeps responding after this
            // refresh.
            remoteViews.setOnClickPendingIntent(R.id.widget_wireless, buildPendingIntent(context, "widgetSyncWirelessButtonClick"));
            appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (logger == null) logger = new AppLogger(context.getApplicationContext());

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_wireless);
        ComponentName widgetComponent = new ComponentName(context, widget_wireless.class);
        remoteViews.setOnClickPendingIntent(R.id.widget_wireless, buildPendingIntent(context, "widgetSyncWirelessButtonClick"));
        // Addressed by ComponentName, so all instances are replaced and appWidgetIds is ignored.
        appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
    }
}
