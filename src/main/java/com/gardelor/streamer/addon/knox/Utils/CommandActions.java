/*
 * Gathers the device-management commands this app can carry out, such as enabling, disabling,
 * stopping, starting, uninstalling and restricting packages, toggling device policies, and writing
 * settings. Most commands try the Knox SDK first, gated by the cached knoxAvailable flag or by an
 * API-level check. They then fall back, in a fixed order, to device-owner APIs, a root shell or a
 * non-root shell, chosen by flags read from ShieldPreferences. A KnoxPackageManager is created
 * lazily the first time it is needed and reused afterwards, while most policy calls build a fresh
 * KnoxDevicePolicy each time. App descriptions come from the server through tableUpdate, and the
 * reply is parsed and stored in the Room database by updateAppDescriptionsAsync.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;
import com.gardelor.streamer.addon.knox.receivers.DeviceAdmin;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.knox.KnoxBase;
import app.knox.KnoxDevicePolicy;
import app.knox.KnoxFirewall;
import app.knox.KnoxPackageManager;
import app.knox.VpnProfileManager;

import device.policy.DeviceManager;
import owner.OwnerAppManager;

public class CommandActions {

	/**
	 * Holds Knox availability for this instance; most methods read its knoxAvailable flag rather
	 * than asking Knox again, so the flag reflects the state at construction time.
	 */
	private KnoxBase knoxCapabilities;
	/**
	 * Always the application context, so this object can outlive any Activity that created it
	 * without holding on to it.
	 */
	private Context context;
	private ShieldPreferences settings;
	private AppLogger appLogger;
	/**
	 * Supplies JSON field lookup, truthy-string parsing, root detection, admin deactivation and
	 * the package list that shieldToggle and fixKnox work through.
	 */
	private DeviceSecurityUtils appStore;
	/**
	 * Lazily created by whichever method first needs it and then shared by all later Knox package
	 * calls on this instance.
	 */
	private KnoxPackageManager knoxManager = null;
	/**
	 * Process-wide singleton, initialised here with the application context.
	 */
	private AppManager policyHelper;

	public CommandActions(Context in){
		// Every step shares one try block, so a failure part-way leaves the later fields null and
		// later method calls on this object will hit those nulls.
		try{
			context = in.getApplicationContext();
			settings = new ShieldPreferences(context);
			appLogger = new AppLogger(context);
			appStore = new DeviceSecurityUtils(context);
			knoxCapabilities = new KnoxBase(context);
			policyHelper = AppManager.getInstance();
			policyHelper.init(context);
		} catch (Exception e){
			CrashLog.logException("shieldx_CommandActions", "Constructor", e);
		}
	}

	/**
	 * This constructor never sets policyHelper, so isAppRunning and isAppAllowed only work on
	 * instances built with the single-argument constructor.
	 */
	public CommandActions(Context m, ShieldPreferences settings, AppLogger appLogger, DeviceSecurityUtils appStore){
		try{
			context = m.getApplicationContext();
			this.settings = settings;
			this.appLogger = appLogger;
			this.appStore = appStore;
			knoxCapabilities = new KnoxBase(context);
		} catch (Exception e){
			CrashLog.logException("shieldx_CommandActions", "Constructor", e);
		}
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value){
		// Closes the quote, emits an escaped quote, and reopens it. For example, it's becomes
		// 'it'\''s', and a null becomes the literal 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public void installApk(File file, Context c){
		// The trace is stopped after the catch block, so it is closed whether or not the installer
		// launch throws.
		Trace myTrace = FirebasePerformance.startTrace("installAPK");
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Needed because the caller may pass a non-Activity context, and starting an activity
			// from one requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", ex + "installApk ", ex);
		}
		myTrace.stop();
	}

	/**
	 * Scans installed apps in the order the PackageManager returns them and stops at the first app
	 * whose label or package name equals the input. If nothing matches, or the scan throws, the
	 * input is returned unchanged. This means a caller cannot tell a miss from a package name that
	 * was already passed in.
	 */
	public String getPackageNameFromLabel(String str){
		try{
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> appInfo = packageManager.getInstalledApplications(0);
			for(ApplicationInfo info : appInfo){
				String packageName = info.packageName;
				String label = packageManager.getApplicationLabel(info).toString();
				// The label is tested before the package name for each app, so an earlier app
				// whose label happens to equal another app's package name wins.
				if(label.equals(str)){
					return packageName;
				}else if(info.packageName.equals(str)){
					return info.packageName;
				}
			}
			return str;
		}catch(Exception e){
			CrashLog.logException("shieldx_CommandActions", "getComNameFromName", e);
			return str;
		}
	}

	/**
	 * Returns the installed APK's public path, or an empty string when the package is not
	 * installed.
	 */
	public String getApkPath(String str, Context c){
		String apkPath;
		try{
			apkPath = c.getPackageManager().getApplicationInfo(str, 0).publicSourceDir;
		}catch(PackageManager.NameNotFoundException ex){
			Log.e("shieldx_CommandActions", "apkPath:" + ex);
			apkPath = "";
		}
		return apkPath;
	}

	public void copyInstallApk(String packageName){
		Trace myTrace = FirebasePerformance.startTrace("copyInstallApk");
		File srcFile = new File(getApkPath(packageName, context));
		// An unknown package gives getApkPath an empty string, and new File("") has an empty name,
		// so the installer is only launched for a package that resolved.
		if (!srcFile.getName().equals("")){
			try{
				installApk(srcFile, context);
			}catch(Exception ex){
				appLogger.logError("shieldx_CommandActions", "copyInstallApk: " + ex.toString());
			}
		}
		myTrace.stop();
	}

	/**
	 * Renders the drawable to a 100-quality PNG and hands the bytes to Knox, which needs API level
	 * 11. A null drawable sends null bytes. Without level 11, or on any exception, the result is
	 * false.
	 */
	public boolean changeAppIcon(String packageName, Drawable image){
		try{
			byte[] bytes = null;
			if (image != null){
				// Bitmap.createBitmap rejects a zero or negative size, so a drawable with no
				// intrinsic width or height throws here and the catch returns false.
				Bitmap bitmap = toBitmap(image);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				bytes = stream.toByteArray();
			}
			if (knoxCapabilities.hasApiLevel(11)){
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				return knoxManager.changeAppIcon(packageName, bytes);
			}
		}catch(Exception ex){
			appLogger.logWarning("shieldx_CommandActions", "changeAppIcon: " + ex);
		}
		return false;
	}

	public boolean changeAppName(String packageName, String name){
		// A null package name, or Knox below API level 11, returns false without touching Knox.
		if (packageName != null && knoxCapabilities.hasApiLevel(11)){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.changeAppName(packageName, name);
		}
		return false;
	}

	/**
	 * Expects an object with a "packages" array whose entries carry appName, comName, desc, dev,
	 * manage and bloat. All rows are built first and inserted with one DAO call. A malformed
	 * entry, or a missing "packages" key, throws into the catch before the insert, so nothing from
	 * that batch is stored.
	 */
	private void updateAppDescriptions(String jsonObj){
		try{
			appLogger.logDebug("shieldx_CommandActions", "Starting Update");
			List<AppDescription> list = new ArrayList<AppDescription>();
			AppDescription app;
			JSONObject obj = parseJson(jsonObj);
			if (obj != null){
				JSONArray array = obj.getJSONArray("packages");
				for(int i = 0; i < Objects.requireNonNull(array).length(); i++){
					app = new AppDescription();
					JSONObject innerObj = array.getJSONObject(i);
					app.setAppName(appStore.getJsonValue(innerObj, "appName"));
					app.setComName(appStore.getJsonValue(innerObj, "comName"));
					app.setDescription(appStore.getJsonValue(innerObj, "desc"));
					app.setDeveloper(appStore.getJsonValue(innerObj, "dev"));
					// manage and bloat arrive as strings and are turned into booleans by the
					// shared truthy-string rule.
					app.setManage(appStore.isTruthyString(appStore.getJsonValue(innerObj, "manage")));
					app.setBloat(appStore.isTruthyString(appStore.getJsonValue(innerObj, "bloat")));
					list.add(app);
				}
				AppDatabaseProvider.getInstance(context.getApplicationContext()).getDatabase().appDescriptionDao().insert(list);
				appLogger.logDebug("shieldx_CommandActions", "Update Done");
			}else{
				appLogger.logDebug("shieldx_CommandActions", "OBJ was null, no update");
			}
		}catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "AppDescriptionUpdate", ex);
		}
	}

	/**
	 * Returns the parsed object, or null when the input is null or is not valid JSON; the caller
	 * treats null as no update.
	 */
	private JSONObject parseJson(String str){
		appLogger.logDebug("shieldx_CommandActions", "Enter getJson");
		JSONObject object = null;
		try{
			if (str != null){
				appLogger.logDebug("shieldx_CommandActions", "exit json");
				object = new JSONObject(str);
			}else{
				// Thrown on purpose so that null input goes through the same logging and null
				// return as a parse failure.
				throw new NullPointerException();
			}
		}
		catch(Exception e){
			appLogger.logEncryptedError("shieldx_CommandActions", "getJSON: " + e);
			appLogger.logDebug("shieldx_CommandActions", "exit json error");
		}
		return object;
	}

	/**
	 * In ELM mode the admin flag alone decides, even if root is also set. For example, with ELM
	 * on, admin off and root on, the result is false. Otherwise root wins, and failing that the
	 * device-owner flag decides. Any exception from the settings gives false.
	 */
	public boolean canRunActions(){
		try{
			if (settings.isElm()) return settings.isAdmin();
			if (settings.isRoot()){
				return true;
			}
			return settings.isOwner();
		}catch(Exception ex){
			CrashLog.logException("shieldx_CommandActions", "canActions", ex);
		}
		return false;
	}

	/**
	 * True when Knox was found at construction, when root is recorded in settings, or when the
	 * device itself looks rooted; the checks run in that order and stop at the first true.
	 */
	public boolean hasPrivilegedAccess(){
		if (knoxCapabilities.knoxAvailable){
			return true;
		}
		if (settings.isRoot()){
			return true;
		}
		return appStore.isRootedDevice();
	}

	/**
	 * Creates 64 random bytes, stores their Base64 form (88 characters, since 64 bytes make 22
	 * groups of 4) in settings, and returns the raw bytes. Each call replaces the stored token.
	 */
	private byte[] generateResetToken(){
		SecureRandom random = new SecureRandom();
		final byte[] resetToken = new byte[64];
		random.nextBytes(resetToken);
		String settingToken = Base64.encodeToString(resetToken, Base64.NO_WRAP);
		settings.setResetToken(settingToken);
		appLogger.logDebug("shieldx_CommandActions", "Test Bytes: " + settings.getResetToken());
		return resetToken;
	}

	/**
	 * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap; setBounds is needed,
	 * otherwise the drawable would draw with whatever bounds it already had.
	 */
	private static Bitmap toBitmap(Drawable drawable){
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public boolean setKnoxDataSavingAllowed(boolean enable){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setDataSavingAllowed(enable);
		}
		return false;
	}

	/**
	 * Relies on policyHelper, which is only set by the single-argument constructor.
	 */
	public boolean isAppRunning(final String comName){
		return policyHelper.isAppRunning(comName);
	}

	public boolean isAppAllowed(final String comName){
		return policyHelper.isAppHidden(comName);
	}

	/**
	 * Knox at API level 1 or higher returns true once the request is issued, whatever Knox did
	 * with it. Device owner returns the owner manager's result. A null name, or neither channel,
	 * gives false.
	 */
	public boolean blockAppUninstall(String str){
		if (str != null){
			if (knoxCapabilities.hasApiLevel(1)){
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				knoxManager.preventUninstall(str);
				return true;
			}else if (settings.isOwner()){
				return new OwnerAppManager(context).setUninstallBlocked(str, true);
			}
		}
		return false;
	}

	/**
	 * Chooses exactly one channel: Knox, then root, then the system uninstall dialog.
	 */
	public boolean uninstallApp(String str){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.uninstallApp(str, false);
		}else if (settings.isRoot()){
			try{
				String result = ShellExecutor.execute("pm uninstall " + shellQuote(str), true);
				// Success is judged by a case-insensitive search of the shell output for
				// "success".
				return result.toLowerCase().contains("success");
			}catch(Exception e){
				appLogger.logException("shieldx_CommandActions", "uninstallApp", e);
			}
		}else{
			try{
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", str, null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				// True only means the system uninstall screen was shown; the user may still
				// cancel.
				return true;
			}catch(Exception e){
				appLogger.logException("shieldx_CommandActions", "uninstallApp", e);
			}
		}
		return false;
	}

	/**
	 * Only builds the app-details settings intent; the caller has to start it.
	 */
	public Intent getAppSettingsIntent(String packageName){
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("package:" + packageName));
		return intent;
	}

	/**
	 * Any name containing this app's own package name as a substring is refused, which also covers
	 * this app's sub-processes.
	 */
	public boolean killApp(String str){
		if (str.contains(context.getPackageName())){
			return false;
		}
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.stopApp(str);
		}else if (settings.isRoot()){
			// Force-stops the package and then lists processes filtered by the name; success means
			// the name no longer appears in the filtered output.
			ShellExecutor.execute("am force-stop " + shellQuote(str), true);
			String res = ShellExecutor.execute("ps | grep " + shellQuote(str), true);
			return !res.contains(str);
		}else if (settings.isOwner()){
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null){
				activityManager.killBackgroundProcesses(str);
			}else{
				appLogger.logError("shieldx_CommandActions", "Can't Kill Process");
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * With Knox this is the same call killApp makes; without Knox it is killApp, including the
	 * self-protection check.
	 */
	public boolean stopApp(String str){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.stopApp(str);
		}
		return killApp(str);
	}

	/**
	 * Returns the input unchanged when it is null or the lookup fails.
	 */
	public String getAppName(String comName){
		try{
			if (comName != null){
				PackageManager packageManager = context.getPackageManager();
				// An uninstalled package throws NameNotFoundException, which the catch turns into
				// the unchanged input.
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(comName, PackageManager.GET_META_DATA);
				return packageManager.getApplicationLabel(applicationInfo).toString();
			}
		}catch(Exception ex){
			appLogger.logWarning("shieldx_CommandActions", "getAppnamefromPKG: " + ex);
			return comName;
		}
		return comName;
	}

	/**
	 * Requires Knox API level 5 and returns true once the removal is issued, without checking its
	 * outcome; preventDataClear is its mirror.
	 */
	public boolean allowDataClear(String comName){
		if (comName != null && knoxCapabilities.hasApiLevel(5)){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			knoxManager.removeFromClearDataBlacklist(comName);
			return true;
		}
		return false;
	}

	/**
	 * Gated on the stored "Admin" flag rather than on a live device-admin check. If the app is not
	 * actually an active admin, lockNow throws and the catch returns false.
	 */
	public boolean lockScreen(){
		if (settings.getBool("Admin")){
			DevicePolicyManager manager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			try{
				manager.lockNow();
				return true;
			}catch(Exception e){
				appLogger.logException("shieldx_CommandActions", "Lockscreen", e);
			}
		}else return false;
		return false;
	}

	/**
	 * A partial logout only clears the logged-in flag. A full logout also turns off biometric
	 * login and writes "-" under the offlineLogin key. The method always reports true.
	 */
	public boolean clearLoginState(boolean fullLogout){
		settings.setLoggedIn(false);
		if (fullLogout){
			settings.setBioAuthEnabled(false);
			settings.putString("-", "offlineLogin");
		}
		return true;
	}

	/**
	 * Flips the stored paired flag, then pushes the value read back from settings to Knox, so Knox
	 * receives the new state after the write.
	 */
	public void pairDevice(){
		try{
			boolean paired = settings.isDevicePaired();
			settings.setDevicePaired(!paired);
			if (knoxCapabilities.knoxAvailable){
				new KnoxDevicePolicy(context).setDevicePaired(this.settings.isDevicePaired());
			}
		}catch(Exception e){
			appLogger.logException("shieldx_CommandActions", "pairDevice", e);
		}
	}

	/**
	 * Returns Knox's total app size figure, or -1 when Knox is unavailable.
	 */
	public long getAppDataUsage(String comName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.getAppTotalSize(comName);
		}
		return -1;
	}

	/**
	 * Creates the Knox manager without checking Knox availability, unlike the other force-stop
	 * methods.
	 */
	public boolean allowForceStop(String comName){
		if (knoxManager == null){
			knoxManager = new KnoxPackageManager(context);
		}
		return knoxManager.removeFromForceStopBlacklist(comName);
	}

	/**
	 * Returns Knox's memory usage figure for the package, or -1 when Knox is unavailable.
	 */
	public long getAppUsageTime(String comName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.getAppMemoryUsage(comName);
		}
		return -1;
	}

	/**
	 * Knox's monthly launch count as text. A negative count gives "Not Found", and no Knox or any
	 * exception gives "Error". For example, 7 gives "7" and -1 gives "Not Found".
	 */
	public String getAppMonthlyLaunch(String comName){
		try{
			if (knoxCapabilities.knoxAvailable){
				long num;
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				num = knoxManager.getLaunchCountPerMonth(comName);
				if (num < 0){
					return "Not Found";
				}else return String.valueOf(num);
			}
		}catch(Exception ex){
			appLogger.logEncryptedError("shieldx_CommandActions", "getAppMonthlyLaunch: " + ex);
		}
		return "Error";
	}

	public boolean preventDataClear(String comName){
		if (comName != null && knoxCapabilities.hasApiLevel(5)){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			knoxManager.addToClearDataBlacklist(comName);
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh KnoxBase and asks it directly, instead of using the flag cached at
	 * construction, so it reflects the current state.
	 */
	public boolean isKnoxPresent(){
		try{
			KnoxBase base = new KnoxBase(context);
			return base.isKnoxActive();
		}catch(Exception e){
			appLogger.logException("shieldx_CommandActions", "isKnox", e);
		}
		return false;
	}

	/**
	 * Applies the Knox restriction set when Knox is available. A SecurityException is logged
	 * rather than thrown, and the method returns false in every case.
	 */
	public boolean applyKnoxRestriction(){
		try{
			if (knoxCapabilities.knoxAvailable){
				KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
				knoxPolicy.applyRestriction();
			}
		}catch(SecurityException e){
			appLogger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
		}
		return false;
	}

	/**
	 * Each isKnox getter from here on follows one pattern: without Knox it answers false, so false
	 * means either disallowed or no Knox. Each call builds a new KnoxDevicePolicy.
	 */
	public boolean isKnoxAirplaneModeAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isAirplaneModeAllowed();
		}
		return false;
	}

	public boolean isKnoxStopSystemAppAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isStopSystemAppAllowed();
		}
		return false;
	}

	public boolean isKnoxWallpaperChangeAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isWallpaperChangeAllowed();
		}
		return false;
	}

	public boolean isKnoxBluetoothEnabled(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isBluetoothEnabled();
		}
		return false;
	}

	public boolean isKnoxGoogleAccountsAutoSyncAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isGoogleAccountsAutoSyncAllowed();
		}
		return false;
	}

	public boolean isKnoxVideoRecordAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isVideoRecordAllowed();
		}
		return false;
	}

	public boolean isKnoxWifiDirectAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isWifiDirectAllowed();
		}
		return false;
	}

	public boolean isKnoxClipboardShareAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isClipboardShareAllowed();
		}
		return false;
	}

	public boolean isKnoxAccessGranted(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isAccessGranted();
		}
		return false;
	}

	public boolean isKnoxHardwareOk(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isHardwareOk();
		}
		return false;
	}

	public boolean isKnoxNonMarketAppAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isNonMarketAppAllowed();
		}
		return false;
	}

	public boolean isKnoxClipboardAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isClipboardAllowed();
		}
		return false;
	}

	public boolean isKnoxVpnAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isVpnAllowed();
		}
		return false;
	}

	public boolean enableKnoxRebootBanner(String text){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.enableRebootBanner(text);
		}
		return false;
	}

	/**
	 * Knox answers first. Otherwise a device owner queries the platform with a null admin, which
	 * covers every active admin. A SecurityException, or no channel, gives false.
	 */
	public boolean isCameraDisabled(){
		try{
			if (knoxCapabilities.knoxAvailable){
				KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
				return knoxPolicy.isCameraEnabled();
			}else if (settings.isOwner()){
				DevicePolicyManager devicePolicyManager =
						(DevicePolicyManager)context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
				return devicePolicyManager.getCameraDisabled(null);
			}
		}catch(SecurityException e){
			appLogger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
		}
		return false;
	}

	public boolean isKnoxStatusBarExpansionAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isStatusBarExpansionAllowed();
		}
		return false;
	}

	public boolean isKnoxEnrolled(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isEnrolled();
		}
		return false;
	}

	public boolean isKnoxRegistered(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isRegistered();
		}
		return false;
	}

	public boolean isKnoxSecuredMode(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isSecuredMode();
		}
		return false;
	}

	public boolean isKnoxDeviceLocked(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isDeviceLockEnabled();
		}
		return false;
	}

	public boolean isKnoxDataSavingAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isDataSavingAllowed();
		}
		return false;
	}

	public boolean isKnoxFactoryResetAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isFactoryResetAllowed();
		}
		return false;
	}

	public boolean isKnoxPowerSavingModeAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isPowerSavingModeAllowed();
		}
		return false;
	}

	public boolean isKnoxSettingsChangesAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isSettingsChangesAllowed();
		}
		return false;
	}

	public boolean isKnoxSafeModeAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isSafeModeAllowed();
		}
		return false;
	}

	/**
	 * Checks Knox through isKnoxActive() at call time instead of the cached knoxAvailable flag.
	 */
	public boolean enableKnoxPowerSaving(){
		if (knoxCapabilities.isKnoxActive()){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.enablePowerSaving();
		}
		return false;
	}

	public boolean isKnoxScreenCaptureEnabled(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isScreenCaptureEnabled();
		}
		return false;
	}

	/**
	 * True only when the list contains the permission; a null list is logged and gives false.
	 */
	public boolean isPermissionDisabled(List<String> permInfo, String requestedPerm){
		try{
			if (permInfo != null){
				return permInfo.contains(requestedPerm);
			}else{
				CrashLog.logDebug("shieldx_CommandActions", "Permission list was null");
			}
		}catch(Exception e){
			CrashLog.logException("shieldx_CommandActions", "isPermissionDisabled", e);
		}
		return false;
	}

	/**
	 * Passes the caller's permission value straight through to a Knox firewall rule for the
	 * package, with "*" for both remaining arguments.
	 */
	public boolean restrictAppPermission(String pkgName, int allowPermission){
		if (knoxCapabilities.knoxAvailable){
			KnoxFirewall firewallManager = new KnoxFirewall(context);
			return firewallManager.setAppNetworkAccess(pkgName, allowPermission, "*", "*");
		}
		return false;
	}

	/**
	 * A value of 0 grants notification access; any other value denies it. Without Knox the result
	 * is false.
	 */
	public boolean setAppPolicy(String packageName, int value){
		boolean allowed = false;
		if (knoxCapabilities.knoxAvailable){
			if (value == 0){
				allowed = true;
			}
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.setNotificationAccess(packageName, allowed);
		}
		return false;
	}

	/**
	 * Same mapping: 0 allows updates and any other value blocks them. The canRunApp gate currently
	 * passes every package.
	 */
	public boolean setAppUpdateState(String packageName, int value){
		boolean allowed = false;
		if (knoxCapabilities.knoxAvailable && canRunApp(packageName, 4)){
			if (value == 0){
				allowed = true;
			}
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.setUpdatesAllowed(packageName, allowed);
		}
		return false;
	}

	public boolean isComponentAllowed(ComponentName comName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.isComponentAllowed(comName);
		}
		return false;
	}

	/**
	 * With Knox, applies state 1 when enabling or state 2 when disabling, then reads back that
	 * state's permission list. Success means the permission appears in it. If Knox is absent or
	 * the read-back lacks the permission, a device owner retries through the platform and its
	 * result is returned instead.
	 */
	public boolean setRuntimePermission(String str, String permission, boolean enable){
		boolean knoxResult = false;
		boolean ownerResult;
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			List<String> permList = new ArrayList<>();
			permList.add(permission);
			if (enable){
				knoxManager.applyRuntimePermissions(str, permList, 1);
				List<String> temp = getRuntimePermissions(str, 1);
				// getRuntimePermissions fills an empty list with a localized "none found" entry,
				// so an empty result still yields a list and the contains check simply fails.
				knoxResult = isPermissionDisabled(temp, permission);
			}else{
				knoxManager.applyRuntimePermissions(str, permList, 2);
				List<String> temp = getRuntimePermissions(str, 2);
				knoxResult = isPermissionDisabled(temp, permission);
			}
			appLogger.logDebug("shieldx_CommandActions", "Knox result: " + knoxResult);
		}
		if (!knoxResult && settings.isOwner()){
			ownerResult = new OwnerAppManager(context).setPermissionGrant(str, permission, enable);
			appLogger.logDebug("shieldx_CommandActions", "Owner result: " + ownerResult);
			return ownerResult;
		}
		return knoxResult;
	}

	/**
	 * Returns Knox's list for the given state, with one placeholder string added when it is empty.
	 * Without Knox, or on any exception, it returns null.
	 */
	public List getRuntimePermissions(String packageName, int state){
		try{
			List<String> list;
			if (knoxCapabilities.knoxAvailable){
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				list = knoxManager.getRuntimePermissions(packageName, state);
				if (list.size() < 1){
					list.add(context.getString(R.string.none_found));
				}
				return list;
			}
		}
		catch(NullPointerException ex){
			appLogger.logEncryptedError("shieldx_CommandActions", "getRuntimePermissions: " + ex);
		}
		catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "getRuntimePermissions", ex);
		}
		return null;
	}

	/**
	 * Adds an L2TP VPN profile through Knox; setNetworkRulesLimited adds a PPTP profile with fewer
	 * fields. Both return false without Knox.
	 */
	public boolean setNetworkRules(String l2tp, String name, String addr, String url, String dns, String secret, List<String> vpnList){
		if (knoxCapabilities.knoxAvailable){
			VpnProfileManager vpn = new VpnProfileManager(context);
			return vpn.addL2tpVpn(l2tp, name, addr, url, dns, secret, vpnList);
		}
		return false;
	}

	public boolean setNetworkRulesLimited(String name, String addr, String url, String dns, List<String> vpnList){
		if (knoxCapabilities.knoxAvailable){
			VpnProfileManager vpn = new VpnProfileManager(context);
			return vpn.addPptpVpn(name, addr, url, dns, vpnList);
		}
		return false;
	}

	/**
	 * Returns Knox's prevent-start check. When Knox is unavailable, or the check throws, the
	 * answer is true.
	 */
	public boolean isAllowedToRun(String str){
		if (knoxCapabilities.knoxAvailable){
			try{
				return new KnoxPackageManager(context).isNotInPreventStartList(str);
			}
			catch(Exception e){
				appLogger.logWarning("shieldx_CommandActions", "isAllowedToRun: " + e);
				return true;
			}
		}
		return true;
	}

	/**
	 * The setKnox setters below share one shape: without Knox they do nothing and return false;
	 * with Knox they return the policy call's result.
	 */
	public boolean setKnoxWifiAllowed(boolean allowed){
		appLogger.logDebug("shieldx_CommandActions", "AllowWifi Clicked");
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setWiFiAllowed(allowed);
		}
		appLogger.logDebug("shieldx_CommandActions", "No knox");
		return false;
	}

	public boolean setKnoxGoogleAccountsAutoSyncAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setGoogleAccountsAutoSyncAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxNonMarketAppAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setNonMarketAppAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxAirplaneModeAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setAirplaneModeAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxPowerOffAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setPowerOffAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxWallpaperChangeAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setWallpaperChangeAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxAutoLockDisabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setAutoLockDisabled(allowed);
		}
		return false;
	}

	public boolean setKnoxClipboardEnabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setClipboardEnabled(allowed);
		}
		return false;
	}

	public boolean setKnoxSettingsChangesAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setSettingsChangesAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxCameraState(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setCameraEnabledAutoLock(allowed);
		}
		return false;
	}

	public boolean setKnoxStrictMode(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setStrictMode(allowed);
		}
		return false;
	}

	public boolean setKnoxSecureMode(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setSecureMode(allowed);
		}
		return false;
	}

	public boolean setKnoxStopSystemAppAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy policy = new KnoxDevicePolicy(context);
			return policy.setStopSystemAppAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxSmsEnabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setSmsEnabled(allowed);
		}
		return false;
	}

	public boolean setKnoxStatusBarExpansionAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setStatusBarExpansionAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxVideoRecordAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setVideoRecordAllowed(allowed);
		}
		return false;
	}

	/**
	 * Issues the Knox tethering call and logs a SecurityException, but returns false in every
	 * case.
	 */
	public boolean setKnoxTetheringEnabled(boolean allowed){
		try{
			if (knoxCapabilities.knoxAvailable){
				KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
				knoxPolicy.setTetheringEnabled(allowed);
			}
		}catch(SecurityException e){
			appLogger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
		}

		return false;
	}

	public boolean setKnoxVpnEnabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setVpnAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxHeadphoneEnabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setHeadphoneEnabled(allowed);
		}
		return false;
	}

	/**
	 * With Knox, returns the Knox result. As device owner, it sets the platform camera flag under
	 * AdminReceiver and then returns false.
	 */
	public boolean setKnoxCameraDisabled(boolean allowed){
		try{
			if (knoxCapabilities.knoxAvailable){
				KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
				return knoxPolicy.setCameraEnabled(allowed);
			}else if (settings.isOwner()){
				DevicePolicyManager devicePolicyManager =
						(DevicePolicyManager)context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
				devicePolicyManager.setCameraDisabled(
						new ComponentName(context, AdminReceiver.class), allowed);
			}
		}catch(SecurityException e){
			appLogger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
		}
		return false;
	}

	public boolean setKnoxAudioRecordAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setAudioRecordAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxAuthFlag(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setAuthFlag(allowed);
		}
		return false;
	}

	public boolean setKnoxSafeModeAllowed(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setSafeModeAllowed(allowed);
		}
		return false;
	}

	public boolean setKnoxScreenCaptureEnabled(boolean allowed){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.setScreenCaptureEnabled(allowed);
		}
		return false;
	}

	/**
	 * Takes the first channel whose condition holds, in order: Knox, device owner, root, the ADB
	 * method, admin V2. A failure on one channel does not fall through to the next.
	 */
	private boolean setPackageState(String packageName, boolean enable){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			if (enable){
				return knoxManager.enableApp(packageName);
			}else{
				return knoxManager.disableApp(packageName);
			}
		}else if (settings.isOwner()){
			appLogger.logDebug("shieldx_CommandActions", "Owner Package: " + packageName + " Requested State: " + enable);
			OwnerAppManager appManager = new OwnerAppManager(context);
			if (enable){
				return appManager.enableApp(packageName);
			}else{
				return appManager.disableApp(packageName);
			}
		}else if (settings.isRoot()){
			appLogger.logDebug("shieldx_CommandActions", "root Package: " + packageName + " Requested State: " + enable);
			try{
				if (enable){
					// The shell paths judge success by searching the pm output for "enabled" or
					// "disabled".
					return ShellExecutor.execute("pm enable " + shellQuote(packageName), true).contains("enabled");
				}
				return ShellExecutor.execute("pm disable " + shellQuote(packageName), true).contains("disabled");
			}
			catch(Exception ex){
				appLogger.logException("shieldx_CommandActions", "appState", ex);
			}
		}else if (settings.isAdbMethod()){
			appLogger.logDebug("shieldx_CommandActions", "Adb Package: " + packageName + " Requested State: " + enable);
			if (enable){
				// Same commands as the root branch, with ShellExecutor's second argument false
				// instead of true.
				return ShellExecutor.execute("pm enable " + shellQuote(packageName), false).contains("enabled");
			}
			return ShellExecutor.execute("pm disable " + shellQuote(packageName), false).contains("disabled");
		}else if (settings.isAdminV2()){
			copyInstallApk(packageName);
		}
		appLogger.logDebug("shieldx_CommandActions", "Package: " + packageName + " Requested State: " + enable + " result = FAIL");
		return false;
	}

	/**
	 * "1" enables the package. "0" disables it if canRunApp allows, and any other value returns
	 * false. A null value throws.
	 */
	public boolean setPackageStateByValue(String packageName, final String value){
		if (value.equals("1")){
			return setPackageState(packageName, true);
		}else if (value.equals("0") && canRunApp(packageName, 1)){
			return setPackageState(packageName, false);
		}
		return false;
	}

	public boolean deactivateAdmin(){
		return appStore.deactivateAdmin();
	}

	/**
	 * Banning first disables the shield packages. In both cases it then sets the "Ban" flag and
	 * does a full logout, and returns false only if one of these throws.
	 */
	public boolean setBanned(boolean ban){
		try{
			if (ban){
				shieldToggle(false);
			}
			settings.putBoolean(true, "Ban");
			clearLoginState(true);
			return true;
		}catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "ban", ex);
		}
		return false;
	}

	/**
	 * Asks the server for the app-descriptions table when forced or when the stored app-open count
	 * is a multiple of 5. For example, count 10 gives 10 % 5 = 0 and a request; count 7 gives 2
	 * and no request.
	 */
	public void tableUpdate(HttpRequester.ResponseListener callback, boolean forceUpdate){
		try{
			// The non-short-circuit | evaluates both sides, so the open count is read even when
			// forceUpdate is true.
			if ((settings.getAppOpen() % 5 == 0) | (forceUpdate)){
				final HttpRequester requester = new HttpRequester(context.getApplicationContext(), callback);
				requester.addParam("username", settings.getUsername());
				requester.addParam("t", "appdescription");
				requester.addParam("did", settings.getDid());
				// The device model is only sent while the stored model still reads "Unknown".
				if (settings.getString("model").equals("Unknown")){
					requester.addParam("model", Build.MODEL);
				}
				requester.get(requester.getBaseUrl() + "/update/table.php", true);
			}else{
				appLogger.logDebug("shieldx_CommandActions", "NO Table update, Force: " + forceUpdate + " Open %5 = " + settings.getAppOpen() % 5);
			}
		}catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "tableUpdate", ex);
		}
	}

	/**
	 * Opens the database and asks the server for the app descriptions table (always when force is
	 * set); the reply goes to ctx, which must be a ResponseListener, and is stored through
	 * updateAppDescriptionsAsync.
	 */
	public void initDatabase(Context ctx, boolean force){
		// Getting the provider instance before the request makes sure the database exists before a
		// reply can be written.
		AppDatabaseProvider.getInstance(ctx.getApplicationContext());
		// The cast throws ClassCastException, uncaught here, if ctx does not implement
		// ResponseListener.
		tableUpdate((HttpRequester.ResponseListener) ctx, force);
	}

	/**
	 * AsyncTask.execute runs on AsyncTask's shared serial executor, so each JSON payload is parsed
	 * and stored off the calling thread, one after another in the order submitted.
	 */
	public void updateAppDescriptionsAsync(final String jsonObj){
		AsyncTask.execute(new Runnable(){
			@Override
			public void run(){
				updateAppDescriptions(jsonObj);
			}
		});
	}

	/**
	 * Without Knox, packages are switched one by one and the loop stops at the
	 * first failure. Packages already switched stay switched; nothing is rolled back.
	 */
	public boolean shieldToggle(boolean isEnabled){
		// With Knox a single device-wide update policy call replaces the per-package loop.
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			appLogger.logDebug("shieldx_CommandActions", "shieldToggle in Knox area");
			return knoxPolicy.setUpdatesAllowed(isEnabled);
		}else{
			try{
				appLogger.logDebug("shieldx_CommandActions", "shieldToggle no Knox");
				String pkgName;
				// An empty package list skips both loops and reports true.
				ArrayList<String> packages = appStore.getFilteredPackages();
				if (isEnabled){
					for(int x = 0; x < packages.size(); x++){
						pkgName = packages.get(x);
						// isEnabled true sends "1", which enables each package; false sends "0",
						// which disables each one.
						if (!setPackageStateByValue(pkgName, "1")){
							appLogger.logDebug("shieldx_CommandActions", pkgName + " Not Disabled");
							return false;
						}
					}
				}else{
					for(int x = 0; x < packages.size(); x++){
						pkgName = packages.get(x);
						if (!setPackageStateByValue(pkgName, "0")){
							appLogger.logDebug("shieldx_CommandActions", pkgName + " Not Enabled");
							return false;
						}
					}

				}
				return true;
			}catch(Exception ex){
				CrashLog.logException("shieldx_CommandActions", "shieldtoggle", ex);
			}
		}
		return false;
	}

	/**
	 * Disables every filtered package through setPackageStateByValue and stops at the first
	 * failure with false. An exception is logged and the method still returns true.
	 */
	public boolean fixKnox(){
		try{
			ArrayList<String> packages = appStore.getFilteredPackages();
			String pkgName;
			for(int x = 0; x < packages.size(); x++){
				pkgName = packages.get(x);
				if (!setPackageStateByValue(pkgName, "0")){
					appLogger.logDebug("shieldx_CommandActions", pkgName + " Not Enabled");
					return false;
				}
			}
		}catch(Exception ex){
			CrashLog.logException("shieldx_CommandActions", "fixKnox", ex);
		}
		return true;
	}

	/**
	 * Whitelists this app from battery optimisation through Knox (API level 20).
	 */
	public boolean addToBatteryWhitelist(){
		// Builds a fresh Knox manager without checking Knox availability and passes null as the
		// package argument.
		return new KnoxPackageManager(context).addToBatteryWhitelist(null);
	}

	/**
	 * True when a channel that shieldToggle can use exists: Knox, device owner, root or the ADB
	 * method.
	 */
	public boolean isShieldEnabled(){
		return knoxCapabilities.knoxAvailable || settings.isOwner() || settings.isRoot() || settings.isAdbMethod();
	}

	/**
	 * Puts the name on Knox's force-stop blacklist; without Knox it does nothing and returns
	 * false.
	 */
	public boolean preventForceStop(String compName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.addToForceStopBlacklist(compName);
		}
		return false;
	}

	/**
	 * Asks Knox to verify this app's own package; without Knox the result is false.
	 */
	public boolean verifyOwnPackage(){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.verifyPackage(context.getApplicationContext().getPackageName());
		}
		return false;
	}

	/**
	 * With Knox, returns Knox's result. Without it, the launch intent is started, but the method
	 * returns false whether or not the launch worked.
	 */
	public boolean startApp(String comName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.startApp(comName);
		}else{
			try{
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(comName);
				context.startActivity(intent);
			}catch(ActivityNotFoundException | SecurityException e){
				appLogger.logDebug("shieldx_CommandActions", "Start App: " + e);
			}catch(Exception exc){
				appLogger.logException("shieldx_CommandActions", "startApp", exc);
			}
			return false;
		}
	}

	/**
	 * The Knox attempt decides the return value. When it fails or Knox is absent, an explicit
	 * ACTION_MAIN start of the class is tried, and then the package's launch intent is started
	 * too.
	 */
	public boolean startAppComponent(String compName, String clsName){
		boolean result;
		KnoxPackageManager knoxPackageManager = new KnoxPackageManager(context);
		if (knoxCapabilities.knoxAvailable){
			result = knoxPackageManager.startAppWithActivity(compName, clsName);
		}else{
			result = false;
		}
		if (!result){
			try{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(compName, clsName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appLogger.logDebug("shieldx_CommandActions", "comName: " + compName + " clsName: " + clsName);
				context.startActivity(intent);
			}catch(ActivityNotFoundException | SecurityException e){
				appLogger.logDebug("shieldx_CommandActions", "Start App: " + e);
			}catch(Exception exc){
				appLogger.logException("shieldx_CommandActions", "startApp2", exc);
			}
			// Runs even when the explicit component start succeeded, so both starts may be issued.
			try{
				Intent i = context.getPackageManager().getLaunchIntentForPackage(compName);
				if (i != null){
					context.startActivity(i);
				}
			}catch(ActivityNotFoundException | SecurityException e){
				appLogger.logDebug("shieldx_CommandActions", "Start App: " + e);
			}catch(Exception exc){
				appLogger.logException("shieldx_CommandActions", "startApp", exc);
			}
		}
		return result;
	}

	/**
	 * "enable", in any case, adds the name to the Knox force-stop blacklist; every other string
	 * removes it. A null state throws.
	 */
	public boolean setForceStopPrevented(String compName, String state){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			if (state.equalsIgnoreCase("enable")){
				return knoxManager.addToForceStopBlacklist(compName);
			}else{
				return knoxManager.removeFromForceStopBlacklist(compName);
			}
		}
		return false;
	}

	/**
	 * Mirror of blockAppUninstall: Knox at API level 1 or higher reports true once the call is
	 * issued, and device owner clears the uninstall block.
	 */
	public boolean allowUninstall(String comName){
		if (comName != null){
			if (knoxCapabilities.hasApiLevel(1)){
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				knoxManager.allowUninstall(comName);
				return true;
			}else if (settings.isOwner()){
				return new OwnerAppManager(context).setUninstallBlocked(comName, false);
			}
		}
		return false;
	}

	/**
	 * Maps the package manager's stored state to a boolean. Enabled, default and
	 * disabled-until-used count as enabled, while disabled and user-disabled do not.
	 */
	public boolean isComponentEnabled(String packageName, String componentName){
		PackageManager pm = context.getPackageManager();
		try{
			switch(pm.getComponentEnabledSetting(new ComponentName(packageName, componentName))){
				case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
					return true;
				case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
					return false;
				default:
					// An unrecognised state falls back to scanning the package's activities,
					// services and providers for a matching class name and uses that component's
					// own enabled flag. No match gives false.
					try{
						PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
								| PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
								| PackageManager.GET_DISABLED_COMPONENTS);
						List<ComponentInfo> components = new ArrayList<>();
						if (info.activities != null){
							Collections.addAll(components, info.activities);
						}
						if (info.services != null){
							Collections.addAll(components, info.services);
						}
						if (info.providers != null){
							Collections.addAll(components, info.providers);
						}
						for (ComponentInfo componentInfo : components) {
							if (componentInfo.name.equals(componentName)){
								return componentInfo.isEnabled();
							}
						}
					}catch(PackageManager.NameNotFoundException e){
						return false;
					}
			}
		}catch(IllegalArgumentException e){
			appLogger.logWarning("shieldx_CommandActions", "Not a valid component: " + e);
			return true;
		}
		return false;
	}

	/**
	 * Knox first, then root. The root path passes the flattened package/class form, for example
	 * com.example.app/com.example.app.Main, and searches the output for "enabled" or "disabled".
	 */
	public boolean setComponentState(ComponentName comName, boolean enable){
		appLogger.logDebug("shieldx_CommandActions", "CompState: " + comName.toString());
		if (knoxCapabilities.knoxAvailable){
			KnoxPackageManager mgr = new KnoxPackageManager(context);
			if (enable){
				appLogger.logDebug("shieldx_CommandActions", "About to Enable Comp");
				return mgr.setComponentState(comName, true);
			}else{
				appLogger.logDebug("shieldx_CommandActions", "About to Disable Comp");
				return mgr.setComponentState(comName, false);
			}
		}else if (settings.isRoot()){
			if (enable){
				return ShellExecutor.execute("pm enable " + shellQuote(comName.flattenToString()), true).contains("enabled");
			}
			return ShellExecutor.execute("pm disable " + shellQuote(comName.flattenToString()), true).contains("disabled");
		}
		return false;
	}

	/**
	 * Knox first, then device owner; with neither it returns false without wiping anything.
	 */
	public boolean wipeAppData(String packageName){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.wipeAppData(packageName);
		}else if (settings.isOwner()){
			OwnerAppManager appManager = new OwnerAppManager(context);
			return appManager.wipeAppData(packageName);
		}else return false;
	}

	/**
	 * The activity is only used to look up the policy service and to log a component name. The
	 * owner check is for this app's own package.
	 */
	public boolean isDeviceOwnerActivity(Activity activity){
		try{
			DevicePolicyManager mgr = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			appLogger.logDebug("shieldx_CommandActions", "COMP NAME: " +
					new ComponentName(activity, DeviceAdmin.class));
			return mgr.isDeviceOwnerApp(context.getPackageName());
		}catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "isOwner", ex);
		}
		return false;
	}

	/**
	 * Returns true for every package and value, so the gates in setAppUpdateState and
	 * setPackageStateByValue never block.
	 */
	public boolean canRunApp(String packageName, int value){
		return true;
	}

	/**
	 * "1" stores true and anything else stores false. The setting is then read back, and the
	 * result is true when it holds the value written. For example, "yes" stores false and returns
	 * true if false reads back.
	 */
	public boolean setBooleanSetting(String isEnabled, String settingStr){
		boolean result = isEnabled.equals("1");
		settings.putBoolean(result, settingStr);
		if (result){
			return settings.getBool(settingStr);
		}else{
			return !settings.getBool(settingStr);
		}
	}

	/**
	 * A non-numeric value throws NumberFormatException, which is caught and gives false; otherwise
	 * the stored int is read back and compared.
	 */
	public boolean setIntSetting(String value, String settingStr){
		try{
			int settingInt = Integer.parseInt(value);
			settings.putInt(settingInt, settingStr);
			return settings.getInt(settingStr) == settingInt;
		}catch(Exception e){
			appLogger.logException("shieldx_CommandActions", "setInt", e);
		}
		return false;
	}

	/**
	 * Writes the string, reads it back, and reports whether the stored value equals the input.
	 */
	public boolean changeStringValue(String value, String settingStr){
		settings.putString(value, settingStr);
		appLogger.logDebug("shieldx_CommandActions", "String Change: " + value);
		appLogger.logDebug("shieldx_CommandActions", "String Change: " + settings.getString(settingStr));
		return settings.getString(settingStr).equals(value);
	}

	/**
	 * The isEnabled string is turned into a boolean by the shared truthy-string rule before
	 * setComponentState runs.
	 */
	public boolean setComponentStateByName(String packageName, String title, String isEnabled){
		try{
			ComponentName componentName = new ComponentName(packageName, title);
			return setComponentState(componentName, appStore.isTruthyString(isEnabled));
		}
		catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "setCompState String", ex);
		}
		return false;
	}

	/**
	 * The Knox path and the device-owner path (API 26 or later) can both run. Each generates a
	 * fresh token, so the token kept in settings is the one from the last call.
	 */
	public void pushResetToken(){
		try{
			if (knoxCapabilities.knoxAvailable){
				EnterpriseDeviceManager.getInstance(context)
						.getBasePasswordPolicy()
						.setResetPasswordToken(new ComponentName(context, AdminReceiver.class), generateResetToken());
			}
			if (settings.isOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				final DevicePolicyManager devicePolicyManager =
						(DevicePolicyManager)context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
				KeyguardManager km = (KeyguardManager)context.getSystemService(
						Context.KEYGUARD_SERVICE);
				final Intent intent = km.createConfirmDeviceCredentialIntent(null, null);
				if (devicePolicyManager != null){
					devicePolicyManager.setResetPasswordToken(DeviceAdmin.getComponentName(context), generateResetToken());
				}
			}
		}catch(SecurityException e){
			appLogger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
		}
	}


	/**
	 * Passes the allowed flag straight to Knox; without Knox, or on an exception, it returns
	 * false.
	 */
	public boolean allowAppUpdates(String packageName, boolean allowed){
		try{
			if (knoxCapabilities.knoxAvailable){
				if (knoxManager == null){
					knoxManager = new KnoxPackageManager(context);
				}
				return knoxManager.setUpdatesAllowed(packageName, allowed);
			}
		}
		catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "allowAppUpdates", ex);
		}
		return false;
	}

	/**
	 * Sets Knox's block on installing new device admins to the given value; without Knox, or on an
	 * exception, it returns false.
	 */
	public boolean preventNewAdmin(boolean value){
		try{
			if (knoxCapabilities.knoxAvailable){
				KnoxPackageManager manager = new KnoxPackageManager(context);
				return manager.preventNewAdminInstallation(value);
			}
		}
		catch(Exception ex){
			appLogger.logException("shieldx_CommandActions", "preventNewAdmin", ex);
		}
		return false;
	}

	/**
	 * Returns Knox's update blacklist, or null when Knox is unavailable.
	 */
	public List getKnoxAppList(){
		if (knoxCapabilities.knoxAvailable){
			if (knoxManager == null){
				knoxManager = new KnoxPackageManager(context);
			}
			return knoxManager.getUpdateBlacklist();
		}else{
			appLogger.logDebug("shieldx_CommandActions", "NotKnox");
			return null;
		}
	}

	public String getLocationNeededMessage(){
		return "LAT and LNG Needed";
	}

	/**
	 * Returns Knox's updates-allowed value, or 2 when Knox is unavailable.
	 */
	public int getKnoxUpdatesAllowed(){
		if (knoxCapabilities.knoxAvailable){
			KnoxDevicePolicy knoxPolicy = new KnoxDevicePolicy(context);
			return knoxPolicy.isUpdatesAllowed();
		}
		return 2;
	}

	/**
	 * "1", in any case, passes false to the restriction call and records secure charging as on;
	 * any other value passes true and records it as off. The setting changes only when the call
	 * reports success.
	 */
	public boolean setSecureCharging(String canCharge){
		try {
			DeviceManager manager;
			if (knoxCapabilities.knoxAvailable) {
					KnoxDevicePolicy policy = new KnoxDevicePolicy(context);
				if (canCharge.equalsIgnoreCase("1")) {
					if (policy.setUsbRestricted(false)) {
						settings.setSecureCharging(true);
						return true;
					}
				} else {
					if (policy.setUsbRestricted(true)) {
						settings.setSecureCharging(false);
						return true;
					}
				}
			}
			// Reached when Knox is absent or its call returned false, so a device owner gets a
			// second try through USB data signalling.
			if (settings.isOwner()){
				manager = new DeviceManager(context);
				if (canCharge.equalsIgnoreCase("1")){
					if (manager.setUsbDataSignaling(false)){
						settings.setSecureCharging(true);
						return true;
					}
				}else{
					if (manager.setUsbDataSignaling(true)){
						settings.setSecureCharging(false);
						return true;
					}
				}
			}
		} catch (Exception e){
			appLogger.logException("shieldx_CommandActions", "setSecureCharging", e);
		}
		return false;
	}

}
