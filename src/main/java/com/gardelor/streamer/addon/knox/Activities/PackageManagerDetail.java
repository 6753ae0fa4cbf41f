/*
 * Shows one managed app's detail screen and carries out the actions its buttons trigger. onCreate
 * takes the AppInfo either from the shared AppManager list at its current index or, for a deep
 * link, by the last path segment of the intent data. It then hands that AppInfo to a tabbed
 * ViewPager. Every button goes through buttonClicked, which calls the inherited appLock, appUtils,
 * notifier and prefs helpers and then writes the possibly changed AppInfo back into the store at
 * the same index. APK export takes two steps: extractApk sets exportFile and exportDialog, and a
 * later Save or Share button copies the installed APK to that file.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.tabs.TabLayout;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

import app.data.AppDatabaseProvider;
import app.data.AppInfo;
import app.info.AppTabsAdapter;

public class PackageManagerDetail extends BaseActivity {

    /**
     * Banner view, set only once the ads SDK finishes initializing in loadBannerAd; it stays null
     * when ads are skipped, which is why onDestroy checks it.
     */
    private AdView adView;
    /**
     * Counts taps on the app icon; the fifth tap (after four increments bring it to 4) clears the
     * stored description and resets it to 0.
     */
    private int iconTapCount = 0;
    /**
     * Shared app list holder; the current index into its list selects which app this screen shows
     * and where edits are written back.
     */
    private final AppManager store = AppManager.getInstance();
    /**
     * View of the most recent popup built by showPopup; changeIconFromText and
     * setupAppAutoComplete read the app-list field from it, so they only work after the icon popup
     * has been shown.
     */
    private View popupView;
    /**
     * Installed app labels filled on a background thread and used as autocomplete suggestions in
     * the icon popup.
     */
    private String[] appNames;
    /**
     * Export popup created by extractApk; the Save and Share-OK branches close it, so they rely on
     * extractApk having run first.
     */
    private Dialog exportDialog;
    /**
     * The app this screen acts on; nearly every button branch dereferences it.
     */
    private AppInfo app;
    /**
     * Target file of the APK export, chosen in extractApk and written by copyFile when Save or
     * Share is pressed.
     */
    private File exportFile;

        // Pick an icon image
        ActivityResultLauncher pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),this::onIconPicked
        );

    /**
     * Lays out the screen, resolves which app to show, wires the tabs and refreshes the app's
     * version string.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_manager_detail);

        //Load the ad if needed
        loadAd();

        // The toolbar becomes the action bar so that onCreateOptionsMenu can place the search view
        // in it.
        final Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        final Uri externalIntentUri = getIntent().getData();

        // With no intent data the app comes from the store's list; with hierarchical data it is
        // looked up by name; an opaque URI leaves app unset.
        if (externalIntentUri == null) {
            // No deep link, let's get app from AppManager
            try {
                // The store is initialized with this activity before its list is read, so
                // getAppList and getIndex return the current selection.
                store.init(PackageManagerDetail.this);
                app = (AppInfo) store.getAppList().get(store.getIndex());

            } catch (NullPointerException e) {
                // Either failure ends the screen after telling the user no app was loaded, so the
                // tabs are never shown for a missing app.
                logger.warn("shieldx_appActionFrag", "onCreate: " + e);
                notifier.showMessage(getString(R.string.noAppLoaded));
                finish();
            } catch (Exception e) {
                logger.exception("shieldx_appActionFrag", "onCreate", e);
                notifier.showMessage(getString(R.string.noAppLoaded));
                finish();
            }
        } else if (externalIntentUri.isHierarchical()) {
            // We came from a deep link
            final String appName;
            final String data = getIntent().getDataString();
            // The name is the text after the last slash, e.g. data ending in "/apps/Calendar"
            // splits into segments whose last entry is "Calendar".
            final String segments[] = data.split("/");
            appName = segments[segments.length - 1];
            logger.debug("shieldx_appActionFrag", "Deep link clicked " + data + " App: " + appName);
            app = store.getApp(appName);
        }

        // The adapter receives the selected app before it is attached, so each tab is built for
        // that app.
        final AppTabsAdapter adapter = new AppTabsAdapter(PackageManagerDetail.this, getSupportFragmentManager());
        adapter.setConfig(app);

        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        // Links the tab strip to the pager so tab titles and swipes stay in step.
        tabLayout.setupWithViewPager(viewPager);

        try {
            // The version is read from the installed package; any failure is logged and, when an
            // app exists, its version is set to an empty string instead.
            app.setVersion(appUtils.getPackageVersion(
                    app.getAppPackage(), getApplicationContext(), true));

        } catch (Exception e) {
            logger.warn("shieldx_appActionFrag", "onCreate setVersion: " + e);
            if (app != null) {
                app.setVersion("");
            }
        }

    }

    /**
     * Writes the possibly edited app back into the store at the current index before leaving, so
     * the list screen sees changes made here.
     */
    @Override
    public void onBackPressed() {
        try {
            store.setApp(app, store.getIndex());
        } catch (Exception e) {
            logger.exception("shieldx_appActionFrag", "onBackPressed", e);
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The banner is released only if it was ever created.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Sets up the search view of the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.fragment_search, menu);

        // Typing in the search box is forwarded as a broadcast rather than filtered here, so the
        // fragments that listen for that action do the filtering.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Broadcast the search query
                final Intent send = new Intent("ShieldxActionFragment");
                send.putExtra("search", newText);
                sendBroadcast(send);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false on submit leaves the default submit handling in place; only text
                // changes are broadcast.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * From an onClick xml attribute
     * @param v A clicked button
     */
    public void buttonClicked(final View v) {
        // Dispatches on the clicked view id; every branch, including the fallback toast, then
        // falls through to the write-back at the end of the method.
        final int id = v.getId();
        if (id == R.id.btnGalaxyAppStore) {
            logger.logEvent("btnGalaxyAppStore", "SamsungAppStore", "button");
            // Open in Samsung App Store
            try {
                // Tries the store app's own scheme first; on any failure it falls back to the web
                // page, which is only opened when some activity can handle it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("samsungapps://ProductDetail/" + app.getAppPackage())));
            } catch (Exception anfe) {
                final Intent galaxyAppStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://galaxystore.samsung.com/detail/" + app.getAppPackage()));
                if (galaxyAppStore.resolveActivity(getPackageManager()) != null) {
                    startActivity(galaxyAppStore);
                }
            }
        } else if (id == R.id.btnGooglePlay) {
            logger.logEvent("btnDisableEnable", "btnGooglePlay", "button");
            // Open in Play Store
            try {
                // Opens the market scheme and falls back to the Play web page only when no
                // activity handles it, which avoids a second crash if no browser exists.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + app.getAppPackage())));
            } catch (ActivityNotFoundException anfe) {
                final Intent playStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + app.getAppPackage()));
                if (playStore.resolveActivity(getPackageManager()) != null) {
                    startActivity(playStore);
                }
            }
        } else if (id == R.id.btnGoogleIt) {
            logger.logEvent("btnDisableEnable", "btnGoogleIt", "button");
            // Google it!
            final Intent openUrl = new Intent();
            openUrl.setAction(Intent.ACTION_VIEW);
            openUrl.addCategory(Intent.CATEGORY_BROWSABLE);
            // Searches the web using the package name as the query, not the display label.
            openUrl.setData(Uri.parse("https://www.google.com/search?q="
                    + app.getAppPackage()));
            startActivity(openUrl);
        } else if (id == R.id.btnForceStop) {
            logger.logEvent("btnForceStop", "ForceStop", "button");
            // On success the cached running flag is cleared so the tabs show the app as stopped; a
            // short vibration means success and a long one means failure here and in the branches
            // below.
            if (appLock.stopApp(app.getAppPackage())) {
                app.setRunning(false);
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.was_stopped), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(50);
            } else {
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.unable_stop), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(300);
            }
        } else if (id == R.id.btnAllowForceStop) {
            logger.logEvent("btnAllowForceStop", "AllowForceStop", "button");
            if (appLock.allowForceStop(app.getAppPackage())) {
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.can_stop), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(50);
            } else {
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.not_prevented), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(300);
            }
        } else if (id == R.id.btnPreventForceStop) {
            logger.logEvent("btnPreventForceStop", "PreventForceStop", "button");
            // Prevent the app from being force stopped
            if (appLock.preventForceStop(app.getAppPackage())) {
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.not_stopped), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(50);
            } else {
                notifier.showToast(String.format(Locale.US,
                        getString(R.string.unable_prevent), app.getAppName()), Toast.LENGTH_SHORT);
                prefs.vibrate(300);
            }
        } else if (id == R.id.btnUninstall) {
            logger.logEvent("btnUninstall", "UninstallApp", "button");
            // Show popup for user to confirm before uninstalling
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.appUninstall));
            builder.setPositiveButton(getString(R.string.yes),
                    (dialog, which) -> {
                        confirmUninstall(dialog, which);
                    });
            builder.setNegativeButton(getString(R.string.no),
                    (dialog, which) -> {
                        cancelUninstall(dialog, which);
                    });
            builder.show();
        } else if (id == R.id.btnNetwork) {
            logger.logEvent("btnNetwork", "RestrictNetwork", "button");
            // Firewall, notification and update policies are offered only when appUtils reports
            // support; otherwise a message explains why nothing happens.
            if (appUtils.isKnoxSupported()) {
                showFirewallDialog();
            } else {
                notifier.showMessage(getString(R.string.appNoKnox));
            }
        } else if (id == R.id.btnAppDetails) {
            logger.logEvent("btnAppDetails", "AppSettings", "button");
            // Show the user the Android Settings for this App
            try {
                // The settings intent comes from appLock; if starting it throws, the click is only
                // logged.
                startActivity(appLock.getAppSettingsIntent(app.getAppPackage()));
            } catch (Exception e) {
                logger.info("shieldx_appActionFrag", "btnAppDetails: " + e);
            }
        } else if (id == R.id.btnExtract) {
            logger.logEvent("btnExtract", "ExtractAPK", "button");
            // Prepare the export of the apk to the app's external files APK folder
            extractApk(app.getAppName());
        } else if (id == R.id.btnNotifications) {
            logger.logEvent("btnNotifications", "PreventNotifications", "button");
            if (appUtils.isKnoxSupported()) {
                showNotificationDialog();
            } else {
                notifier.showMessage(getString(R.string.appNoKnox));
            }
        } else if (id == R.id.btnUpdates) {
            logger.logEvent("btnUpdates", "PreventUpdates", "button");
            // Show dialog if we can prevent updates or not
            if (appUtils.isKnoxSupported()) {
                showUpdatesDialog();
            } else {
                notifier.showMessage(getString(R.string.appNoKnox));
            }
        } else if (id == R.id.btnSave) {
            logger.logEvent("btnSave", "saveFile", "button");
            // Copy the apk file to the export location
            if (copyFile(new File(app.getSourceDir()), exportFile)) {
                exportDialog.cancel();
                prefs.vibrate(50);
                notifier.showMessage(getString(R.string.savedFile, exportFile));
            } else {
                prefs.vibrate(300);
                notifier.showMessage(getString(R.string.error));
            }
        } else if (id == R.id.btnShare) {
            logger.logEvent("btnShare", "shareFile", "button");
            // Extract APK and share it
            if (copyFile(new File(app.getSourceDir()), exportFile)) {
                shareFile(exportFile);
            } else {
                prefs.vibrate(300);
                notifier.showMessage(getString(R.string.error));
            }

        } else if (id == R.id.btnShareOk) {
            exportDialog.dismiss();
        } else if (id == R.id.appIcon) {
            // Taps one to four only count; the fifth clears the app's stored description row on a
            // background thread, since database work must stay off the UI thread, and blanks the
            // cached developer and description.
            if (iconTapCount < 4) {
                iconTapCount++;
            } else {
                prefs.vibrate(50);
                notifier.showMessage(getString(R.string.removed_app));
                final Thread dbRemove = new Thread(() -> {
                    clearAppData();
                });
                dbRemove.start();
                app.setDeveloper("");
                app.setDescription("");
                iconTapCount = 0;
            }
        } else if (id == R.id.btnDisable) {
            logger.logEvent("btnDisable", "Disable", "button");
            // Check that app actions can be performed
            if (appLock.canRunActions()) {
                // Use an intent to let the Fragment do the work on this.
                final Intent send = new Intent("ShieldxActionFragment");
                // The package must first pass canRunApp; when it doesn't, the user sees the
                // forbidden message and the broadcast goes out without a "manage" extra.
                if (appLock.canRunApp(app.getAppPackage(), 2)) {
                    // Writing "0" disables the package; the toast wording depends on whether
                    // full-disable mode is on.
                    if (appLock.setPackageStateByValue(app.getAppPackage(), "0")) {
                        send.putExtra("manage", "disabled");
                        app.setEnabled(false);
                        prefs.vibrate(50);
                        if (!prefs.isFullDisableMode()) {
                            // Prevent running in background is enabled
                            notifier.showToast(
                                    getString(R.string.preventRun,
                                            app.getAppName()), Toast.LENGTH_SHORT);
                        } else {
                            notifier.showToast(getString(R.string.was_disabled,
                                            app.getAppName()), Toast.LENGTH_SHORT);
                        }
                    } else {
                        prefs.vibrate(300);
                        notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
                    }
                } else {
                    prefs.vibrate(300);
                    notifier.showMessage(getString(R.string.forbidden));
                }
                // The broadcast always goes out, so listening fragments can refresh even after a
                // failed attempt.
                sendBroadcast(send);
            }
        } else if (id == R.id.btnEnable) {
            logger.logEvent("btnEnable", "Enable", "button");
            // Check that app actions can be performed
            if (appLock.canRunActions()) {
                // Use an intent to let the Fragment do the work on this.
                final Intent send = new Intent("ShieldxActionFragment");
                // Writing "1" re-enables the package; unlike Disable there is no canRunApp check
                // before it.
                if (appLock.setPackageStateByValue(app.getAppPackage(), "1")) {
                    send.putExtra("manage", "enabled");
                    app.setEnabled(true);
                    prefs.vibrate(50);
                    if (!prefs.isFullDisableMode()) {
                        // Allow running in background is enabled
                        notifier.showToast(getString(R.string.allowedRun,
                                app.getAppName()), Toast.LENGTH_SHORT);
                    } else {
                        notifier.showToast(getString(R.string.was_enabled,
                                app.getAppName()), Toast.LENGTH_SHORT);
                    }
                } else {
                    prefs.vibrate(300);
                    notifier.showToast(getString(R.string.was_not_enabled,
                            app.getAppName()), Toast.LENGTH_SHORT);
                }
                sendBroadcast(send);
            } else {
                notifier.showAlert(getString(R.string.actionsUnableTitle), getString(R.string.actionsUnable));
            }
        } else if (id == R.id.btnWipeAppData) {
            logger.logEvent("btnWipeAppData", "WipeData", "button");
            // Wipe all data for this app
            if (appLock.canRunApp(app.getAppPackage(), 6)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.wipeAppData))
                        .setMessage(getString(R.string.wipeAllConfirm))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok),
                                (dialog, which) -> {
                                    confirmWipeData(dialog, which);
                                })
                        .setNegativeButton(getString(R.string.no),
                                (dialog, which) -> {
                                    cancelWipeData(dialog, which);
                                })
                        .show();
            } else {
                notifier.showMessage(getString(R.string.forbidden));
            }
        } else if (id == R.id.btnChangeName) {
            logger.logEvent("btnChangeName", "ChangeAppName", "button");
            showRenameDialog();
        } else if (id == R.id.btnChangeIcon) {
            logger.logEvent("btnChangeIcon", "ChangeAppIcon", "button");
            // Refresh the list in the Popup window and show it to the user
            new Thread() {
                // Loads installed app labels off the UI thread and then posts the adapter setup
                // back to it.
                @Override
                public void run() {
                    appNames = appUtils.getInstalledApps();
                    // This click handler already runs on the UI thread, so the posted setup runs
                    // only after showPopup below has returned and set popupView.
                    runOnUiThread(this::refreshList);
                }

                private void refreshList() {
                    setupAppAutoComplete();
                }
            }.start();
            // Shows the icon popup immediately; its suggestions appear once the background load
            // finishes.
            showPopup(R.layout.popup_icon_change);
        } else if (id == R.id.btnIconChange) {
            logger.logEvent("btnIconChange", "ChangeIcon", "button");
            changeIconFromText();

        } else if (id == R.id.btnPreventUninstall) {
            logger.logEvent("btnPreventUninstall", "PreventUninstall", "button");
            if (appLock.blockAppUninstall(app.getAppPackage())) {
                notifier.showToast(getString(R.string.actionSuccess), Toast.LENGTH_SHORT);
            } else {
                notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnAllowUninstall) {
            logger.logEvent("btnAllowUninstall", "AllowUninstall", "button");
            if (appLock.allowUninstall(app.getAppPackage())) {
                notifier.showToast(getString(R.string.actionSuccess), Toast.LENGTH_SHORT);
            } else {
                notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnAllowDataClear) {
            logger.logEvent("btnAllowDataClear", "AllowDataClear", "button");
            if (appLock.allowDataClear(app.getAppPackage())) {
                notifier.showToast(getString(R.string.actionSuccess), Toast.LENGTH_SHORT);
            } else {
                notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnPreventDataClear) {
            logger.logEvent("btnPreventDataClear", "PreventDataClear", "button");
            if (appLock.preventDataClear(app.getAppPackage())) {
                notifier.showToast(getString(R.string.actionSuccess), Toast.LENGTH_SHORT);
            } else {
                notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        }else if (id == R.id.btnIconChangeBrowse) {
            pickImage();

        } else {
            notifier.showToast(getString(R.string.notWorking), Toast.LENGTH_SHORT);
        }

        // Every click stores the current app back at the store's index and into the inherited
        // session field, so changes made by any branch persist.
        store.setApp(app, store.getIndex());
        session = app;
    }

    private void confirmUninstall(DialogInterface dialog, int which) {
        // Runs the uninstall when the user confirms the dialog opened from the uninstall button.
        uninstallApp();
    }

    private static void cancelUninstall(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void clearAppData() {
        // Deletes the stored description row keyed by package name; it is called from a background
        // thread by the icon-tap branch.
        AppDatabaseProvider.getInstance(getApplicationContext())
                .getDatabase().appDescriptionDao()
                .deleteByComName(app.getAppPackage());
    }

    private void confirmWipeData(DialogInterface dialog, int which) {
        // The result of the wipe decides between the success and error message.
        notifier.showMessage(getString(appLock.wipeAppData(app.getAppPackage()) ?
                R.string.actionSuccess : R.string.error));
    }

    private static void cancelWipeData(DialogInterface dialog, int which) {
        // DO NOTHING
    }

    private static void cancelRename(DialogInterface dialog, int which) {
        // DO NOTHING
    }

    private void changeIconFromText() {
        // Reads the label typed in the icon popup; this works only after showPopup has set
        // popupView.
        final EditText customName = popupView.findViewById(R.id.edtAppList);
        final String stringName = customName.getText().toString();
        // An empty field gives a null package name, which is passed on unchanged to getAppIcon;
        // otherwise the label is mapped to a package name.
        final String newName = stringName.equals("") ? null : appLock.getPackageNameFromLabel(stringName);
        if (appLock.changeAppIcon(
                app.getAppPackage(),
                appUtils.getAppIcon(newName))) {
            notifier.showAlert(getString(R.string.actionSuccess),
                    getString(R.string.changedIcon));
        } else {
            notifier.showAlert("", getString(R.string.error));
        }
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.renameApp));
        builder.setMessage(getString(R.string.enterNewName));
        // The text field is built in code and set as the dialog body, so the OK handler reads the
        // name from it.
        final EditText customName = new EditText(this);
        builder.setView(customName);
        builder.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> {
                    applyNewName(customName, dialog, which);
                });
        builder.setNegativeButton("Cancel",
                (dialog, which) -> {
                    cancelRename(dialog, which);
                });
        builder.show();

    }

    private void extractApk(final String filename) {
        try {
            // Exports go to an APK folder under the app-specific external files directory; mkdir
            // creates only this last folder, and failing to create it is just logged.
            final File shieldxDir = new File(getExternalFilesDir(null), "/APK/");
            if (!shieldxDir.exists()) {
                if (!shieldxDir.mkdir()) {
                    logger.warn("shieldx_appActionFrag", "extractAPK Dir not created");
                }
            }
            // The file is named after the argument, e.g. "Calendar" becomes "Calendar.apk" in that
            // folder.
            final File appapk = new File(shieldxDir, filename + ".apk");
            exportFile = appapk;
            // This local view is only the export popup; the popupView field used by the icon popup
            // is not changed.
            final View popupView = getLayoutInflater().inflate(R.layout.popup_exported, null);
            exportDialog = new Dialog(this);
            notifier.showPopup(popupView, exportDialog);
            Button btnUpload = exportDialog.findViewById(R.id.btnUpload);
            // The export popup's upload button is hidden on this screen.
            btnUpload.setVisibility(View.GONE);
            final TextView txtView = popupView.findViewById(R.id.txtExported);
            txtView.setText(getString(R.string.txtExported, appapk.toString()));
        } catch (Exception e) {
            logger.error("shieldx_appActionFrag", "copyInstallApk: " + e);
            notifier.showMessage("IO Exeception:" + e);
        }
    }

    private void applyNewName(EditText customName, DialogInterface dialog, int which) {
        final String stringName = customName.getText().toString();
        // An empty name is sent as null, otherwise the typed text is applied as the new label.
        final String newName = stringName.equals("") ? null : stringName;
        if (appLock.changeAppName(app.getAppPackage(), newName)) {
            notifier.showAlert(getString(R.string.actionSuccess),
                    getString(R.string.changedAppName));
        } else {
            notifier.showAlert("", getString(R.string.error));
        }
    }

    private void loadBannerAd(InitializationStatus initializationStatus) {
        //Dispatch the ad
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void applyNetworkRestrict(DialogInterface dialog, int which) {
        // The row index from the firewall dialog is logged and passed unchanged as the restriction
        // choice.
        logger.debug("shieldx_appActionFrag", "networkRestrict WHICH: " + which);
        // Let's apply this
        if (appLock.canRunApp(app.getAppPackage(), 4)) {
            if (appLock.restrictAppPermission(app.getAppPackage(), which)) {
                notifier.showMessage(getString(R.string.firewallRuleApplied));
            } else {
                notifier.showMessage(getString(R.string.error));
            }
        } else {
            notifier.showMessage(getString(R.string.forbidden));
        }
    }

    private void onIconPicked(ActivityResult result) {
        // Any result other than RESULT_OK, such as the picker being cancelled, is ignored with no
        // message.
        if (result.getResultCode() == RESULT_OK) {
            // There are no request codes
            Intent data = result.getData();
            Uri selectedImage = Objects.requireNonNull(data).getData();
            Bitmap bitmap = null;
            try {
                // A decode failure is printed and leaves bitmap null, which then goes to the error
                // alert instead of an icon change.
                bitmap =
                        MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The decoded bitmap is wrapped with this activity's resources so it has the right
            // density before appLock applies it as the icon.
            if(bitmap != null && appLock.changeAppIcon(app.getAppPackage(),
                    new BitmapDrawable(getResources(),bitmap))) {
                notifier.showAlert(getString(R.string.actionSuccess),
                        getString(R.string.changedIcon));
            } else {
                notifier.showAlert("", getString(R.string.error));
            }

        }

    }

    private void applyNotificationRestrict(DialogInterface dialog, int which) {
        logger.debug("shieldx_appActionFrag", "notificationRestrict WHICH: " + which);
        // The row index from the notification dialog goes straight to setAppPolicy: 0 for the
        // first option, 1 for the second.
        if (appLock.setAppPolicy(app.getAppPackage(), which)) {
            notifier.showMessage(getString(R.string.appRuleApplied));
        } else {
            notifier.showMessage(getString(R.string.error));
        }
    }

    private void applyUpdateRestrict(DialogInterface dialog, int which) {
        logger.debug("shieldx_appActionFrag", "updateRestrict WHICH: " + which);
        // The row index from the updates dialog goes straight to setAppUpdateState: 0 for allow, 1
        // for prevent.
        if (appLock.setAppUpdateState(app.getAppPackage(), which)) {
            notifier.showMessage(getString(R.string.appUpdatesApplied));
        } else {
            notifier.showMessage(getString(R.string.error));
        }
    }

    private void showFirewallDialog() {
        // Let's see if we also allow or prevent certain settings
        final CharSequence[] options = {
                getString(R.string.firewallAllowAll),
                getString(R.string.firewallBlockCell),
                getString(R.string.firewallBlockWifi),
                getString(R.string.firewallBlockAll)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.firewallPick));
        builder.setItems(options, (dialog, which) -> {
            applyNetworkRestrict(dialog, which);
        });
        builder.show();
    }

    private void showNotificationDialog() {
        // Let's see if we also allow or prevent certain settings
        final CharSequence[] options = {
                getString(R.string.appNotfAll),
                getString(R.string.appNotfNone)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appNotPick));
        builder.setItems(options, (dialog, which) -> {
            applyNotificationRestrict(dialog, which);
        });
        builder.show();
    }

    private void setupAppAutoComplete() {
        final AutoCompleteTextView edtCustom = popupView.findViewById(R.id.edtAppList);
        // Suggests installed app labels in the icon popup's field, starting once three characters
        // are typed.
        final ArrayAdapter adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                appNames);
        edtCustom.setAdapter(adapter);
        edtCustom.setThreshold(3);
    }

    private void shareFile(final File source) {
        // The destination file to use the FileProvider
        if (!source.exists()) {
            extractApk(app.getAppPackage());
        }
        // The authority string must match the FileProvider declared for this app, or getUriForFile
        // throws.
        final Uri uri = FileProvider.getUriForFile(PackageManagerDetail.this,
                "com.gardelor.streamer.addon.knox.fileprovider",
                source);
        if (uri != null) {

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without file access of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent,
                    "Choose an app"));
        }
    }

    private void showPopup(final int layout) {
        try {

            final Dialog iconDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            // The content view is passed as parent only so the layout's parameters resolve; false
            // keeps it from being attached there, since the dialog hosts it.
            popupView = inflater.inflate(
                    layout,
                    findViewById(android.R.id.content),
                    false);

            iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            iconDialog.setContentView(popupView);

            TypedValue typedValue = new TypedValue();
            // The popup background color comes from the theme's screenColor attribute so it
            // matches the current theme.
            getTheme().resolveAttribute(R.attr.screenColor, typedValue, true);
            int color = typedValue.data;

            Objects.requireNonNull(iconDialog.getWindow()).
                    setBackgroundDrawable(new ColorDrawable(color));
            // The width is changed on the window attributes after the content is set, so the popup
            // wraps its content.
            iconDialog.getWindow().
                    getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            iconDialog.show();

        } catch (NullPointerException e) {
            logger.error("shieldx_appActionFrag", "showPopup:" + e);
        }
    }

    private void uninstallApp() {
        // Use Uninstaller to uninstall the app;
        try {
            // On success the developer field is marked as removed, then the screen closes; on
            // failure the message depends on whether uninstall rights exist.
            if (appLock.uninstallApp(app.getAppPackage())) {
                app.setDeveloper("appRemoved");
                prefs.vibrate(50);
                notifier.showToast(getString(R.string.was_uninstalled, app.getAppName()), Toast.LENGTH_SHORT);
                finish();
            } else {
                prefs.vibrate(300);
                if (!appUtils.hasUninstallRights()) {
                    notifier.showToast(getString(R.string.error_uninstall_system), Toast.LENGTH_SHORT);
                } else {
                    notifier.showToast(getString(R.string.error_uninstall,
                            app.getAppName()), Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            logger.warn("shieldx_appActionFrag", "uninstallApp we had an error: " + e);
        }
    }

    private void showUpdatesDialog() {
        // Let's see if we also allow or prevent certain settings
        final CharSequence[] options = {
                getString(R.string.appAllowUpdates),
                getString(R.string.appPreventUpdates)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appUpdatesTitle));
        builder.setItems(options, (dialog, which) -> {
            applyUpdateRestrict(dialog, which);
        });
        builder.show();
    }

    public boolean copyFile(File source, File dest) {
        final boolean success;
        // Both streams are closed by try-with-resources even if a read or write fails, and any
        // exception returns false.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1; e.g. a 2500-byte file takes reads of
            // 1024, 1024 and 452 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
            success = true;
        } catch (Exception e) {
            logger.exception("shieldx_appActionFrag", "copy", e);
            return false;
        }

        return success;
    }

    public void pickImage() {
        // Opens the system document picker for PNG images; the result comes back to onIconPicked
        // through the launcher registered as a field, since launchers must be registered before
        // the activity starts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("image/png");

        pickImageLauncher.launch(intent);

    }

    public void loadAd() {
        try {
            // Check for premium user status
            //If we are disabled, or premiumuser we will not show ads
            if (prefs.isShowAd() && !prefs.isPremiumUser()) {
                logger.debug("shieldx_appActionFrag", "Showing ad");
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(this, this::loadBannerAd);
            }
        } catch (Exception e) {
            logger.exception("shieldx_appActionFrag", "loadAD", e);
        }
    }
}
