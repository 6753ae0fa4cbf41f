/*
 * Static Crashlytics logging for code that holds no AppLogger, used for example by AppLogger's own
 * file-write failures. Each level prefixes the message with its level name and class name. Because
 * isDebugEnabled returns false, the Logcat branch does not run and both branches send the same
 * text, so messages reach only Crashlytics.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashLog {

    private static boolean isDebugEnabled(){
        return false;
    }

    public static void logDebug(String className, String message) {
        if (isDebugEnabled()) {
            FirebaseCrashlytics.getInstance().log("DEBUG: " + className + " " + message);
            Log.d(className, message);
        } else {
            FirebaseCrashlytics.getInstance().log("DEBUG: " + className + " " + message);
        }
    }

    public static void logError(String className, String message) {
        if (isDebugEnabled()) {
            FirebaseCrashlytics.getInstance().log("ERROR: " + className + " " + message);
            Log.e(className, message);
        } else {
            FirebaseCrashlytics.getInstance().log("ERROR: " + className + " " + message);
        }
    }

    public static void logInfo(String className, String message) {
        if (isDebugEnabled()) {
            FirebaseCrashlytics.getInstance().log("INFO: " + className + " " + message);
            Log.i(className, message);
        } else {
            FirebaseCrashlytics.getInstance().log("INFO: " + className + " " + message);
        }
    }

    public static void logWarning(String className, String message) {
        if (isDebugEnabled()) {
            FirebaseCrashlytics.getInstance().log("WARN: " + className + " " + message);
            Log.w(className, message);
        } else {
            FirebaseCrashlytics.getInstance().log("WARN: " + className + " " + message);
        }
    }

    /**
     * Only non-null exceptions are recorded, as a non-fatal plus an error breadcrumb; a null
     * exception is ignored entirely.
     */
    public static void logException(String tag, String msg, Exception e) {
        if (e != null) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logError(tag, msg + ": " + e);
        }
    }
}
