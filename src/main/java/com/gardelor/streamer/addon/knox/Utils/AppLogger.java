/*
 * Routes app log messages to up to three sinks: the Crashlytics breadcrumb log, Logcat, and a
 * Base64-encoded text file in the external cache directory. It also forwards analytics events.
 * Each level method calls isDebugMode to decide whether Logcat also gets the message, and checks
 * the log-to-file preference before calling writeToFile. The constructor tags both Firebase
 * services with the stored username, so a later username change needs setUserIdentifiers called
 * again. The short names near the end (debug, info, error and so on) only delegate to the log
 * methods.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class AppLogger {

    private final ShieldPreferences prefs;
    private final FirebaseCrashlytics crashlytics;
    private final FirebaseAnalytics analytics;
    /**
     * Single file shared by every write in this class and removed by deleteLogFile; each entry is
     * Base64 text followed by a blank line.
     */
    private final File logFile;

    public AppLogger(Context context) {
        this.prefs = new ShieldPreferences(context);
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.analytics = FirebaseAnalytics.getInstance(context);
        setUserIdentifiers();
        logFile = new File(context.getApplicationContext().getExternalCacheDir(), "/LogFile.txt");
    }

    public void logDebug(String className, String message) {
        if (isDebugMode()) {
            crashlytics.log("DEBUG: " + " : " + className + " : " + message);
            Log.d(className, message);
        } else crashlytics.log("DEBUG: " + className + " " + message);

        // The file entry is written whatever the debug state, prefixed D/ so levels can be told
        // apart once decoded.
        if (prefs.isLogToFile()) writeToFile(logFile, "D/" + className + " : " + message);
    }

    public void logError(String className, String message) {
        if (isDebugMode()) {
            crashlytics.log("ERROR: " + " : " + className + " : " + message);
            Log.e(className, message);
        } else crashlytics.log("ERROR: " + className + " " + message);
        if (prefs.isLogToFile()) writeToFile(logFile, "E/" + className + " : " + message);
    }

    /**
     * Unlike the other levels this sends nothing to Crashlytics. The message reaches Logcat only
     * in debug mode, and otherwise goes only to the file, tagged EN/.
     */
    public void logEncryptedError(String className, String message) {
        if (isDebugMode()) Log.e(className, message);
        if (prefs.isLogToFile()) writeToFile(logFile, "EN/" + className + " : " + message);
    }

    public void logInfo(String className, String message) {
        if (isDebugMode()) {
            crashlytics.log("INFO: " + " : " + className + " : " + message);
            Log.i(className, message);
        } else crashlytics.log("INFO: " + className + " " + message);
        if (prefs.isLogToFile()) writeToFile(logFile, "I/" + className + " : " + message);
    }

    public void logWarning(String className, String message) {
        if (isDebugMode()) {
            crashlytics.log("WARN: " + " : " + className + " : " + message);
            Log.w(className, message);
        } else {
            crashlytics.log("WARN: " + className + " " + message);
        }
        if (prefs.isLogToFile()) writeToFile(logFile, "W/" + className + " : " + message);
    }

    /**
     * Returns true when there was no file to remove, so false means an existing file could not be
     * deleted.
     */
    public boolean deleteLogFile() {
        if (logFile.exists()) return logFile.delete();
        else return true;
    }


    /**
     * Crashlytics gets every call, while Logcat gets it at error level only in debug mode. The
     * detail also replaces the stored last firewall error.
     */
    public void logWithDetail(String tag, String msg, String detail) {
        //Log to LogCat in debug mode
        if (isDebugMode()) Log.e(tag, msg + ": " + detail);
        crashlytics.log(tag + " " + msg + ": " + detail);

        prefs.setLastFirewallError(detail);

        if (prefs.isLogToFile()) {
            writeToFile(logFile, tag + " : " + msg + " : " + detail);
        }
    }

    /**
     * Sends a select_content event with a fixed item id, name and content type for the icon-change
     * button.
     */
    public void logIconChangeEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "btnIconChange");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ChangeIcon");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * A non-null exception is recorded as a non-fatal in Crashlytics and then passed through
     * logError, which handles Logcat and the file. With a null exception nothing reaches
     * Crashlytics; only the file gets the line, ending in the text null.
     */
    public void logException(String tag, String msg, Exception e) {
        if (e != null) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logError(tag, msg + ": " + e);
        } else if (prefs.isLogToFile()) {
            writeToFile(logFile, tag + " : " + msg + " : " + e);
        }
    }

    /**
     * Both services take the same stored username, read at call time.
     */
    public void setUserIdentifiers() {
        analytics.setUserId(prefs.getUsername());
        crashlytics.setUserId(prefs.getUsername());
    }

    /**
     * Text is encoded with the platform default charset and then Base64. DEFAULT mode wraps every
     * 76 characters and ends with a newline, which trim removes, so each entry is separated from
     * the next by the blank line written after it.
     */
    public void writeToFile(File file, String text) {
        try {
            byte[] data = text.getBytes();
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            Writer fw;
            // An existing file is opened in append mode; a missing one is created fresh, making
            // its parent directory first.
            if (file.exists()) {
                fw = new FileWriter(file, true);
            } else {
                //Create Dir if it doesn't exist
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                    if (!file.createNewFile()) logError("shieldx_sLog", "Can't create Dir");
                }
                fw = new FileWriter(file);
            }
            try {
                fw.write(base64.trim());
                fw.write("\n\n");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            // Failures go to CrashLog rather than this class's own warning method, which would
            // call writeToFile again when file logging is on.
            CrashLog.logWarning("shieldx_sLog", "writeToFile2: " + e);
        }
    }

    /**
     * Debug mode is per user: true only when ShieldPreferences marks the stored username as
     * trusted.
     */
    private boolean isDebugMode() {
        return prefs.isTrustedUser(prefs.getUsername());
    }

    public void logEvent(String event_Name, Bundle params) {
        analytics.logEvent(event_Name, params);
    }

    /**
     * Writes the stored admin, Knox, ELM and shield flags as one file entry, regardless of the
     * log-to-file preference.
     */
    public void logAdminStatus() {
        writeToFile(logFile,
            "Admin: " + prefs.isAdmin()
                + "\nKnox: " + prefs.isKnoxValid() + " : " + prefs.isElm()
                + "\nShield: " + prefs.isShieldStatus() + " New Shield: " + prefs.isNewShield()
        );
    }

    // Names the callers use
    public void debug(String className, String message) { logDebug(className, message); }
    public void info(String className, String message) { logInfo(className, message); }
    public void warn(String className, String message) { logWarning(className, message); }
    public void error(String className, String message) { logError(className, message); }
    public void error(String tag, String msg, Exception e) { logException(tag, msg, e); }
    public void exception(String tag, String msg, Exception e) { logException(tag, msg, e); }
    public void event(String event_Name, Bundle params) { logEvent(event_Name, params); }
    public void event(String itemId, String itemName, String contentType) { logEvent(itemId, itemName, contentType); }

    /**
     * A select_content event for the given item.
     */
    public void logEvent(String itemId, String itemName, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
