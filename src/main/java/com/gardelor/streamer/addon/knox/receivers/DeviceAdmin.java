/*
 * Device-admin receiver that tracks device-owner state, reacts to unlock attempts and finishes
 * profile provisioning. onEnabled and onDisabled post what 1 or 2 to a static handler when it is
 * set. Otherwise they call setOwnerState, which shows a toast and stores the owner flag. The
 * password callbacks read configurable keys from ShieldPreferences. A success resets
 * "unlockFailed" and can show a toast and a notification. A failure increments
 * "unlockFailedAllTimes" and can show a toast once the system's failed-attempt count reaches
 * "SecurityMSGTries". Provisioning completion names the profile, launches LoginActivity and, on O
 * and above, enables the backup service.
 */
package com.gardelor.streamer.addon.knox.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gardelor.streamer.addon.knox.Activities.LoginActivity;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

public class DeviceAdmin extends DeviceAdminReceiver {
    private final String tag = "shieldx_DeviceAdmin";
    /**
     * Reassigned in each callback that needs preferences, so no value carries over from one
     * broadcast to the next.
     */
    ShieldPreferences prefs = null;

    /**
     * Checked by onEnabled and onDisabled. When it is null, the owner state is stored directly
     * through setOwnerState.
     */
    private static Handler handler;

    public DeviceAdmin() {
        DebugLog.logInfo(tag, "Someone Happened");
    }

    /**
     * Posts with notification id 1, so each new call replaces the earlier login notification
     * rather than adding another. On O and above the "Shield_Login" channel is created on every
     * call. Creating a channel that already exists does not make a duplicate.
     */
    private void showNotification(Context ctx, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Shield_Login";
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, ctx.getString(R.string.login_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
            notification = new Notification.Builder(ctx, NOTIFICATION_CHANNEL_ID).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.logo).build();
        } else {
            notification = new Notification.Builder(ctx).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.logo).build();
        }

        notificationManager.notify(1, notification);
    }

    /**
     * Status 1 stores owner true and 2 stores false, each with a matching toast shown through
     * DisplayHelper on the UI thread. Other values do nothing. The codes match the Message.what
     * values used below.
     */
    public void setOwnerState(Context context, int status) {
        prefs = new ShieldPreferences(context.getApplicationContext());
        DisplayHelper displayHelper = new DisplayHelper(context);
        switch (status) {
            case 1:
                displayHelper.showToastOnUiThread(context.getResources().getString(R.string.device_owner_enabled));
                prefs.setOwner(true);
                break;
            case 2:
                displayHelper.showToastOnUiThread(context.getResources().getString(R.string.device_owner_disabled));
                prefs.setOwner(false);
                break;
        }
    }

    /**
     * This receiver gets invoked on disabling the device owner app from the app security settings screen.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        // A set handler receives what 2 instead of the preference being written here.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else setOwnerState(context, 2);
    }

    /**
     * This receiver gets invoked on enabling the device owner app from the app security settings screen.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        DebugLog.logInfo(tag, "Device com.gardelor.streamer.addon.knox.Owner Received");

        // A set handler receives what 1; otherwise setOwnerState stores the change and shows a
        // toast.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
        } else setOwnerState(context, 1);
    }

    /**
     * Return the component name of this component.
     *
     * @return ComponentName for the admin component
     */
    public static ComponentName getComponentName(Context context) {
        // The class is named by a string, so it must match this class's fully qualified name.
        // Moving or renaming the class would break the match without a compile error.
        return new ComponentName(context.getApplicationContext().getPackageName(), "com.gardelor.streamer.addon.knox.receivers.DeviceAdmin");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Message shown when the user tries to disable the admin app.
        return context.getResources().getString(R.string.disable_admin_confirmation);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        try {
            prefs = new ShieldPreferences(context.getApplicationContext());
            // Resets the consecutive-failure counter to 0 after a successful unlock.
            prefs.putInt(0, "unlockFailed");
            // The toast and notification appear only when "SecurityShowMSGAfter" is true, and both
            // show the text stored under "editSecurityToastShownAfter".
            if (prefs.getBool("SecurityShowMSGAfter")) {
                Toast.makeText(context, prefs.getString("editSecurityToastShownAfter"), Toast.LENGTH_LONG).show();

                // Send Notification as Login
                showNotification(context, context.getString(R.string.login_notification_title), prefs.getString("editSecurityToastShownAfter"));
            }
        } catch (Exception e) {
            DebugLog.logError(tag, "onPasswordSucceeded: " + e);
        }
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        DebugLog.logError(tag, "onPasswordFailed");
        try {
            prefs = new ShieldPreferences(context.getApplicationContext());

            // A lifetime counter, incremented on every failure whether or not a message is shown.
            // Example: a stored 4 becomes 5.
            int unlockCount = prefs.getInt("unlockFailedAllTimes");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The attempt count comes from DevicePolicyManager, not from this app's preferences.
            int failCount = dpm.getCurrentFailedPasswordAttempts();
            prefs.putInt(unlockCount + 1, "unlockFailedAllTimes");
            // Example: with "SecurityMSGTries" at 3, a failCount of 3 or more shows the toast if
            // "SecurityShowMSG" is true, while a failCount of 2 shows nothing.
            if (failCount >= prefs.getInt("SecurityMSGTries")) {
                if (prefs.getBool("SecurityShowMSG"))
                    Toast.makeText(context, prefs.getString("editSecurityToastShown"), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            DebugLog.logError(tag, "onPasswordFailed: " + e);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setProfileName(getComponentName(context), context.getString(R.string.profile_name));

            // If anything before the backup call throws, backup stays unchanged because the whole
            // block is abandoned.
            Intent intentLoginActivity = new Intent(context, LoginActivity.class);
            intentLoginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentLoginActivity);

            // Backup service control is available from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dpm.setBackupServiceEnabled(new ComponentName(context, DeviceAdmin.class), true);
            }
        } catch (Exception e) {
            DebugLog.logException(tag, "onProfileProvisioningComplete", e);
        }
    }
}
