/*
 * Receives license status broadcasts and records the outcome in ShieldPreferences. A null intent
 * or null action shows a toast and clears the Elm flag. For the license-status action, result type
 * 801 or error code 0 counts as activation. In that case Elm and KnoxValid are set true,
 * BuggyDevice false, and a timestamped KnoxCheck entry is stored. Known error codes clear the
 * flags, map to a string resource, store a timestamped error in KnoxCheck and the message under
 * "KnoxError", then show a toast. Unlisted codes only show a formatted toast. Any exception is
 * logged.
 */
package com.gardelor.streamer.addon.knox.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.util.Date;

public class LicenseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            String status;
            ShieldPreferences pref = new ShieldPreferences(context.getApplicationContext());

            // Set first, so any exception logged below is tied to the stored username.
            firebaseCrashlytics.setUserId(pref.getUsername());

            // Validate Knox License
            if (intent == null) {
                showResToast(context, R.string.no_intent);
                pref.setElm(false);
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                showResToast(context, R.string.no_intent_action);
                pref.setElm(false);
                return;
            }

            if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                // Missing extras fall back to defaults. An absent error code reads as -1, which
                // reaches the unlisted-code branch. An absent result type reads as 1, which is not
                // 801.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                int extraResultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1);
                String licenseStatus = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                DebugLog.logDebug("shieldx_LicenseReceiver", "KLM Status = " + licenseStatus + ",  Error Code= " + errorCode + ",  Extra Result Type= " + extraResultType);

                // Result type 801 reports an activated license regardless of the error code
                if (extraResultType == 801) {
                    // The format uses a 12-hour clock (hh) with an AM/PM marker (a), followed by
                    // the outcome text.
                    pref.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Activated - code 801");
                    pref.setElm(true);
                    pref.setKnoxValid(true);
                    pref.setBuggyDevice(false);

                    status = context.getString(R.string.klm_action_successful);
                    DebugLog.logDebug("shieldx_LicenseReceiver", status);
                    // Returning here skips the error-code check, so a nonzero code paired with
                    // result type 801 is still stored as activated.
                    return;
                }

                if (errorCode == 0) {
                    pref.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Activated");
                    pref.setElm(true);
                    pref.setKnoxValid(true);
                    pref.setBuggyDevice(false);

                    status = context.getString(R.string.klm_action_successful);
                    DebugLog.logDebug("shieldx_LicenseReceiver", status);
                } else {
                    pref.setElm(false);
                    pref.setKnoxValid(false);

                    // Unknown codes fall back to a generic message
                    int resString = R.string.err_klm_code_unknown;

                    switch (errorCode) {
                        case 101:
                            resString = R.string.err_klm_null_params;
                            break;
                        case 102:
                            resString = R.string.err_klm_unknown;
                            break;
                        case 201:
                            resString = R.string.err_klm_licence_invalid_license;
                            break;
                        case 203:
                            resString = R.string.err_klm_licence_terminated;
                            break;
                        case 204:
                            resString = R.string.err_klm_invalid_package_name;
                            break;
                        case 205:
                            resString = R.string.err_klm_not_current_date;
                            break;
                        case 301:
                            resString = R.string.err_klm_internal;
                            break;
                        case 401:
                            resString = R.string.err_klm_internal_server;
                            break;
                        case 501:
                            resString = R.string.err_klm_network_disconnected;
                            break;
                        case 502:
                            resString = R.string.err_klm_network_general;
                            break;
                        case 601:
                            resString = R.string.err_klm_user_disagrees_license_agreement;
                            break;
                        case 701:
                            resString = R.string.err_klm_expired;
                            break;
                        default:
                            // Default unknown error message
                            status = context.getResources().getString(resString, Integer.toString(errorCode), licenseStatus);
                            showToast(context, status);

                            DebugLog.logDebug("shieldx_LicenseReceiver", status);
                            return;
                    }
                    // Example: code 701 resolves to err_klm_expired, and that text is stored after
                    // " Error: " in the timestamped KnoxCheck entry.
                    pref.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Error: " + context.getString(resString));
                    pref.setElm(false);
                    // The value comes first and the key second, the same argument order as putInt
                    // elsewhere in these receivers.
                    pref.putString(context.getString(resString), "KnoxError");
                    showResToast(context, resString);
                    DebugLog.logDebug("shieldx_LicenseReceiver", context.getString(resString));
                }
            }
        } catch (Exception e) {
            DebugLog.logException("shieldx_LicenseReceiver", "onReceive", e);
        }
    }

    /**
     * Resolves a string resource and shows it as a short toast.
     */
    private void showResToast(Context context, int id) {
        Toast.makeText(context, context.getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an already-built message as a short toast.
     */
    private void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
}
