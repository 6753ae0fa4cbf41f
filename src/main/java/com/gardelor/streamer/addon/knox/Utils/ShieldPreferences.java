/*
 * Keeps the app's settings in the default SharedPreferences file behind typed getters and setters,
 * and each of those passes a fixed key to the generic helpers at the top. Every instance made from
 * the same app reads and writes that one file, so a value set through one instance is seen by the
 * others. Writes go through apply(), which updates the in-memory copy at once and saves to disk
 * later without reporting a failure. Some keys are only written here and some are only read; a key
 * read before any write gets the getter's default.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The app's settings in the default SharedPreferences. Each value has one key, whatever name a
 * caller reads it by. Getters never return null: strings default to "" ("model" to "Unknown"),
 * ints to 0 and booleans to false.
 */
public class ShieldPreferences {
    /**
     * Kept for the calls that need more than preferences: the ANDROID_ID lookup, the vibrator
     * service and the cache directory.
     */
    private final Context context;
    /**
     * Fetched once; SharedPreferences holds the file in memory, so each getter reads that cache,
     * not the disk.
     */
    private final SharedPreferences prefs;

    public ShieldPreferences(Context context) {
        this.context = context;
        // The default file is the one a preference screen writes to, which is why getInt must cope
        // with numbers saved as text.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Generic access, value first and key second
    public boolean getBool(String key) { return prefs.getBoolean(key, false); }
    /**
     * apply() returns at once; a getter called right after sees the new value, but nothing reports
     * whether the disk write later succeeds.
     */
    public void putBoolean(boolean value, String key) { prefs.edit().putBoolean(key, value).apply(); }
    /**
     * Only the key "model" defaults to "Unknown"; every other missing key gives "". The key must
     * not be null, since key.equals is called on it, and a key holding a non-String value makes
     * prefs.getString throw ClassCastException.
     */
    public String getString(String key) { return prefs.getString(key, key.equals("model") ? "Unknown" : ""); }
    /**
     * The argument order is value then key, the reverse of SharedPreferences.Editor; two String
     * arguments swapped here still compile and store the value under the wrong key.
     */
    public void putString(String value, String key) { prefs.edit().putString(key, value).apply(); }
    /**
     * Stored as an int, so getInt reads it on its first branch.
     */
    public void putInt(int value, String key) { prefs.edit().putInt(key, value).apply(); }

    /**
     * A value saved as text (a preference screen's text field) is read as its number; text that is
     * not a number throws NumberFormatException.
     */
    public int getInt(String key) {
        try {
            // A missing key gives 0 here without reaching the fallback.
            return prefs.getInt(key, 0);
        } catch (ClassCastException e) {
            // Reached when the key holds a String: " 25 " is trimmed to "25" and parsed to 25. A
            // key holding a boolean or long makes getString throw ClassCastException again, and
            // that one is not caught.
            return Integer.parseInt(prefs.getString(key, "0").trim());
        }
    }

    // Account and device
    public String getDid() { return getString("did"); }
    public String getAuthToken() { return getString("authToken"); }
    public void setAuthToken(String token) { putString(token, "authToken"); }
    public String getUsername() { return getString("username"); }
    public void setUsername(String username) { putString(username, "username"); }
    public String getPassword() { return getString("password"); }
    public boolean isLoggedIn() { return getBool("loggedIn"); }
    public void setLoggedIn(boolean loggedIn) { putBoolean(loggedIn, "loggedIn"); }
    public boolean isBioAuthEnabled() { return getBool("bioAuth"); }
    public void setBioAuthEnabled(boolean enabled) { putBoolean(enabled, "bioAuth"); }
    public boolean isRequireBioAuth() { return getBool("requireBioAuth"); }
    public boolean isLockApp() { return getBool("lockApp"); }
    public boolean isWelcomeDone() { return getBool("welcome"); }
    public boolean isSetupComplete() { return getBool("setup"); }
    public void setSetupComplete(boolean complete) { putBoolean(complete, "setup"); }
    public String getDeviceName() { return getString("deviceName"); }
    public void setDeviceName(String name) { putString(name, "deviceName"); }
    public String getUserDate() { return getString("userDate"); }
    public void setUserDate(String date) { putString(date, "userDate"); }
    public boolean isExtendedUpload() { return getBool("extendedUpload"); }
    public void setExtendedUpload(boolean uploaded) { putBoolean(uploaded, "extendedUpload"); }
    public boolean isFreshDb() { return getBool("freshDb"); }
    public void setFreshDb(boolean fresh) { putBoolean(fresh, "freshDb"); }
    public String getFcmToken() { return getString("FCM_Token"); }
    public void setFcmToken(String token) { putString(token, "FCM_Token"); }
    public boolean isShowFcmMessage() { return getBool("fcmShow"); }
    public void setShowFcmMessage(boolean show) { putBoolean(show, "fcmShow"); }
    public String getFcmTitle() { return getString("fcmTitle"); }
    public String getFcmBody() { return getString("fcmBody"); }
    public boolean isDisplayAdminMessage() { return getBool("adminMsgShow"); }
    public void setDisplayAdminMessage(boolean show) { putBoolean(show, "adminMsgShow"); }
    public String getAdminTitle() { return getString("adminTitle"); }
    public String getAdminMessage() { return getString("adminMessage"); }
    public String getHelpUrl() { return getString("helpUrl"); }
    public void setHelpUrl(String url) { putString(url, "helpUrl"); }
    public String getBuildgroup() { return getString("buildgroup"); }
    public void setBuildgroup(String group) { putString(group, "buildgroup"); }
    public String getDeviceCounts() { return getString("deviceCounts"); }
    public void setDeviceCounts(String counts) { putString(counts, "deviceCounts"); }
    public String getDeviceMaxCount() { return getString("deviceMaxCount"); }
    public void setDeviceMaxCount(String max) { putString(max, "deviceMaxCount"); }
    public void setMaintKey(String key) { putString(key, "maintKey"); }
    public String getMaintKeyNew() { return getString("maintKeyNew"); }
    public void setMaintKeyNew(String key) { putString(key, "maintKeyNew"); }
    /**
     * webAdmin is stored as text, so only the exact string "1" reads as true; "true", " 1" or a
     * missing key read as false. isMod follows the same rule for "mod".
     */
    public boolean isWebAdmin() { return getString("webAdmin").equals("1"); }
    public void setWebAdmin(String admin) { putString(admin, "webAdmin"); }
    public boolean isMod() { return getString("mod").equals("1"); }
    public void setMod(String mod) { putString(mod, "mod"); }
    public boolean isShowAd() { return getBool("showAd"); }
    public void setShowAd(boolean show) { putBoolean(show, "showAd"); }
    public boolean isPremiumUser() { return getBool("premium"); }
    /**
     * No setter here writes appOpen, so it reads 0 unless another writer stores it.
     */
    public int getAppOpen() { return getInt("appOpen"); }
    public String getUserColor() { return getString("userColor"); }
    /**
     * Reads prefs directly so a missing language defaults to "en" instead of getString's "".
     */
    public String getLanguage() { return prefs.getString("language", "en"); }
    public void setLanguage(String language) { putString(language, "language"); }
    public boolean isLangChange() { return getBool("langChange"); }
    public void setLangChange(boolean changed) { putBoolean(changed, "langChange"); }
    public String getResetToken() { return getString("resetToken"); }
    public void setResetToken(String token) { putString(token, "resetToken"); }
    /**
     * ANDROID_ID is read at call time and copied. getSsaid returns "" until this has run once, and
     * a later change of the platform value is only picked up by calling it again.
     */
    public void saveSsaid() { putString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "ssaid"); }
    public String getSsaid() { return getString("ssaid"); }

