/*
 * Main screen of the app, and the place where account, device and update work starts. onCreate
 * sends the user to the login, welcome or setup screen when that state is not yet reached, then
 * shows ads and starts a worker thread that loads the filtered package list into appList. onResume
 * schedules the status texts, the daily account check, a shield-status refresh and a Knox fix
 * pass, and requests the Discord widget. Replies to requests sent through serverClient come back
 * to onResponse, which picks a branch by a substring of the request URL. The shield card runs
 * through toggleShield, a confirm dialog and a CommandActions call on a worker thread, then
 * updateShieldUi, which recomputes the status on the UI thread from appList and Knox state.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppManager;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.DeviceIdentity;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.UserData;

import app.knox.KnoxBase;
import app.knox.KnoxPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives every reply to requests sent through serverClient, because serverClient is built with
 * this activity as its listener. HttpRequester instances built with a null listener, as for the
 * avatar and the FCM token, do not report back here.
 */
@SuppressWarnings("unused")
public class MainActivity extends BaseActivity implements HttpRequester.ResponseListener {

    /**
     * Packages the shield works on. It stays null until the worker thread in fetchAppList, the
     * userData branch of onResponse or toggleShield fills it. The worker thread writes it while
     * the UI thread reads it, so isShieldOn treats null as "shield off".
     */
    private ArrayList<String> appList = null;
    /**
     * Assigned only in the ad SDK's init callback, so it stays null when ads are not shown;
     * onDestroy checks for that before calling destroy.
     */
    private AdView adView;
    /**
     * Shared client for account, extended-info, update and widget requests. Each caller adds its
     * parameters with addParam right before its post or get.
     */
    private HttpRequester serverClient;

