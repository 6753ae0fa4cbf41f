/*
 * Base screen for the app's activities: it builds the helpers that subclasses reach through its
 * fields and runs the same access checks each time a screen comes back to the front. onCreate sets
 * night mode from the stored "pref_theme" value, then creates the preferences, logger, command,
 * display and session objects, so subclasses must call super.onCreate before touching any of these
 * fields. onResume then sends signed-out users to login, checks the app signature, recreates the
 * screen when the theme has changed since onCreate, and restarts the whole app when the lock flag
 * is set. The language helpers turn a spinner index into a language code and back, using one fixed
 * 13-entry order, and applyLocale stores the choice and recreates the screen.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.DeviceSecurityUtils;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.Utils.UserData;

import java.util.Locale;

import app.data.AppInfo;

public class BaseActivity extends AppCompatActivity {
    public AppLogger logger;
    public AppInfo session;
    public ShieldPreferences prefs;
    public CommandActions appLock;
    public DisplayHelper notifier;
    DeviceSecurityUtils appUtils;
    /**
     * Theme value captured in onCreate; onResume compares it with the current stored value to see
     * whether another screen changed the theme meanwhile.
     */
    String theme;

    /**
     * Clears the task, starts the package's launch activity as the new root, then ends the process
     * so every in-memory object is rebuilt from scratch; any exception is only logged and the
     * process keeps running.
     */
    public static void restartApp (Context c){
        try {
            // relaunch the default start activity in a fresh task, then kill the process
            Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(
                    c.getPackageName()
            );
            c.startActivity(Intent.makeRestartActivityTask(launchIntent != null ? launchIntent.getComponent() : null));
            // The restart is requested before the exit so that the system starts the launch
            // activity in a new process after this one is gone.
            Runtime.getRuntime().exit(0);
        } catch (Exception ex) {
            DebugLog.logException("shieldx_base","rebirth",ex);
        }
    }

    /**
     * Parses data as JSON into UserData only when it is not "Hi" and is longer than 20 characters;
     * the parsed object gets the logger and is saved to prefs before it is returned. Shorter input
     * such as "{}" (2 chars), a parse failure or a null data (its NullPointerException is caught)
     * all fall through to a fresh UserData built from the application context and prefs.
     */
    protected UserData loadUserData (String data,ShieldPreferences prefs) {
        try {
            var gson = new Gson();
            if (!data.equals("Hi") && data.length() > 20) {
                UserData myData = gson.fromJson(data, UserData.class);
                myData.setLogs(logger);
                myData.save(prefs);
                return myData;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base","getdata",ex);
        }
        return new UserData(getApplicationContext(),prefs);
    }

    /**
     * Index order en, ru, pt, es, de, ar, tr, ro, ko, vi, iw, pl, th must match setLanguageSpinner
     * and the spinner's entries; e.g. select 5 with "en" stored calls applyLocale(activity, "ar").
     * The equality checks mean that picking the language already stored does not recreate the
     * activity, and an index outside 0..12 does nothing.
     */
    public void switchLanguage (int select,Activity activity) {
        try {
            switch (select) {
                case 0:
                    if (!prefs.getLanguage().equals("en")) {
                        applyLocale(activity,"en");
                    }
                    break;
                case 1:
                    if (!prefs.getLanguage().equals("ru")) {
                        applyLocale(activity,"ru");
                    }
                    break;
                case 2:
                    if (!prefs.getLanguage().equals("pt")) {
                        applyLocale(activity,"pt");
                    }
                    break;
                case 3:
                    if (!prefs.getLanguage().equals("es")) {
                        applyLocale(activity,"es");
                    }
                    break;
                case 4:
                    if (!prefs.getLanguage().equals("de")) {
                        applyLocale(activity,"de");
                    }
                    break;
                case 5:
                    if (!prefs.getLanguage().equals("ar")) {
                        applyLocale(activity,"ar");
                    }
                    break;
                case 6:
                    if (!prefs.getLanguage().equals("tr")) {
                        applyLocale(activity,"tr");
                    }
                    break;
                case 7:
                    if (!prefs.getLanguage().equals("ro")) {
                        applyLocale(activity,"ro");
                    }
                    break;
                case 8:
                    if (!prefs.getLanguage().equals("ko")) {
                        applyLocale(activity,"ko");
                    }
                    break;
                case 9:
                    if (!prefs.getLanguage().equals("vi")) {
                        applyLocale(activity,"vi");
                    }
                    break;
                case 10:
                    if (!prefs.getLanguage().equals("iw")) {
                        applyLocale(activity,"iw");
                    }
                    break;
                case 11:
                    if (!prefs.getLanguage().equals("pl")) {
                        applyLocale(activity,"pl");
                    }
                    break;
                case 12:
                    if (!prefs.getLanguage().equals("th")) {
                        applyLocale(activity,"th");
                    }
                    break;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base","setLang",ex);
        }
    }

    /**
     * Inverse of switchLanguage: the stored code picks the spinner position (e.g. "ko" gives 8);
     * setSelection with animate false only moves the spinner, and an unknown code leaves it where
     * it is.
     */
    public void setLanguageSpinner ( Spinner langView ) {
        try {
            switch (prefs.getLanguage()) {
                case "en":
                    langView.setSelection(0, false);
                    break;
                case "ru":
                    langView.setSelection(1, false);
                    break;
                case "pt":
                    langView.setSelection(2, false);
                    break;
                case "es":
                    langView.setSelection(3, false);
                    break;
                case "de":
                    langView.setSelection(4, false);
                    break;
                case "ar":
                    langView.setSelection(5, false);
                    break;
                case "tr":
                    langView.setSelection(6, false);
                    break;
                case "ro":
                    langView.setSelection(7, false);
                    break;
                case "ko":
                    langView.setSelection(8, false);
                    break;
                case "vi":
                    langView.setSelection(9, false);
                    break;
                case "iw":
                    langView.setSelection(10, false);
                    break;
                case "pl":
                    langView.setSelection(11, false);
                    break;
                case "th":
                    langView.setSelection(12, false);
                    break;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base","setLangSpinner",ex);
        }
    }

    /**
     * Sets the JVM default locale and the resource configuration, then stores the code and the
     * change flag before recreate(), so the recreated screen loads strings in the new language and
     * switchLanguage sees it as already applied.
     */
    public void applyLocale (Activity activity, String lang) {
        var locale = new Locale(lang);
        Locale.setDefault(locale);
        var res = activity.getResources();
        var config = res.getConfiguration();
        config.setLocale (locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        prefs.setLanguage(lang);
        prefs.setLangChange(true);
        activity.recreate();
    }

    /**
     * A temporary ShieldPreferences is read here because the prefs field is only assigned after
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        // The stored theme ("1" dark, otherwise light) applies before the screen is built.
        getDelegate().setLocalNightMode("1".equals(new ShieldPreferences(getApplicationContext()).getString("pref_theme"))
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate ( savedInstanceState );
        // From here on the shared fields are set; a subclass reading them before its own
        // super.onCreate call would find them null.
        this.prefs = new ShieldPreferences ( getApplicationContext() );
        this.appUtils = new DeviceSecurityUtils(getApplicationContext());
        this.logger = new AppLogger(getApplicationContext());
        this.appLock = new CommandActions(getApplicationContext());
        notifier = new DisplayHelper(this,this);
        theme = prefs.getString("pref_theme");
        session = new AppInfo();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        String newTheme = prefs.getString("pref_theme");
        logger.logInfo("shieldx_base","Class Name: "+ getClass().getSimpleName() + " Loggedin: " + prefs.isLoggedIn());
        // Login, welcome and setup screens are exempt, so the login screen never redirects to
        // itself; the check uses substring matching on the simple class name.
        if ((! getClass().getSimpleName().contains("LoginActivity")) && (!getClass().getSimpleName().contains("WelcomeActivity")) && (!getClass().getSimpleName().contains("SetupActivity"))) {
            // Redirect only when the user is signed out and biometric login is off; finish() drops
            // this screen from the back stack, while the remaining checks below still run in this
            // call.
            if ((! prefs.isLoggedIn()) && (! prefs.isBioAuthEnabled())) {
                logger.logWarning("shieldx_base", "Not Loggedin - starting login");
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }
        // The running app's signing hash is compared with a fixed value; on mismatch the actual
        // hash is logged and an alert is shown before the app exits.
        if (!DeviceSecurityUtils.isAppSignatureValid(this, "bA8q9HxUPj0OzmFJEYRJ4ZoJ0xE=")) {
            logger.logInfo("shieldx_base", "Not a valid Signature RELEASE: " + DeviceSecurityUtils.getAppSignatureHash( this ));
            notifier.showAlertThenExit("", getString(R.string.notValidSig),true);
        }

        // recreate() reruns onCreate, which reads the new theme and takes a fresh snapshot, so
        // this only fires once per change.
        if (!theme.equals(newTheme)) {
            // This should cause the current activity to be recreated
            recreate();
        }
        // The login screen is exempt so that the restart does not also hit the screen that is
        // meant to unlock the app; login state is cleared before the restart so the next launch
        // begins signed out.
        if ((prefs.isLockApp() && (!getClass().getSimpleName().contains("LoginActivity")))) {
            logger.logDebug("shieldx_base","Need to lock app");
            appLock.clearLoginState(true);
            restartApp(getApplicationContext());
        }
    }
}