    // Admin, owner, root and Knox state
    public boolean isAdmin() { return getBool("Admin"); }
    /**
     * The key is "Admin" with a capital A and "ELM" is upper case; SharedPreferences keys are
     * case-sensitive, so other spellings would be separate entries.
     */
    public void setAdmin(boolean admin) { putBoolean(admin, "Admin"); }
    public boolean isOwner() { return getBool("owner"); }
    public void setOwner(boolean owner) { putBoolean(owner, "owner"); }
    public boolean isRoot() { return getBool("root"); }
    public boolean isElm() { return getBool("ELM"); }
    public void setElm(boolean elm) { putBoolean(elm, "ELM"); }
    public boolean isKnoxValid() { return getBool("knoxValid"); }
    public void setKnoxValid(boolean valid) { putBoolean(valid, "knoxValid"); }
    /**
     * isKnox, isKnoxActivated and isKnoxEnabled all return the knoxValid flag, so setKnoxValid
     * changes all three at once.
     */
    public boolean isKnox() { return isKnoxValid(); }
    public boolean isKnoxActivated() { return isKnoxValid(); }
    public boolean isKnoxEnabled() { return isKnoxValid(); }
    /**
     * knoxGranted, knoxVerified, knoxCheck and samsung are written here but never read through
     * this class.
     */
    public void setKnoxGranted(boolean granted) { putBoolean(granted, "knoxGranted"); }
    /**
     * Writes the same knoxGranted key as setKnoxGranted.
     */
    public void setPermissionGranted(boolean granted) { setKnoxGranted(granted); }
    public void setKnoxVerified(boolean verified) { putBoolean(verified, "knoxVerified"); }
    public void setKnoxCheck(String check) { putString(check, "knoxCheck"); }
    public void setSamsung(boolean samsung) { putBoolean(samsung, "samsung"); }
    public boolean isBuggyDevice() { return getBool("buggyDevice"); }
    public void setBuggyDevice(boolean buggy) { putBoolean(buggy, "buggyDevice"); }