    /**
     * Reached on every launch. The login check returns early, but the welcome and setup redirects
     * only call finish(), so the rest of the setup below still runs for this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and shown as a long toast, and the activity stays
        // open in whatever state it had reached.
        try {
            logger.debug("shieldx_MainActivity", "before setContentView");
            setContentView(R.layout.activity_main);
            logger.debug("shieldx_MainActivity", "after setContentView");
            Toolbar toolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            logger.debug("shieldx_MainActivity", "after toolbar");
            // Created before the login check so that serverClient is never null when onResume,
            // checkAccount or onResponse use it.
            serverClient = new HttpRequester(getApplicationContext(), this);
            if (!prefs.isLoggedIn()) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            // When biometric auth is required, clearLoginState(false) runs here and again in
            // onDestroy.
            if (prefs.isRequireBioAuth()) {
                appLock.clearLoginState(false);
            }
            // Sets adUpdateInProgress to false on each create, so a value left from an earlier run
            // does not carry over.
            prefs.putBoolean(false, "adUpdateInProgress");
            prefs.saveSsaid();
            checkPermissionGrant();
            // Welcome comes before setup. Only one of the two screens is started, and setup is
            // checked only after welcome is done.
            if (!prefs.isWelcomeDone()) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            } else if (!prefs.isSetupComplete()) {
                Intent intent = new Intent(this, SetupActivity.class);
                startActivity(intent);
                finish();
            }
            loadAds();
            // The fourth row of cards, which includes the admin card, is made visible only for web
            // admins or mods.
            if (prefs.isWebAdmin() || prefs.isMod()) {
                LinearLayout layout = findViewById(R.id.fourthRow);
                layout.setVisibility(View.VISIBLE);
            }
            logger.info("shieldx_MainActivity", "App Open: " + prefs.getAppOpen() + " Show ad: " + prefs.isShowAd());
            // Runs on a worker thread, so appList can still be null when onResume first refreshes
            // the shield status.
            fetchAppList();
            initDefaultUser();
            TextView mUserNameView = findViewById(R.id.main_username);
            mUserNameView.setOnClickListener(view -> openDeviceActivity(view));
            checkPermissionsAndReset();
            prefs.setResetToken(prefs.getResetToken());
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "onCreate", e);
            Toast.makeText(MainActivity.this, getString(R.string.seriousError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The token arrives asynchronously; onFcmToken receives the finished task and handles both
     * success and failure.
     */
    private void initFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFcmToken(task));
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "FCM_Token", e);
        }
    }

    /**
     * Runs from onResume after a 600 ms delay. The account update is sent at most once per
     * calendar day: the stored user date is compared with today's, and sendAccountUpdate writes
     * today's date before posting, so a later resume on the same day skips it.
     */
    private void checkAccount() {
        if (!appUtils.getCurrentDate().equals(prefs.getUserDate())) {
            try {
                sendAccountUpdate();
                // The battery whitelist check is delayed 900 ms after the account update is
                // queued.
                new Handler().postDelayed(() -> checkBatteryOptimize(), 900L);
            } catch (Exception e) {
                logger.exception("shieldx_MainActivity", "accountUpdate", e);
            }
        }
        // The extended device info goes out once for Knox users. The flag is set right after the
        // post is queued, without waiting for the reply, so a failed request is not sent again.
        if (prefs.isKnox() && !prefs.isExtendedUpload()) {
            DeviceIdentity identity = new DeviceIdentity(this);
            serverClient.addParam("username", prefs.getUsername());
            serverClient.addParam("token", prefs.getAuthToken());
            serverClient.addParam("did", prefs.getDid());
            serverClient.addParam("e", identity.getDeviceInfo(8));
            serverClient.post(serverClient.getBaseUrl() + "/update/extended.php", true);
            prefs.setExtendedUpload(true);
        }
        // On the first pass the database is set up with true and the fresh-db flag is stored.
        // Every later pass calls it with false.
        if (!prefs.isFreshDb()) {
            appLock.initDatabase(this, true);
            prefs.setFreshDb(true);
        } else {
            appLock.initDatabase(this, false);
        }
    }

    /**
     * Work done off the UI thread: fetching the FCM token if needed, then building the filtered
     * package list into appList.
     */
    private void fetchAppList() {
        new Thread() {
            public void run() {
                // A stored token shorter than 10 characters counts as missing. Because onFcmToken
                // stores a token only on success, a failed fetch is retried on the next create.
                if (prefs.getFcmToken().length() < 10) {
                    initFcmToken();
                }
                appList = appUtils.getFilteredPackages();
            }
        }.start();
    }

    /**
     * Shows the enabled or disabled shield drawable. It must run on the UI thread;
     * updateShieldState calls it from there.
     */
    private void updateShieldIcon(boolean enabled) {
        try {
            ImageButton shieldButton = findViewById(R.id.card_shield);
            if (enabled) {
                shieldButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shield_updates_enabled_white, getTheme()));
            } else {
                shieldButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shield_updates_disabled_white, getTheme()));
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "changeIcon", e);
        }
    }

    /**
     * Posts the account data to the userData endpoint; the reply is handled in the userData branch
     * of onResponse.
     */
    private void sendAccountUpdate() {
        try {
            // Today's date is stored before the request is sent, so the daily check counts as done
            // even if the post fails. A successful reply writes it again.
            prefs.setUserDate(appUtils.getCurrentDate());
            serverClient.addParam("username", prefs.getUsername());
            serverClient.addParam("token", prefs.getAuthToken());
            serverClient.addParam("did", prefs.getDid());
            serverClient.addParam("ssaid", prefs.getSsaid());

            // The device model is sent only while the stored model is still the literal "Unknown".
            if (prefs.getString("model").equals("Unknown")) {
                serverClient.addParam("model", Build.MODEL);
            }

            serverClient.post(serverClient.getBaseUrl() + "/auth/userData.php", true);
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "accountUpdate", e);
        }
    }

    /**
     * Adds the app to the battery whitelist once, and only on devices where Knox is present.
     */
    private void checkBatteryOptimize() {
        try {

            if (appLock.isKnoxPresent()) {
                if (!prefs.getBool("BatteryOptimize")) {
                    // The result of the whitelist call is stored as the flag, so a call that
                    // returns false leaves the flag unset and is tried again on a later daily
                    // check.
                    prefs.putBoolean(appLock.addToBatteryWhitelist(), "BatteryOptimize");
                }
            }

        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "checkBattery", e);
        }
    }

    /**
     * Shows a pending FCM message on each resume until it is acknowledged.
     */
    private void checkFcmMessage() {
        try {
            if (prefs.isShowFcmMessage()) {
                prefs.vibrate(50);
                logger.debug("shieldx_MainActivity", "New FCM Message: " + prefs.getFcmBody());

                // The dialog cannot be cancelled, so the only way out is OK, which clears the flag
                // through clearFcmFlag. Until then the message shows again on every resume.
                new AlertDialog.Builder(this).setTitle(prefs.getFcmTitle())
                        .setMessage(prefs.getFcmBody())
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> clearFcmFlag(dialog, which))
                        .show();
            } else {
                logger.debug("shieldx_MainActivity", "No new FCM Message");
            }
        } catch (Exception e) {
            logger.info("shieldx_MainActivity", "checkForFCMMessage: " + e);
        }
    }

    /**
     * On Knox-capable devices each missing Knox permission is requested in its own call, all with
     * request code 0. This activity does not handle the results. A reset token shorter than 10
     * characters counts as unset and is pushed.
     */
    private void checkPermissionsAndReset() {
        if (appUtils.isKnoxSupported()) {
            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_SECURITY") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, 0);
            }

            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION"}, 0);
            }

            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT"}, 0);
            }

            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_SECURITY") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, 0);
            }

        }

        if (prefs.getResetToken().length() < 10) {
            logger.debug("shieldx_MainActivity", "Need to set Reset");
            appLock.pushResetToken();
        } else {
            logger.debug("shieldx_MainActivity", "Reset is set");
        }
    }

    /**
     * Runs on a worker thread from onResume while the fixKnox flag is set. The shield state stored
     * in prefs is re-applied whether fixKnox succeeded or not.
     */
    private void applyKnoxFix() {
        if (!appLock.fixKnox()) {
            logger.warn("shieldx_MainActivity", "fixKnox error");
        }
        appLock.shieldToggle(prefs.isShieldStatus());
        // The flag stays true afterwards, so every later resume runs the fix again.
        prefs.putBoolean(true, "fixKnox");
    }

    /**
     * Only ever sets the two grant flags to true when Knox API level 1 is available. It never
     * clears them.
     */
    void checkPermissionGrant() {
        if (new KnoxBase(this).hasApiLevel(1)) {
            prefs.setPermissionGranted(true);
            prefs.setKnoxGranted(true);
        }
    }

    private void clearFcmFlag(DialogInterface dialog, int which) {
        prefs.setShowFcmMessage(false);
    }

    private void openDeviceActivity(View view) {
        Intent i = new Intent(MainActivity.this, DeviceActivity.class);
        startActivity(i);
    }

    /**
     * True only when both permissions checked in hasKnoxPermissions are granted. setBottomText
     * uses it to pick the Knox status dot.
     */
    private boolean isKnoxEnabled() {
        boolean isKnoxLicensed = true;
        if (!hasKnoxPermissions(this)) {
            logger.info("shieldx_MainActivity", "Knox is disabled");
            isKnoxLicensed = false;
        }
        return isKnoxLicensed;
    }

    /**
     * checkCallingOrSelfPermission is used, so the checks also pass when the app itself holds both
     * permissions. Both must be granted.
     */
    public boolean hasKnoxPermissions(Context context) {
        return context.checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_FIREWALL") == PackageManager.PERMISSION_GRANTED

                && context.checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_APP_MGMT") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The avatar is fetched only when the local file does not exist, so a changed avatar name has
     * no effect while the old file is present.
     */
    private void downloadAvatar() {
        try {
            File file = prefs.getUserAvatarFile();
            if (!file.exists()) {
                // Uses its own requester with a null listener, so the download does not pass
                // through onResponse.
                HttpRequester httpPoster = new HttpRequester(getApplicationContext(), null);
                httpPoster.downloadFile("https://vendor.example/download/file.php?avatar=" + prefs.getString("userAvatar"), file, false);
                logger.info("shieldx_MainActivity", "Grabbed Avatar");
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "getAvatar", e);
        }
    }

    /**
     * On success the token is stored first and then registered with the server together with the
     * device id, auth token and device name.
     */
    private void onFcmToken(@NonNull Task<String> task) {
        // On failure nothing is stored, so the short-token test in fetchAppList triggers another
        // fetch on the next create.
        if (!task.isSuccessful()) {
            logger.logError("shieldx_MainActivity", "getInstance failed: " + task.getException());
            return;
        }

        String token = task.getResult();
        prefs.setFcmToken(token);

        HttpRequester httpPoster = new HttpRequester(getApplicationContext(), null);
        try {
            httpPoster.addParam("did", prefs.getString("did"));
            httpPoster.addParam("token", token);
            httpPoster.addParam("atoken", prefs.getAuthToken());
            httpPoster.addParam("dname", prefs.getDeviceName());
            httpPoster.post(httpPoster.getBaseUrl() + "/update/fcm.php", true);
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "FCM_Token", e);
        }
    }

    /**
     * Every reply from serverClient lands here. Branches are picked by substring of the request
     * URL and tested in order, so the first match wins. Failed status codes are dropped before any
     * branch runs.
     */
    @Override
    public void onResponse(NetworkResponse httpResponse) {

        logger.debug("shieldx_MainActivity", "sendData: " + httpResponse.getUrl());

        try {
            if (!httpResponse.isSuccessCode()) return;

            // Handles the account update. The body is parsed into UserData through loadUserData,
            // and its result string picks the follow-up. Any other result only falls through to
            // the package reload.
            if (httpResponse.getUrl().contains("userData.php")) {
                logger.info("shieldx_MainActivity", "Processing UserData");
                prefs.setUserDate(appUtils.getCurrentDate());
                UserData userData = loadUserData(httpResponse.decodeBody(), prefs);
                logger.info("shieldx_MainActivity", "Done Processing UserData");

                switch (userData.getResult()) {

                    case "ban":
                        appLock.setBanned(false);
                        break;

                    case "error":
                        // Among error results, only a body containing "User PW" shows the password
                        // snackbar that offers a logout. Every error body is logged.
                        if (httpResponse.decodeBody().contains("User PW")) {
                            showPasswordSnackbar();
                        }
                        logger.info("shieldx_MainActivity", "Error userData: " + httpResponse.decodeBody());
                        break;

                    // Starts the update download through serverClient. Its completion returns to
                    // this method under the rebirth.apk branch, which installs it.
                    case "update":
                        // Creates the APK folder under external files before the download, so the
                        // target path exists.
                        new File(getExternalFilesDir(null), "APK").mkdirs();
                        serverClient.downloadFile("https://vendor.example/rebirth/shield-rebirth.apk", new File(getExternalFilesDir(null), "/APK/rebirth.apk"), false);
                        notifier.showDialog("", getString(R.string.update_title));
                        break;
                }

                logger.info("shieldx_MainActivity", "Done ban check");

                // Rebuilds appList on this thread after every userData reply, even when the result
                // matched no case.
                appList = appUtils.getFilteredPackages();
                logger.info("shieldx_MainActivity", "done util loadData");
            } else if (httpResponse.getUrl().contains("table.php")) {
                appLock.updateAppDescriptionsAsync(httpResponse.decodeBody());
            } else if (httpResponse.getUrl().contains("discord.com")) {
                TextView mViewOnlineText = findViewById(R.id.discordCount);
                try {
                    JSONObject jsonObject = new JSONObject(httpResponse.decodeBody());
                    mViewOnlineText.setText(String.format("%s %s", jsonObject.getString("presence_count"), getString(R.string.online)));

                } catch (Exception e) {
                    logger.warn("shieldx_MainActivity", "JSON ERROR: " + e);
                    mViewOnlineText.setText("");
                }
            } else if (httpResponse.getUrl().contains("rebirth.apk")) {
                logger.debug("shieldx_MainActivity", "Time to update");
                KnoxPackageManager packageManager = new KnoxPackageManager(this);
                if (!packageManager.updateApp(new File(getExternalFilesDir(null), "/APK/rebirth.apk").toString()))
                    notifier.showDialog(getString(R.string.error), getString(R.string.error_update));
            } else {
                logger.debug("shieldx_MainActivity", "No match for URL");
            }

        } catch (NullPointerException e) {
            logger.error("shieldx_MainActivity", "sendData: " + e);
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "sendData", e);
        }
    }

    /**
     * Callback of MobileAds.initialize, so adView is looked up, shown and loaded only after the
     * SDK is ready.
     */
    private void loadAd(InitializationStatus initializationStatus) {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Handles clicks on the cards by view id. The firewall, phone and band cards need Knox.
     * Without it they vibrate for 300 ms and show the same "not enabled" dialog. Any id not
     * matched shows a short "Not Ready Yet" toast.
     */
    public void buttonClicked(View view) {
        logger.debug("shieldx_MainActivity", "Enter buttonClicked");

        int id = view.getId();
        if (id == R.id.card_disable) {
            logger.logEvent("card_disable", "PackageDisabler", "button");
            Intent pmintent = new Intent(MainActivity.this, PackageManagerActivity.class);
            startActivity(pmintent);
        } else if (id == R.id.card_settings) {
            logger.logEvent("card_settings", "Settings", "button");
            Intent settingsintent = new Intent(MainActivity.this, PreferencesActivity.class);
            startActivity(settingsintent);
        } else if (id == R.id.card_shield) {
            logger.logEvent("card_shield", "Shield", "button");
            toggleShield();
        } else if (id == R.id.card_chat) {
            logger.logEvent("card_chat", "Chat", "button");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/exampleinvite")));
            } catch (Exception e) {
                notifier.showToastOnUiThread(getString(R.string.error));
                logger.debug("shieldx_MainActivity", "Error Opening Discord");
            }
        } else if (id == R.id.card_charge) {
            logger.logEvent("card_charge", "SecureCharge", "button");
            toggleSecureCharging();
        } else if (id == R.id.card_firewall) {
            if (prefs.isKnox()) {
                logger.logEvent("card_firewall", "Firewall", "button");
                Intent firewallintent = new Intent(MainActivity.this, FirewallActivity.class);
                startActivity(firewallintent);
            } else {
                prefs.vibrate(300);
                notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.knoxNotEnabled));
            }
        } else if (id == R.id.card_help) {
            logger.logEvent("card_help", "help", "button");
            Intent helpintent = new Intent(MainActivity.this, HelpActivity.class);
            startActivity(helpintent);
        } else if (id == R.id.card_admin) {
            logger.logEvent("card_admin", "admin", "button");
            Intent aintent = new Intent(MainActivity.this, AdminActivity.class);
            startActivity(aintent);
        } else if (id == R.id.card_features) {
            logger.logEvent("card_features", "Features", "button");
            Intent intent = new Intent(MainActivity.this, FeaturesActivity.class);
            startActivity(intent);
        } else if (id == R.id.card_phone) {
            if (prefs.isKnox()) {
                Intent intent = new Intent(MainActivity.this, PhoneActivity.class);
                startActivity(intent);
            } else {
                prefs.vibrate(300);
                notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.knoxNotEnabled));
            }
            logger.logEvent("card_phone", "Phone", "button");
        } else if (id == R.id.card_band) {
            if (prefs.isKnox()) {
                // The hidden network settings screen is started through appLock.startAppComponent
                // with the package and class names, not through startActivity.
                ComponentName componentName = new ComponentName("com.samsung.android.app.telephonyui", "com.samsung.android.app.telephonyui.hiddennetworksetting.MainActivity");
                appLock.startAppComponent(componentName.getPackageName(), componentName.getClassName());
            } else {
                prefs.vibrate(300);
                notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.knoxNotEnabled));
            }
            logger.logEvent("card_band", "Band", "button");
        } else if (id == R.id.card_ai) {
            logger.logEvent("card_ai", "ai", "button");
            Intent intent = new Intent(MainActivity.this, AiActivity.class);
            startActivity(intent);
        } else {
            notifier.showToast("Not Ready Yet", Toast.LENGTH_SHORT);
        }

        logger.debug("shieldx_MainActivity", "Exit buttonClicked");
    }

    /**
     * Lets worker threads, such as the shield toggle threads, refresh the shield views: the work
     * is posted to the UI thread.
     */
    private void updateShieldUi(boolean skipIcon) {
        runOnUiThread(() -> updateShieldState(skipIcon));
    }

    /**
     * Ads load only when they are enabled and ad-block is off. The actual load happens in the
     * loadAd callback.
     */
    public void loadAds() {
        try {
            if (prefs.isShowAd() && !prefs.isAdBlock()) {
                logger.debug("shieldx_MainActivity", "Showing ad");
                MobileAds.initialize(MainActivity.this, initializationStatus -> loadAd(initializationStatus));
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "loadAD", e);
        }
    }

    /**
     * Picks each card icon from prefs, starting from the disabled drawables. It is called from
     * updateShieldState, which already runs on the UI thread, so the runOnUiThread below runs at
     * once.
     */
    private void loadIcons() {
        try {
            logger.debug("shieldx_MainActivity", "loadIcons");
            ImageButton shield = findViewById(R.id.card_shield);
            ImageButton charge = findViewById(R.id.card_charge);
            ImageButton firewall = findViewById(R.id.card_firewall);

            Drawable s = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shield_updates_disabled_white, getTheme());
            Drawable c = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_disabled_new, getTheme());
            Drawable f = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_firewall_larger_white, getTheme());

            if (prefs.isShieldStatus()) {
                s = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shield_updates_enabled_white, getTheme());
            }
            if (prefs.isSecureCharging()) {
                c = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_enabled_new, getTheme());
            }
            if (prefs.isFirewallOn()) {
                f = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_firewall_white_enabled, getTheme());
            }

            // Checked after firewall-on, so ad-block wins: with both the firewall and ad-block on,
            // the ad-block firewall icon is shown.
            if (prefs.isAdBlock()) {
                f = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_firewall_larger_white_adblock_enabled, getTheme());
            }

            // Final copies are needed because the lambda can only capture effectively final
            // locals, and s, c and f are reassigned above.
            Drawable finalS = s;
            Drawable finalC = c;
            Drawable finalF = f;

            runOnUiThread(() -> applyIcons(shield, finalS, charge, finalC, firewall, finalF));
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "loadIcons", e);
        }
    }

    /**
     * Static on purpose: it touches only the buttons and drawables passed in, not activity state.
     */
    private static void applyIcons(ImageButton shield, Drawable s, ImageButton charge, Drawable c, ImageButton firewall, Drawable f) {
        shield.setImageDrawable(s);
        charge.setImageDrawable(c);
        firewall.setImageDrawable(f);
    }

    /**
     * The snackbar's action logs out through logout. Only when theme is "1" is the action text
     * recolored. The text and the whole bar get the same background color.
     */
    private void showPasswordSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_Layout), R.string.mainUpdatePassword, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_logout, view -> logout(view));
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        if (theme.equals("1")) {
            TextView actionView = sbView.findViewById(R.id.snackbar_action);
            actionView.setTextColor(getColor(R.color.snackbar_action_text));
        }
        textView.setBackgroundColor(getColor(R.color.dot_light_screen1));
        snackbar.getView().setBackgroundColor(getColor(R.color.dot_light_screen1));
        snackbar.show();
    }

    /**
     * Clears the login state with true and opens the login screen. Menu logout uses false.
     */
    private void logout(View view) {
        appLock.clearLoginState(true);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Turns secure charging on or off, depending on the value stored in prefs. It passes "0" to
     * turn off and "1" to turn on. A vibration and toast follow only when appLock reports success.
     * Without permission to run actions, it shows the "not enabled" dialog.
     */
    private void toggleSecureCharging() {
        try {

            if (appLock.canRunActions()) {
                ImageView chargeButton = findViewById(R.id.card_charge);
                chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_enabled_new, getTheme()));
                chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_disabled_new, getTheme()));
                if (prefs.isSecureCharging()) {
                    logger.debug("shieldx_MainActivity", "Secure Charging is on, Turning off");
                    if (appLock.setSecureCharging("0")) {
                        prefs.vibrate(50);
                        Toast.makeText(MainActivity.this, getString(R.string.secure_charge_on_to_off), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (appLock.setSecureCharging("1")) {
                        prefs.vibrate(50);
                        logger.debug("shieldx_MainActivity", "Secure Charging is off, Turning on");
                        Toast.makeText(MainActivity.this, getString(R.string.secure_charge_off_to_on), Toast.LENGTH_SHORT).show();
                        chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_disabled_new, getTheme()));
                        chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_white_enabled_new, getTheme()));
                    }
                }
                logger.debug("shieldx_MainActivity", "Secure Charging done");
            } else {
                prefs.vibrate(300);
                notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.knoxNotEnabled));
            }

        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "secureCharge", e);
        }
    }

    /**
     * Runs once, for owners only: after backup and multi-user are enabled the allowUser3 flag is
     * set, which skips this on later creates.
     */
    private void initDefaultUser() {
        if (prefs.isOwner() && !prefs.getBool("allowUser3")) {

            policy.AppManager appManager = new policy.AppManager(this);
            appManager.enableBackup(prefs);
            appManager.enableMultiUser(prefs);
            prefs.putBoolean(true, "allowUser3");
        }
    }

    /**
     * Fills the status bar at the bottom. It runs from onResume after a 120 ms delay, and each
     * check sets a green or red dot on its row.
     */
    private void setBottomText() {
        try {
            TextView mUserNameView = findViewById(R.id.main_username);
            TextView versionView = findViewById(R.id.main_Version);
            TextView aVersionView = findViewById(R.id.main_AndroidVersion);
            TextView modelView = findViewById(R.id.main_model);
            TextView devices = findViewById(R.id.main_DevicesUsed);
            TextView admin = findViewById(R.id.main_Admin);
            TextView root = findViewById(R.id.main_Root);
            TextView knox = findViewById(R.id.main_Knox);
            TextView owner = findViewById(R.id.main_Owner);

            mUserNameView.setText(prefs.getUsername());

            versionView.setText(String.format("| %s |", appUtils.getPackageVersion(getPackageName(), this, true)));
            aVersionView.setText(Build.VERSION.RELEASE);
            // The devices text combines the used and maximum counts, e.g. 3 and 5 give "3/5 " plus
            // the devices string.
            devices.setText(String.format(Locale.US, "%s/%s %s", prefs.getDeviceCounts(), prefs.getDeviceMaxCount(), getString(R.string.devices)));
            if (appUtils.isAdminActive(this, this)) {
                admin.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_green), null);
            } else {
                admin.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_red), null);
            }
            if (appUtils.isRootedDevice()) {
                root.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_green), null);
            } else {
                root.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_red), null);
            }
            if (prefs.isKnox()) {
                knox.setPaintFlags(knox.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            if (isKnoxEnabled()) {
                knox.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_green), null);
            } else {
                knox.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_red), null);
            }
            if (prefs.isOwner()) {
                owner.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_green), null);
            } else {
                owner.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_red), null);
            }
            // Checked after the Knox dot is set, so a set warranty bit always turns that dot
            // yellow.
            if (appUtils.isWarrantyBitSet()) {
                knox.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.circle_yellow), null);
            }

            modelView.setText(prefs.getString("model"));

            // The stored color is hex without '#', e.g. "FF0000" becomes "#FF0000". "-" and empty
            // are skipped. An invalid value makes parseColor throw, the outer catch logs it, and
            // only the name color is left unchanged, since this is the last step.
            if (!prefs.getUserColor().equals("-") && !prefs.getUserColor().equals("") && !prefs.getUserColor().isEmpty()) {
                mUserNameView.setTextColor(Color.parseColor("#" + prefs.getUserColor()));
            }

        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "setBottomText", e);
        }
    }

    /**
     * Decides whether the shield is on. The Knox updates setting decides directly when it is 1
     * (off) or 0 (on). Any other value falls through to the per-app checks on appList. Any
     * exception leads to false.
     */
    private boolean isShieldOn() {
        try {
            logger.debug("shieldx_MainActivity", "shieldOn");

            if (appLock.getKnoxUpdatesAllowed() == 1) return false;
            if (appLock.getKnoxUpdatesAllowed() == 0) return true;

            // Without apps in the list there is nothing to shield.
            if (appList == null) return false;
            if (appList.size() <= 0) return false;

            // Without admin v2 every listed app must be disabled; with it none may still be in /system/.
            if (!prefs.isAdminV2()) {
                // The AppManager singleton is initialised with this activity before the checks.
                // The first enabled package makes the result false.
                AppManager appManager = AppManager.getInstance();
                appManager.init(this);
                for (int i = 0; i < appList.size(); i++) {
                    if (appManager.isAppEnabled(appList.get(i))) {
                        logger.debug("shieldx_MainActivity", appList.get(i) + " Is enabled");
                        return false;
                    }
                }
            } else {
                for (int i = 0; i < appList.size(); i++) {
                    // In admin v2 mode, the first package whose APK path contains /system/
                    // (case-insensitive) makes the result false.
                    if (appLock.getApkPath(appList.get(i), this).toLowerCase().contains("/system/")) {
                        logger.debug("shieldx_MainActivity", appList.get(i) + " Is Not in System so it is not v2'ed");
                        return false;
                    }
                }
            }

            logger.debug("shieldx_MainActivity", "Everyone Disabled, or v2");
            return true;
        } catch (NullPointerException e) {
            logger.error("shieldx_MainActivity", "shieldOn: " + e);
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "shieldOn", e);
        }

        logger.debug("shieldx_MainActivity", "Exit shieldOn");
        return false;
    }

    /**
     * Runs on the UI thread through updateShieldUi. It stores the computed status in prefs before
     * loadIcons reads it, so the order of these steps matters. skipIcon only skips
     * updateShieldIcon, because loadIcons has already set the shield icon from the same status.
     */
    private void updateShieldState(boolean skipIcon) {
        try {
            TextView shieldView = findViewById(R.id.main_shield);
            if (isShieldOn()) {
                shieldView.setText(R.string.shieldOn);
                prefs.setShieldStatus(true);
                logger.debug("shieldx_MainActivity", "shieldToggle On");
            } else {
                shieldView.setText(R.string.shieldOff);
                prefs.setShieldStatus(false);
                logger.debug("shieldx_MainActivity", "shieldToggle Off");
            }
            loadIcons();
            if (!skipIcon) {
                updateShieldIcon(prefs.isShieldStatus());
            }

        } catch (SecurityException e) {
            // A SecurityException while checking starts device-admin activation when admin is not
            // active. Otherwise it is only logged.
            if (!appUtils.isAdminActive(this, this)) {
                logger.debug("shieldx_MainActivity", "ShieldCheck ActivateAdmin because we are not");
                appUtils.activateAdmin(this);
            } else {
                logger.exception("shieldx_MainActivity", "shieldCheck", e);
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "shieldCheck", e);
        }
        logger.debug("shieldx_MainActivity", "Exit shieldCheck thread");
    }

    /**
     * Shows the shield dialog for the current state. Confirmed actions run through CommandActions.
     * Any exception shows a long error toast.
     */
    private void toggleShield() {
        logger.debug("shieldx_MainActivity", "Enter shieldToggle");
        try {
            final CommandActions actions = new CommandActions(MainActivity.this);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // When the worker thread has not filled appList yet, it is built here on the UI thread
            // before its size is read.
            if (appList == null) appList = appUtils.getFilteredPackages();

            // With the shield enabled, an empty package list only shows an info dialog. Otherwise
            // the yes button runs shieldToggle(true) when the stored status is on and
            // shieldToggle(false) when it is off.
            if (actions.isShieldEnabled()) {
                if (appList.size() <= 0) {
                    logger.debug("shieldx_MainActivity", "shieldToggle: AppSize <=0");
                    prefs.vibrate(300);
                    builder.setTitle(getString(R.string.shieldNonefTitle))
                            .setMessage(getString(R.string.shieldNoneText))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> ignoreClickOk(dialog, which))
                            .show();
                } else {
                    if (prefs.isShieldStatus()) {
                        logger.debug("shieldx_MainActivity", "shieldToggle: getShieldStatus" + prefs.isShieldStatus());
                        prefs.vibrate(50);
                        builder.setTitle(getString(R.string.shieldOffTitle)).setMessage(getString(R.string.shieldOffText)).setCancelable(true).setPositiveButton(getString(R.string.yes), (dialog, which) -> onEnableBlockingConfirmed(actions, dialog, which)).setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreClickNo(dialog, which)).show();
                    } else {
                        logger.debug("shieldx_MainActivity", "shieldToggle: getShieldStatus" + prefs.isShieldStatus());
                        prefs.vibrate(50);
                        builder.setTitle(getString(R.string.shieldOnfTitle)).setMessage(getString(R.string.shieldOnText)).setCancelable(true).setPositiveButton(getString(R.string.yes), (dialog, which) -> onDisableBlockingConfirmed(actions, dialog, which)).setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreClickCancel(dialog, which)).show();
                    }
                }
            } else {
                // Without the shield action available, only admin v2 can go on. When the status is
                // on, the dialog just reports the package count. When it is off, OK processes the
                // /system/ packages through disableSystemApps.
                if (prefs.isAdminV2()) {
                    if (prefs.isShieldStatus()) {
                        prefs.vibrate(300);
                        builder.setTitle(getString(R.string.shieldV2Title));
                        builder.setMessage(getString(R.string.shieldV2Message, appList.size()));
                        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> cancelDialog(dialog, which));
                    } else {
                        prefs.vibrate(50);
                        builder.setTitle(getString(R.string.shieldTitle));
                        builder.setMessage(getString(R.string.shieldMessage));
                        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> disableSystemApps(actions, dialog, which));
                    }
                    builder.show();
                } else {
                    notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.actionsUnable));
                }
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "shieldToggle", e);
            notifier.showToast(getString(R.string.error), Toast.LENGTH_LONG);
        }
        logger.debug("shieldx_MainActivity", "Exit shieldToggle");
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Runs on the UI thread from the dialog's OK. copyInstallApk is called only for packages whose
     * APK path contains /system/ (case-insensitive). The shield views are then refreshed, icon
     * included.
     */
    private void disableSystemApps(CommandActions actions, DialogInterface dialog, int which) {
        for (String appPackage : appList) {
            String path = actions.getApkPath(appPackage, this);
            if (path.toLowerCase().contains("/system/")) {
                actions.copyInstallApk(appPackage);
            }
        }
        updateShieldUi(false);
        dialog.cancel();
    }

    /**
     * Empty on purpose: pressing an AlertDialog button dismisses it on its own, so nothing else
     * has to happen.
     */
    private static void ignoreClickCancel(DialogInterface dialog, int which) {

    }

    /**
     * The toggle runs on a new thread, off the UI thread, and updateShieldUi posts the refresh
     * back.
     */
    private void onDisableBlockingConfirmed(CommandActions actions, DialogInterface dialog, int which) {
        new Thread(() -> disableAppBlocking(actions)).start();
    }

    private void disableAppBlocking(CommandActions actions) {
        actions.shieldToggle(false);
        updateShieldUi(false);
    }

    private static void ignoreClickNo(DialogInterface dialog, int which) {

    }

    private void onEnableBlockingConfirmed(CommandActions actions, DialogInterface dialog, int which) {
        new Thread(() -> enableAppBlocking(actions)).start();
    }

    private void enableAppBlocking(CommandActions actions) {
        actions.shieldToggle(true);
        updateShieldUi(false);
    }

    private static void ignoreClickOk(DialogInterface dialog, int which) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the login state again when biometric auth is required, and releases the ad view only
     * if ads were loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prefs.isRequireBioAuth()) {
            appLock.clearLoginState(false);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Logout logs a select_content event with the item id, name and content type, clears
            // the login state with false and opens the login screen.
            if (id == R.id.action_Logout) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "action_Logout");
                bundle.putString("item_name", "Logout");
                bundle.putString("content_type", "Menu");
                logger.logEvent("select_content", bundle);
                appLock.clearLoginState(false);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            } else if (id == R.id.action_about_app) {
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
            } else if (id == R.id.mnuBugRequest) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "onOptItemSel", e);
        }
        logger.debug("shieldx_MainActivity", "Exit onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to this screen. The delays put the bottom text at 120 ms and the
     * account check at 600 ms. The shield refresh is posted at once without the icon update, and
     * the Knox fix runs on its own thread. Any exception is logged and the remaining steps are
     * skipped.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            downloadAvatar();
            checkFcmMessage();
            new Handler().postDelayed(() -> setBottomText(), 120L);
            new Handler().postDelayed(() -> checkAccount(), 600L);
            updateShieldUi(true);
            new Thread() {
                public void run() {
                    if (prefs.getBool("fixKnox")) {
                        applyKnoxFix();
                    }
                }
            }.start();


            // The admin message is shown once; the flag is cleared right after the dialog is
            // queued.
            if (prefs.isDisplayAdminMessage()) {
                notifier.showDialog(prefs.getAdminTitle(), prefs.getAdminMessage());
                prefs.setDisplayAdminMessage(false);
            }
            // The widget reply comes back to onResponse and fills the online count.
            serverClient.get("https://discord.com/api/guilds/100000000000000001/widget.json", false);

            // The flag is cleared before recreate, so the recreated activity's resume does not
            // recreate again in a loop.
            if (prefs.isLangChange()) {
                prefs.setLangChange(false);
                recreate();
            }

        } catch (Exception e) {
            logger.exception("shieldx_MainActivity", "onResume", e);
        }
    }

}
