/*
 * Groups device and app helpers behind one instance that shares a Context, an AppLogger and
 * ShieldPreferences. They cover app signature hashing, root detection, Knox support probing and
 * licence activation, device-admin activation, package and installer lookups, XML and JSON
 * helpers, date formatting and soft-keyboard control. Knox state lives in ShieldPreferences flags
 * (Samsung, buggy device, Knox valid, ELM) that isKnoxSupported, resetKnoxState and
 * enableKnoxProtection set and clear. activateAdmin and deactivateAdmin share lazily created
 * policy-manager and admin-component fields, while the static methods need only a Context and log
 * through CrashLog.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import app.knox.KnoxBase;

public class DeviceSecurityUtils {

    /**
     * Created on first use by activateAdmin or deactivateAdmin and reused afterwards.
     */
    private DevicePolicyManager policyManager;
    private ComponentName adminComponent;

    private final Context context;
    private final AppLogger logger;
    private final ShieldPreferences prefs;

    public DeviceSecurityUtils(Context context) {
        this.context = context;
        this.logger = new AppLogger(context);
        this.prefs = new ShieldPreferences(context);
    }

    /**
     * Compares against getAppSignatureHash, which returns an empty string on failure. A null
     * expected value throws inside the try and yields false.
     */
    public static boolean isAppSignatureValid(Context context, String signatureB64) {
        try {
            String currentSignature = getAppSignatureHash(context);
            return signatureB64.equals(currentSignature);
        } catch (Exception e) {
            CrashLog.logWarning("shieldx_Utils", "checkAppSignature: " + e);
            return false;
        }
    }

    /**
     * Build.TAGS containing test-keys means the system image was signed with test keys rather than
     * release keys.
     */
    private static boolean isTestBuild() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Paths are checked in order, and the method returns true as soon as one listed su or
     * superuser path exists.
     */
    private static boolean hasSuBinaryFile() {
        String[] paths = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs which su; any line of output counts as found, and any failure to run it counts as not
     * found.
     */
    private static boolean hasSuViaShell() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String whichResult = in.readLine();
            process.destroy();
            return whichResult != null;
        } catch (Throwable t) {
            if (process != null) process.destroy();
            return false;
        }
    }

    /**
     * Hashes the first signing certificate with SHA-1 (the SHA alias) and Base64-encodes it
     * without line breaks, so the 20-byte digest becomes a 28-character string. Returns an empty
     * string when there is no signature or the lookup fails.
     */
    public static String getAppSignatureHash(Context ctx) {
        try {
            final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), Base64.NO_WRAP));
                CrashLog.logInfo("shieldx_Utils", "SIGNATURE:" + something);
                return something;
            }
        } catch (Exception e) {
            CrashLog.logWarning("shieldx_Utils", "checkAppSignature: " + e);
        }
        return "";
    }

    /**
     * Reads both property names and returns true if either reads exactly 1; the non-short-circuit
     * OR still runs both getprop calls.
     */
    public boolean isWarrantyBitSet() {
        boolean val;
        val = getSystemProperty("ro.boot.warranty_bit", "ro.warranty_bit").equals("1");
        val = val | (getSystemProperty("ro.warranty_bit", "ro.boot.warranty_bit").equals("1"));
        return val;
    }

    /**
     * Note 7 models (model containing sm-n930) are rejected before anything else, leaving the
     * stored Samsung flag untouched.
     */
    public boolean isKnoxSupported() {
        if (Build.MODEL.toLowerCase().contains("sm-n930")) {
            logger.logDebug("shieldx_Utils", "we are a Note7");
            return false;
        }
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            logger.logDebug("shieldx_Utils", "Didn't find Samsung in the Build");
            prefs.setSamsung(false);
            return false;
        }
        boolean status = false;
        // The buggy flag is set before probing the Knox API, so if the probe never returns, the
        // stored flag stays set and later calls skip the probe and store Samsung as false. It is
        // cleared only after a successful probe. A stored username of test never probes, so status
        // stays false and the flag stays set.
        if (!prefs.isBuggyDevice()) { // No point running this again
            logger.logDebug("shieldx_Utils", "About to check buggy device");
            try {
                prefs.setBuggyDevice(true); // If we have a crash then it must be buggy
                if (!prefs.getUsername().equalsIgnoreCase("test")) {
                    // Knox counts as supported from API level 15 up; a lower level still clears
                    // the buggy flag but stores Samsung as false.
                    status = EnterpriseDeviceManager.getAPILevel() >= 15;
                    logger.logDebug("shieldx_Utils", "We are still here so not buggy, and support Knox");
                    prefs.setBuggyDevice(false);
                }
            } catch (LinkageError | Exception e) {
                logger.logError("shieldx_Utils", "isSamsung: " + e);
                return false;
            }
        }
        prefs.setSamsung(status);
        return status;
    }

    /**
     * Returns raw-typed package-name strings from UserData that CommandActions allows. If an
     * exception interrupts the loop, the names gathered so far are returned.
     */
    public ArrayList getFilteredPackages() {
        ArrayList FilteredList = new ArrayList();
        CommandActions cmd = new CommandActions(context);
        try {
            UserData userData = new UserData(context, prefs);
            for (String pkg : userData.getPackages()) {
                if (cmd.isAppAllowed(pkg)) FilteredList.add(pkg);
            }
        } catch (Exception e) {
            logger.logEncryptedError("shieldx_Utils", "loadData:" + e);
        }
        return FilteredList;
    }

    public void requestPermission(String permission, Activity activity) {
        String[] permissions = new String[]{permission};
        // Request code 200 identifies this request when the activity receives the permission
        // result.
        ActivityCompat.requestPermissions(activity, permissions, 200);
    }

    /**
     * Clears the Knox probe results so isKnoxSupported runs its probe again. It also resets the
     * Samsung flag from the build, with Note 7 models forced to false.
     */
    public void resetKnoxState() {
        prefs.setBuggyDevice(false);
        prefs.setKnoxValid(false);
        prefs.setElm(false);
        if (Build.MANUFACTURER.toLowerCase().contains("samsung")) prefs.setSamsung(true);
        if (Build.MODEL.toLowerCase().contains("sm-n930")) {
            logger.logDebug("shieldx_Utils", "we are a Note7");
            prefs.setSamsung(false);
        }
    }

    /**
     * VName chooses the return: true gives versionName, false gives versionCode as text. An
     * unknown package gives ?? or 0.
     */
    public String getPackageVersion(String name, Context context, boolean VName) {
        String versionName = "??";
        int versionNumber = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(name, 0);
            versionName = packageInfo.versionName;
            versionNumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.logWarning("shieldx_Utils", "ReturnPackageVersion: " + e);
        }
        if (VName) return versionName;
        else return String.valueOf(versionNumber);
    }

    /**
     * Produces indented XML shaped as importExportSetting, then disabledPackages, then one string
     * element per package in array order. startDocument is not called, so there is no XML
     * declaration, and on a serializer error the partially written text is returned.
     */
    public String buildDisabledPackagesXml(String[] disabledPackages) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "importExportSetting");
            serializer.startTag(null, "disabledPackages");
            for (String s : disabledPackages) {
                serializer.startTag(null, "string");
                serializer.text(s);
                serializer.endTag(null, "string");
            }
            serializer.endTag(null, "disabledPackages");
            serializer.endTag(null, "importExportSetting");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            CrashLog.logError("shieldx_Utils", "Convert to XML: error occurred while creating xml file" + e);
        }
        return writer.toString();
    }

    /**
     * Opens the system screen asking the user to make AdminReceiver a device admin, and only does
     * so when it is not active yet; the user's answer is not returned here. It uses the context
     * argument, not the stored one.
     */
    public void activateAdmin(Context context) {
        try {
            // Initiate DevicePolicyManager.
            if (policyManager == null) {
                policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            }
            // Set the admin receiver component.
            if (adminComponent == null) {
                adminComponent = new ComponentName(context, AdminReceiver.class);
            }
            if (policyManager != null && !policyManager.isAdminActive(adminComponent)) {
                // try to become active device administrator.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            logger.logException("shieldx_Utils", "activateAdmin", e);
        }
    }

    /**
     * Returns true when there is no policy service, when the admin was not active, or after
     * removing it (which also clears the ELM flag). Returns false only when removal throws
     * SecurityException.
     */
    public boolean deactivateAdmin() {
        // Initiate DevicePolicyManager.
        if (policyManager == null) {
            policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        // Set the admin receiver component.
        if (adminComponent == null) {
            adminComponent = new ComponentName(context, AdminReceiver.class);
        }
        try {
            if (policyManager == null) return true;
            if (policyManager.isAdminActive(adminComponent)) {
                policyManager.removeActiveAdmin(adminComponent);
                prefs.setElm(false);
                return true;
            }
            return true;
        } catch (SecurityException e) {
            logger.logException("shieldx_Utils", "deactivateAdmin", e);
            return false;
        }
    }

    /**
     * Deletes children depth-first before the directory itself. If listFiles returns null,
     * requireNonNull throws, the warning is logged and that directory is left in place; a delete
     * that returns false is not reported.
     */
    public void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                    deleteRecursive(child);
                }
            fileOrDirectory.delete();
        } catch (Exception e) {
            logger.logWarning("shieldx_Utils", "deleteRecursive: " + e);
        }
    }

    /**
     * Clears the stored Knox flags, marks the device as Samsung and then requests licence
     * activation through isEnabledFor, ignoring whether the request was issued.
     */
    public void enableKnoxProtection() {
        prefs.setKnoxValid(false);
        prefs.setElm(false);
        prefs.setBuggyDevice(false);
        prefs.setSamsung(true);
        isEnabledFor(true, context);
    }

    /**
     * Formats today's date with a two-digit day, an English three-letter month and a four-digit
     * year, joined by hyphens, in the default time zone.
     */
    public String getCurrentDate() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        return sdf.format(currentTime);
    }

    /**
     * Zero is treated as no time and returns the error string resource. Any other value, including
     * a negative one, is formatted with the given pattern in the device locale.
     */
    public String formatTime(long timeMillis, String timeFormat) {
        if (timeMillis != 0) {
            DateFormat formatter = new SimpleDateFormat(timeFormat, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            return formatter.format(calendar.getTime());
        }
        return context.getString(R.string.error);
    }

    public DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Returns null for a null name or when the package cannot be found.
     */
    public Drawable getAppIcon(String packageName) {
        Drawable d = null;
        if (packageName != null) {
            try {
                d = context.getPackageManager().getApplicationIcon(packageName);
            } catch (Exception e) {
                logger.logWarning("shieldx_Utils", "getIconFromName: " + e);
            }
        }
        return d;
    }

    /**
     * Returns null on any parse failure, logging the input text at debug level.
     */
    public JSONObject parseJson(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            logger.logDebug("shieldx_Utils", "getJSON: " + jsonString + " : " + e);
        }
        return null;
    }

    /**
     * Returns an empty string when the key is absent or JSON null, and also when json itself is
     * null, since the resulting exception is caught.
     */
    public String getJsonValue(JSONObject json, String key) {
        try {
            if (!json.isNull(key)) return json.getString(key);
        } catch (Exception e) {
            logger.logEncryptedError("shieldx_Utils", "getJSONValue: " + e);
        }
        return "";
    }

    /**
     * Returns the first line printed by getprop; default_property is returned only when the
     * command cannot be started.
     */
    public String getSystemProperty(String propName, String default_property) {
        String line;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            line = input.readLine();
            p.destroy();
        } catch (IOException e) {
            line = default_property;
        }
        return line;
    }

    public void hideKeyboardForActivity(Activity activity) {
        // requireNonNull throws if the input method service is unavailable.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboardForView(Context ctx, View scope) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(inputManager);
        inputManager.hideSoftInputFromWindow(scope.getWindowToken(), 0);
    }

    /**
     * Focuses the first focusable view in scope (a page's text field) and shows the keyboard for it.
     */
    public void showKeyboard(Context ctx, View scope) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(inputManager);
        // requestFocus returns true when scope or one of its descendants takes focus, and
        // findFocus then returns the view holding it; otherwise the keyboard is requested for
        // scope itself.
        View target = scope.requestFocus() ? scope.findFocus() : scope;
        inputManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fills a flat array of pairs, label then package name: two apps give label0, pkg0, label1,
     * pkg1. Returns null if the lookup throws before the array is created.
     */
    public String[] getInstalledApps() {
        String[] prefApps = null;
        try {
            final PackageManager pm = context.getPackageManager();
            //get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            prefApps = new String[packages.size() * 2];
            int i = 0;
            for (ApplicationInfo packageInfo : packages) {
                prefApps[i] = pm.getApplicationLabel(packageInfo).toString();
                prefApps[i + 1] = packageInfo.packageName;
                i += 2;
            }
        } catch (Exception e) {
            CrashLog.logException("shieldx_Utils", "installedApps", e);
        }
        return prefApps;
    }

    /**
     * Matches the installer package case-insensitively against known store and transfer packages
     * and returns their display string. Any other installer is returned as given, and null returns
     * the not-found string.
     */
    public String getInstallerName(String installer) {
        if (installer != null) {
            try {
                String lowerInstaller = installer.toLowerCase();
                switch (lowerInstaller) {
                    case "com.android.vending":
                        return context.getString(R.string.playStore);
                    case "com.sec.android.app.samsungapps":
                        return context.getString(R.string.galaxyStore);
                    case "com.google.android.packageinstaller":
                        return context.getString(R.string.localFile);
                    case "com.sec.android.easymover":
                        return context.getString(R.string.smartSwitch);
                    case "com.logiagroup.logiadeck":
                        return context.getString(R.string.dtIgnite);
                    default:
                        return installer;
                }
            } catch (Exception e) {
                logger.logDebug("shieldx_Utils", "installedFrom: " + e);
            }
        }
        return context.getString(R.string.notfound);
    }

    /**
     * The policy service comes from the activity, while the admin component is built from ctx.
     */
    public boolean isAdminActive(final Context ctx, Activity activity) {
        DevicePolicyManager dMgr = getDevicePolicyManager(activity);
        ComponentName cN = new ComponentName(ctx, AdminReceiver.class);
        return dMgr.isAdminActive(cN);
    }

    boolean isKnoxBlocked() {
        return false;
    }

    /**
     * Matches exact lowercase words only, so TRUE or Yes return false; a null value throws
     * NullPointerException from the string switch.
     */
    public boolean isTruthyString(String value) {
        switch (value) {
            case "true":
            case "on":
            case "1":
            case "yes":
                return true;
            default:
                return false;
        }
    }

    /**
     * Asks the Knox licence server to activate (true) or deactivate (false) the account's key, sent
     * by the server as knoxNew. Returns whether the request was issued; the answer arrives in
     * LicenseReceiver, which stores the licence state.
     */
    public boolean isEnabledFor(boolean enable, final Context context) {
        try {
            String key = new UserData(context, prefs).getKnoxNew();
            KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
            if (enable) licenseManager.activateLicense(key);
            else licenseManager.deActivateLicense(key);
            return true;
        } catch (LinkageError | Exception e) {
            logger.logError("shieldx_Utils", "isEnabledFor: " + e);
        }
        return false;
    }

    /**
     * Alias that passes the activity as the Context.
     */
    public boolean setKnoxEnabled(boolean enable, Activity activity) { return isEnabledFor(enable, activity); }

    /**
     * The stored licence state, written by LicenseReceiver.
     */
    public boolean isKnoxEnabled() {
        return prefs.isKnoxEnabled();
    }

    /**
     * True when a silent uninstall channel exists: Knox or root, as CommandActions.uninstallApp
     * tries them.
     */
    public boolean hasUninstallRights() {
        return new KnoxBase(context).knoxAvailable || prefs.isRoot();
    }

    public boolean hasPermission(String s) {
        return context.checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks cheapest first: build tags, then file paths, and it starts a shell process only if
     * both find nothing.
     */
    public boolean isRootedDevice() {
        return isTestBuild() || hasSuBinaryFile() || hasSuViaShell();
    }

    public boolean isElmSupported() {
        return prefs.getBool("ELM");
    }
}