    // Shield, charging and pairing
    public boolean isShieldStatus() { return getBool("shieldStatus"); }
    public void setShieldStatus(boolean status) { putBoolean(status, "shieldStatus"); }
    public boolean isSecureCharging() { return getBool("secureCharging"); }
    public void setSecureCharging(boolean secure) { putBoolean(secure, "secureCharging"); }
    public boolean isDevicePaired() { return getBool("devicePaired"); }
    public void setDevicePaired(boolean paired) { putBoolean(paired, "devicePaired"); }

    // Firewall and ad block
    public boolean isAdBlock() { return getBool("adBlock"); }
    public void setAdBlock(boolean adBlock) { putBoolean(adBlock, "adBlock"); }
    public int getAdList() { return getInt("adList"); }
    public void setAdList(int list) { putInt(list, "adList"); }
    /**
     * A missing adUrl falls back to this relative path instead of getString's "".
     */
    public String getAdUrl() { return prefs.getString("adUrl", "/update/adUpdate.php"); }
    public void setAdUrl(String url) { putString(url, "adUrl"); }
    public boolean isForegroundAdUpdate() { return getBool("foregroundAdUpdate"); }
    public void setForegroundAdUpdate(boolean foreground) { putBoolean(foreground, "foregroundAdUpdate"); }
    public boolean isFirewallOn() { return getBool("firewallOn"); }
    public void setFirewallOn(boolean on) { putBoolean(on, "firewallOn"); }
    public boolean isFirewallOptIn() { return getBool("firewallOptIn"); }
    public void setFirewallOptIn(boolean optIn) { putBoolean(optIn, "firewallOptIn"); }
    public boolean isFirewallOptInAsk() { return getBool("firewallOptInAsk"); }
    /**
     * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public void setFirewallOptInAsk(Boolean asked) { putBoolean(asked, "firewallOptInAsk"); }
    public boolean isFirewallImprove() { return getBool("firewallImprove"); }
    public void setFirewallImprove(boolean improve) { putBoolean(improve, "firewallImprove"); }
    public boolean isBundleFwRules() { return getBool("bundleFwRules"); }
    public void setBundleFwRules(boolean bundle) { putBoolean(bundle, "bundleFwRules"); }
    public void setLastFirewallError(String error) { putString(error, "lastFirewallError"); }
    public String getLastFirewallError() { return getString("lastFirewallError"); }

    // Set on the preference screen only
    public boolean isAdminV2() { return getBool("adminV2"); }
    /**
     * This group has getters only; each reads false until the preference screen or other code
     * stores a value.
     */
    public boolean isAdbMethod() { return getBool("adbMethod"); }
    public boolean isProvisionedMode() { return getBool("provisionedMode"); }
    public boolean isEnforceEnabled() { return getBool("enforce"); }
    public boolean isLocked() { return getBool("locked"); }
    public boolean isFullDisableMode() { return getBool("fullDisableMode"); }
    public boolean isCacheEnabled() { return getBool("cacheEnabled"); }
    public boolean isLogToFile() { return getBool("logToFile"); }
    public boolean isNewShield() { return getBool("newShield"); }

    /**
     * No username is trusted, so debug logging to Logcat stays off.
     */
    public boolean isTrustedUser(String username) { return false; }

    /**
     * ms is widened to long for Vibrator.vibrate(long); the platform requires the VIBRATE
     * permission for this call.
     */
    public void vibrate(int ms) { ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms); }

    /**
     * The avatar's file is named by the stored avatar id, so a new id has no file yet and is
     * downloaded again.
     */
    public File getUserAvatarFile() { return new File(context.getCacheDir(), "avatar_" + getString("userAvatar")); }

    /**
     * Each call opens the file in append mode, creating it if it is missing. It writes the text in
     * the platform's default charset and closes the writer through try-with-resources even when
     * write throws. An IOException from opening, writing or closing reaches the caller.
     */
    public void appendToFile(File file, String text) throws IOException {
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(text);
        }
    }
}
