/*
 * Device-admin receiver that records whether admin rights are active and finishes managed-profile
 * provisioning. On enable or disable it does one of two things. If a Handler was supplied through
 * the Handler constructor, it posts a Message with what 1 or 2 to it. Otherwise setAdminEnabled
 * writes the state to ShieldPreferences directly. When provisioning completes, it tags crash
 * reports with the stored username, names the profile and starts LoginActivity.
 */
package com.gardelor.streamer.addon.knox.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardelor.streamer.addon.knox.Activities.LoginActivity;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Static, so a handler passed to one instance is also seen by instances the system creates
     * with the no-arg constructor. SetupActivity clears it when it is destroyed.
     */
    private static Handler handler;

    /**
     * The no-argument constructor is the one the system uses when it creates the receiver from the
     * manifest.
     */
    public AdminReceiver() {
        super();
    }

    public AdminReceiver(final Handler handler) {
        super();
        AdminReceiver.handler = handler;
    }

    /**
     * Return the component name of this component.
     *
     * @return ComponentName for the admin component.
     */
    public static ComponentName getComponentName(Context context) {
        // Returned as the admin identity for DevicePolicyManager calls such as setProfileName
        // below.
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        ShieldPreferences pref = new ShieldPreferences(context.getApplicationContext());
        // The user id is set before the try block, so any exception recorded there carries the
        // stored username.
        FirebaseCrashlytics.getInstance().setUserId(pref.getUsername());

        // Any exception from the policy call or the activity launch is sent to Crashlytics instead
        // of propagating. An exception in setProfileName also skips starting LoginActivity.
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setProfileName(getComponentName(context), context.getString(R.string.profile_name));

            Intent intentLoginActivity = new Intent(context, LoginActivity.class);
            // NEW_TASK is required to start an activity from a receiver Context.
            intentLoginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentLoginActivity);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getResources().getString(R.string.disable_admin_confirmation);
    }

    /**
     * Status 1 stores admin as enabled and 2 as disabled; any other value leaves the preference
     * unchanged. These codes match the Message.what values sent below.
     */
    public void setAdminEnabled(Context context, int status) {
        ShieldPreferences pref = new ShieldPreferences(context.getApplicationContext());
        switch (status) {
            case 1:
                pref.setAdmin(true);
                break;
            case 2:
                pref.setAdmin(false);
                break;
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // With a handler set, the change is only posted as a message and preferences are not
        // written here. Without one, the state is stored directly.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else setAdminEnabled(context, 2);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
        } else setAdminEnabled(context, 1);
    }
}
