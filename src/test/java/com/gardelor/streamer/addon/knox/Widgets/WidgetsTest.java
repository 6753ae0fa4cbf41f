/*
 * Drives the home-screen widgets under Robolectric's widget host, extended by WidgetHost with the
 * two update calls the widgets use. Each test creates a widget from its provider class and layout
 * and taps a view in what the host shows now. It then idles the main looper so the click's work
 * finishes. Last, it checks stored preferences, which of the on/off views is visible, or which
 * settings screen was started.
 */
package com.gardelor.streamer.addon.knox.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {
    /**
     * Robolectric's widget host lacks the update by provider and the partial update that the
     * widgets use: it applies the views to every widget of that provider, and a partial update
     * over the views shown, as the platform does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Applies the views to every widget id the provider has, through the shadow's id-array
         * overload.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            // Reapplies the partial views over each widget's current view instead of rebuilding
            // it, so views the update does not touch keep their state.
            for (int id : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        // Shadow.extract gives the shadow behind the real AppWidgetManager, which is the
        // WidgetHost shadow registered in @Config.
        host = Shadow.extract(AppWidgetManager.getInstance(context));
        // A launcher rebuilds a widget from its latest views, not from the ones it showed before.
        host.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Taps the view with this id on the widget as the home screen shows it now. */
    private void tap(int widgetId, int viewId) {
        host.getViewFor(widgetId).findViewById(viewId).performClick();
        // Work started by the click is posted to the main looper; idling it runs that work before
        // the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown(int widgetId, int viewId) {
        return host.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    @Test
    public void secureChargingTapsTurnItOnAndOffAgain() {
        new ShieldPreferences(context).setKnoxValid(true);
        // Knox channel as in the CommandActions tests: licence flag plus AdminReceiver as an
        // active admin.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        int widget = host.createWidget(SecureCharging.class, R.layout.widget_secure_charging);
        ShieldPreferences prefs = new ShieldPreferences(context);

        // Charging starts off, so the off view is the one showing; tapping it turns secure
        // charging on and swaps which view is visible.
        tap(widget, R.id.widget_charging_off);
        assertTrue(prefs.isSecureCharging());
        assertEquals(View.VISIBLE, shown(widget, R.id.widget_charging_on));
        assertEquals(View.GONE, shown(widget, R.id.widget_charging_off));

        tap(widget, R.id.widget_charging_on);
        assertFalse(prefs.isSecureCharging());
        assertEquals(View.VISIBLE, shown(widget, R.id.widget_charging_off));
        assertEquals(View.GONE, shown(widget, R.id.widget_charging_on));
    }

    @Test
    public void secureChargingShowsItStillOnWhenTurningItOffFails() {
        ShieldPreferences prefs = new ShieldPreferences(context);
        prefs.setSecureCharging(true);
        int widget = host.createWidget(SecureCharging.class, R.layout.widget_secure_charging);

        // Without a channel the change fails, and the widget keeps showing the on view that
        // matches the still-true preference.
        tap(widget, R.id.widget_charging_on);    // neither Knox nor device owner: nothing changes
        assertTrue(prefs.isSecureCharging());
        assertEquals(View.VISIBLE, shown(widget, R.id.widget_charging_on));
        assertEquals(View.GONE, shown(widget, R.id.widget_charging_off));
    }

    private void assertTapsOpen(String settingsAction, int widget, int viewId) {
        // Taps twice, each time on the views as the host shows them after the previous tap, so the
        // click must still be wired after a redraw. A missing activity is compared as null so the
        // failure message names the tap.
        for (int tapNo = 1; tapNo <= 2; tapNo++) {
            tap(widget, viewId);
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals("tap " + tapNo, settingsAction, started == null ? null : started.getAction());
        }
    }

    @Test
    public void vpnWidgetTapsOpenVpnSettings() {
        int widget = host.createWidget(Widget_VPN.class, R.layout.widget_settings);
        assertTapsOpen("android.settings.VPN_SETTINGS", widget, R.id.widget_settings_main);
    }

    @Test
    public void wirelessWidgetTapsOpenWirelessSettings() {
        int widget = host.createWidget(widget_wireless.class, R.layout.widget_wireless);
        assertTapsOpen("android.settings.WIRELESS_SETTINGS", widget, R.id.widget_wireless);
    }
}
