/*
 * Lists the installed apps in a RecyclerView and lets the user filter, search, enable or disable
 * them, and export, import, upload or download the set of disabled package names. A worker thread
 * fills the shared appList through AppManager, either from the database cache or from a fresh
 * scan, and pushes partial results to the UI through updateListOnUiThread. It ends in
 * onLoadingDone, which re-enables the menu and writes the list back to the database. filterApps
 * and the search listeners build filteredList from appList and hand it to the adapter, while bulk
 * state changes go through CommandActions on worker threads and return through runOnUiThread. The
 * first load starts from onCreateOptionsMenu, so the menu item fields exist before onLoadingDone
 * touches them, and network replies come back to onResponse, which routes them by request URL.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.AppManager;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.CrashLog;
import com.gardelor.streamer.addon.knox.Utils.InstalledAppsAdapter;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PackageManagerActivity extends BaseActivity
        implements SearchView.OnQueryTextListener,
        HttpRequester.ResponseListener {

    private static final String TAG = "shieldx_PackageMangerActivity";
    /**
     * Static, so it outlives this activity instance. saveScrollState writes it on pause and stop,
     * and onResume reads it to restore the layout manager's scroll position.
     */
    private static Bundle savedState;
    /**
     * Read by onResponse for app info replies, which write the developer, description and name
     * into views found under it.
     */
    View detailView;
    /**
     * The app the user last tapped. onItemClick sets it from appList at selectedIndex, and
     * onResume refreshes its state or removes it from appList.
     */
    AppInfo selectedApp;
    private RecyclerView recyclerView;
    private InstalledAppsAdapter adapter;
    /**
     * Master list that every filter and search reads. The loading thread replaces it wholesale,
     * and it is set to null just before a forced reload.
     */
    private ArrayList<AppInfo> appList;
    /**
     * "?" marks that no app has been tapped yet. onResume refreshes the stored adapter row only
     * once this holds a real package name.
     */
    private String selectedPackage = "?";
    /**
     * Position of the last match found by findAppByPackage in appManager.getAppList(). It is also
     * used as an index into appList, so the two lists are expected to share the same order.
     */
    private int selectedIndex = 0;
    private Dialog popupDialog;
    private Dialog statusDialog;
    /**
     * Target file shared by the export, save and share actions. Both dialogs set it to the XML
     * path, and writeFile reassigns it to whatever file it writes.
     */
    private File exportFile;
    /**
     * Last key passed to filterApps. "none" means unfiltered, and onBackPressed and the long-press
     * handler read it.
     */
    private String filterType = "none";
    private MenuItem searchItem;
    private MenuItem filterItem;
    private AppManager appManager;
    private final String recyclerStateKey = "recycler_state";
    private CommandActions commandActions;
    /**
     * Whatever the adapter currently shows. After "none" or updateList it is the appList object
     * itself; after any other filter or a search it is a new list.
     */
    private ArrayList<AppInfo> filteredList;
    private SearchView searchView;

    /**
     * fastLoad 0 reuses AppManager's in-memory list when it already holds apps, and any other
     * value forces the worker thread. For example, menu creation passes 0, while refresh and the
     * post-disable reload pass 1 after nulling appList.
     */
    private void loadPackages(int fastLoad) {
        // trace.stop() runs at the end of this method, right after the thread starts, so the trace
        // covers starting the load rather than the worker's run.
        Trace trace = FirebasePerformance.startTrace("dbPull");

        logger.info(TAG, "Starting DB Pull");

        // Shown before either branch. Both branches end in finishLoading, whose onLoadingDone
        // hides the progress view again.
        showProgress(true);
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    logger.info(TAG, "fastLoad: " + fastLoad);
                    // Cached path: loads stored rows from the database, and if there are fewer
                    // than 20 it falls back to a full loadApps scan. For example, 5 cached rows
                    // cause a rescan, while 20 or more are used as they are. Icons are filled in
                    // either way.
                    if (prefs.isCacheEnabled()) {
                        appList = (ArrayList) AppDatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDao().getAll();
                        if (appList.size() < 20) {

                            appList = appManager.loadApps();
                        }
                        appList = appManager.fillIcons(appList);
                    } else {
                        // Uncached path: builds the list in stages and publishes it after
                        // loadIcons and again after fillIcons, so rows appear before the slower
                        // steps finish. The final publish below carries the running state from
                        // fillRunning.
                        appList = appManager.loadAppsBase();
                        logger.info(TAG, "dbPull size: " + appList.size());
                        appList = appManager.fillNames(appList);
                        appList = appManager.sortApps(appList);
                        appList = appManager.loadIcons(appList, 15);
                        updateListOnUiThread();
                        appList = appManager.fillIcons(appList);
                        updateListOnUiThread();
                        appList = appManager.fillRunning(appList);
                    }
                    updateListOnUiThread();
                } catch (Exception exception) {
                    logger.exception(TAG, "dbPull", exception);
                }
                finishLoading();
            }
        };
        // Fast path runs on the calling thread without starting t. updateListOnUiThread and
        // finishLoading both post their work to the UI thread.
        if (fastLoad == 0 && appManager.getCount() > 0) {
            appList = appManager.getAppList();
            updateListOnUiThread();
            finishLoading();
        } else {
            // Highest thread priority, so the scan competes well with other background threads
            // while the progress view is showing.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }


        // Stop tracing when done
        trace.stop();
    }

    /**
     * Linear scan of appManager.getAppList(), not appList. As a side effect it sets selectedIndex
     * to the position of the match. For example, a package in the third entry gives selectedIndex
     * 2. With no match, selectedIndex keeps its old value and null is returned, which is also the
     * result when the list is null and the NullPointerException is caught.
     */
    public AppInfo findAppByPackage(String packageName) {

        try {
            int pos = 0;
            for (AppInfo appInfo : (ArrayList<AppInfo>) appManager.getAppList()) {
                if (appInfo.getAppPackage().equals(packageName)) {
                    selectedIndex = pos;
                    return appInfo;
                }
                pos += 1;
            }
        } catch (IndexOutOfBoundsException e) {
            logger.exception(TAG, "getAppPos", e);
        } catch (NullPointerException e) {
            logger.debug(TAG, "getAppPos: " + e);
        }

        return null;
    }


    /**
     * Disables every app in filteredList, the current filter view, on a worker thread. Afterwards,
     * on the UI thread, it hides progress, collapses search and reloads appList.
     */
    private void disableShownPackages() {
        Thread t = new Thread() {
            // Nulling appList and calling loadPackages(1) forces a full reload, so the list shows
            // state read back from the system rather than the in-memory flags.
            private void resetAfterDisable() {
                showProgress(false);
                searchView.setIconified(true);
                appList = null;
                loadPackages(1);
            }

            @Override
            public void run() {
                if (appList != null) {
                    for (AppInfo appInfo : filteredList) {
                        // "0" is the value this code passes to disable a package. The boolean
                        // result is not counted here, unlike in disablePackages.
                        commandActions.setPackageStateByValue(appInfo.getAppPackage(), "0");
                    }
                }
                // View and search calls must run on the UI thread, so the reset is posted there
                // after every command has returned.
                runOnUiThread(() -> resetAfterDisable());
            }

        };
        t.start();
    }

    /**
     * Takes a raw list of package name strings, as produced by importPackages. The worker disables
     * each one, counts the successes and marks matching appList entries disabled, then the UI
     * thread reports the result. For example, with 10 packages and 8 successes the partial dialog
     * shows 8 and 10.
     */
    private void disablePackages(ArrayList appPackagesList) {
        try {
            showProgress(true);
            Thread t = new Thread() {
                private void finishDisable(int count, ArrayList appPackagesList) {
                    showProgress(false);
                    // The complete dialog is shown when every package succeeded. An empty list
                    // also lands here, because 0 >= 0.
                    if (count >= appPackagesList.size()) {
                        notifier.showDialog(
                                getString(R.string.disableCompleteTitle),
                                getString(R.string.disableComplete, count)
                        );
                        logger.info(TAG, "We are good, all disabled");
                    } else {
                        notifier.showDialog(
                                getString(R.string.notAllDisabledTitle),
                                getResources().getString(R.string.notAllDisabled, count, appPackagesList.size())
                        );
                        logger.info(TAG, "We are NOT good, Not everyone is disabled");
                    }
                    // filterApps("none") afterwards puts the full appList back on screen, so the
                    // new disabled flags are visible.
                    adapter.notifyDataSetChanged();
                    filterApps("none");
                }

                @Override
                public void run() {
                    int count = 0;
                    for (String appPackage : (ArrayList<String>) appPackagesList) {
                        if (commandActions.setPackageStateByValue(appPackage, "0")) {
                            count += 1;
                            // Runs on the worker thread and flips the enabled flag of every
                            // appList entry with this package name.
                            markAppDisabled(appPackage);
                        }
                    }
                    int finalCount = count;
                    runOnUiThread(() -> finishDisable(finalCount, appPackagesList));
                }
            };
            t.start();
            logger.info(TAG, "Finished disable");
        } catch (Exception e) {
            showProgress(false);
            logger.exception(TAG, "DisablePackages", e);
            notifier.showDialog(getString(R.string.error), getString(R.string.error));
        }
    }

    /**
     * Posts the stored token, did and username to the load endpoint. onResponse writes the reply
     * to a file and imports it. statusDialog must already exist, because it is cancelled right
     * after the request is posted.
     */
    private void downloadPackageList() {
        HttpRequester r = new HttpRequester(this, this);
        r.addParam("token", prefs.getAuthToken());
        r.addParam("did", prefs.getDid());
        r.addParam("username", prefs.getUsername());
        r.post(r.getBaseUrl() + "/device/xmlLoadPackages.php", true);
        statusDialog.cancel();
        showProgress(true);
    }

    /**
     * Runs synchronously on the UI thread. It tries only apps marked disabled, checks
     * canRunActions for each one and counts successful enables. For example, 5 disabled apps with
     * 4 successes give a message of 4, and the disabled filter then shows the 1 left.
     */
    private void enableAllPackages() {
        int count = 0;
        try {
            for (AppInfo app : appList) {
                if (!app.isEnabled()) {
                    if (commandActions.canRunActions()) {
                        if (commandActions.setPackageStateByValue(app.getAppPackage(), "1")) {
                            app.setEnabled(true);
                            count += 1;
                        } else {
                            logger.info(TAG, "EnableALL, wasn't enabled: " + app.getAppPackage());
                        }
                    }
                }
            }
            prefs.vibrate(50);
            notifier.showMessage(getString(R.string.countEnabled, count));
        } catch (Exception e) {
            logger.exception(TAG, "enableAll", e);
            notifier.showMessage(getString(R.string.countEnabledError, count));
        }
        // Switches to the disabled filter so the user sees what is still disabled, then refreshes
        // every row.
        filterApps("disabled");
        adapter.notifyDataSetChanged();
    }

    /**
     * Only points exportFile at the XML file in the app's external files directory and shows the
     * popup. Nothing is written until btnSave reaches buttonClicked.
     */
    private void showExportDialog() {
        exportFile = new File(this.getExternalFilesDir(null), "/ShieldDisabled.xml");
        View popup_share = getLayoutInflater().inflate(R.layout.popup_exported, null);
        statusDialog = new Dialog(this);
        notifier.showPopup(popup_share, statusDialog);
        TextView labelExport = popup_share.findViewById(R.id.txtExported);
        labelExport.setText(getString(R.string.txtExported, exportFile.toString()));
    }

    /**
     * Rebuilds filteredList from appList for the given key, logs an analytics select-content event
     * for the menu keys, then updates the adapter and the heading count. Any exception, for
     * example appList being null, is logged before the adapter is touched, so the old rows stay.
     */
    private void filterApps(String filter) {
        try {
            filterType = filter;
            filteredList = new ArrayList<AppInfo>();
            Bundle bundle = new Bundle();
            // A key with no case leaves filteredList as the new empty list, so zero apps are
            // shown.
            switch (filter) {
                case "system":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_system");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "system_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (app.isSystem()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos system", e);
                    }
                    break;
                case "user":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_user");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "user_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (!app.isSystem()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos user", e);
                    }
                    break;
                case "sdcard":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_sd_card");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "apps_sd_card");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (app.isExStorage()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos sdcard", e);
                    }
                    break;
                case "running":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_running");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "running_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (app.isRunning()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos running", e);
                    }
                    break;

                case "enabled":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_enabled");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "enabled_updates");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (app.isEnabled()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos enabled", e);
                    }
                    break;

                case "disabled":
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_disabled");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "disabled_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : appList) {
                            if (!app.isEnabled()) {
                                filteredList.add(app);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos disabled", e);
                    }
                    break;
                // Filters only when the command layer reports support, keeping appList entries
                // whose package is in the list it returns. If support is absent or the list is
                // null, the view is empty.
                case "updates":
                    try {
                        if (commandActions.isKnoxPresent()) {
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_updates");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "disabled_Updates");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                            logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            List<String> samsungApps = commandActions.getKnoxAppList();
                            if (samsungApps != null) {
                                for (AppInfo app : appList) {
                                    if (samsungApps.contains(app.getAppPackage())) {
                                        filteredList.add(app);
                                    }
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.exception(TAG, "getAppPos updates", e);
                    }
                    break;
                // Aliases appList itself instead of copying it, so later in-place changes to
                // appList show up here too.
                case "none":
                    filteredList = appList;
                    break;
                // No analytics event for this key. It keeps every system app plus the user apps
                // that are enabled.
                case "hack":
                    for (AppInfo app : appList) {
                        if (app.isSystem()) {
                            filteredList.add(app);
                        } else if (app.isEnabled()) {
                            filteredList.add(app);
                        }
                    }
                    break;

            }
            // The heading count follows the shown list, for example "system" on a list with 40
            // system apps shows 40.
            adapter.updateApps(filteredList);
            setAppCount(filteredList.size());
        } catch (Exception e) {
            logger.error(TAG, "filter error: " + e);
        }
    }

    /**
     * Two passes: first it collects the disabled entries in appList order, then it copies their
     * package names. It returns an empty array when nothing is disabled.
     */
    private String[] getDisabledPackageNames() {
        List<AppInfo> packagesList = new ArrayList<AppInfo>();
        for (AppInfo app : appList) {
            if (!app.isEnabled()) {
                packagesList.add(app);
            }
        }
        String[] items = new String[packagesList.size()];
        for (int x = 0; x < packagesList.size(); x++) {
            items[x] = packagesList.get(x).getAppPackage();
        }
        return items;
    }

    /**
     * A worker thread parses the file and collects the text of every <string> element, whatever
     * its nesting or attributes, then the UI thread asks for confirmation with the count.
     * Answering yes hands the list to disablePackages.
     */
    private void importPackages(File fileToRead) {
        showProgress(true);
        Thread t = new Thread() {
            private void showImportConfirm(ArrayList disabledAppsList) {
                showProgress(false);
                logger.info(TAG, "Start Disable");
                AlertDialog.Builder builder = new AlertDialog.Builder(PackageManagerActivity.this);
                if (disabledAppsList.size() > 0) {
                    builder.setTitle(getString(R.string.packageImportTitle))
                            .setMessage(getString(R.string.packageImport, disabledAppsList.size()))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.yes),
                                    (dialog, id) -> {
                                        disablePackages(disabledAppsList);
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    (dialog, id) -> {
                                    })
                            .show();
                } else {
                    notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.noPackagesFound));
                }
            }

            @Override
            public void run() {
                XmlPullParser pullParser;
                ArrayList disabledAppsList = new ArrayList<>();
                // A missing file raises FileNotFoundException, an IOException, which is caught.
                // The empty list then leads to the no-packages dialog.
                try (FileInputStream fStream = new FileInputStream(fileToRead)) {
                    logger.info(TAG, "Start Import");
                    XmlPullParserFactory pullParserFactory;
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    pullParser = pullParserFactory.newPullParser();

                    pullParser.setInput(new InputStreamReader(fStream));
                    int eventType = pullParser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (pullParser.getName().equals("string")) {
                                // nextText() reads the element's text up to its end tag, so
                                // <string>com.x</string> adds "com.x".
                                String pkg = pullParser.nextText();
                                disabledAppsList.add(pkg);
                                logger.info(TAG, "Package: " + pkg);
                            }
                        }
                        eventType = pullParser.next();
                    }

                    logger.info(TAG, "Finished Import, disable packages");
                } catch (XmlPullParserException | IOException en) {
                    logger.warn(TAG, "XmlPullParserException" + en.toString());
                }
                runOnUiThread(() -> showImportConfirm(disabledAppsList));
            }
        };
        t.start();
    }

    /**
     * Posts onLoadingDone to the UI thread, because the loading thread cannot touch views or menu
     * items itself.
     */
    private void finishLoading() {
        runOnUiThread(
                () -> onLoadingDone());
    }

    /**
     * Re-enables the search and filter items and restores the filter icon to full alpha (menu
     * creation dims it to 130). It re-submits the current query so any search applies to the new
     * list, then saves appList in the background.
     */
    private void onLoadingDone() {
        try {
            if (searchItem != null) {
                searchItem.setEnabled(true);
                searchItem.setVisible(true);
                setupSearch(searchView);
            } else {
                logger.info(TAG, "doneLoading: search is null");
            }
            if (searchView != null) {
                searchView.setEnabled(true);
                searchView.setVisibility(View.VISIBLE);
                searchView.setQuery(searchView.getQuery(), true);
            } else {
                logger.info(TAG, "doneLoading: searchView is null");
            }
            if (filterItem != null) {
                filterItem.setEnabled(true);
                filterItem.getIcon().setAlpha(255);
            } else {
                logger.info(TAG, "doneLoading: filter is null");
            }
            // If appList is null here, saveApps skips the database write.
            saveApps(appList);
            showProgress(false);
        } catch (NullPointerException ne) {
            logger.info(TAG, "doneLoading: " + ne);
        } catch (Exception ex) {
            logger.exception(TAG, "doneLoading", ex);
        }
    }

    /**
     * The activity-level listener methods return false. Filtering is done by the listener that
     * setupSearch installs on the SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Grabs the menu items, then disables search and filter and dims the filter icon until
     * onLoadingDone undoes this. The first load starts here, so those fields are set before
     * loading completes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_manager, menu);
        searchView = (SearchView) menu.findItem(R.id.app_search).getActionView();
        filterItem = menu.findItem(R.id.app_filter);
        searchItem = menu.findItem(R.id.app_search);
        searchItem.setEnabled(false);
        filterItem.setEnabled(false);
        filterItem.getIcon().setAlpha(130);
        loadPackages(0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps each filter menu id to a filterApps key. Any other id, such as a "show all" entry,
     * falls back to "none". It always returns true, so the click counts as handled.
     */
    private boolean onFilterSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.app_filter_running) {
            filterApps("running");
            return true;
        }
        if (itemId == R.id.app_filter_system) {
            filterApps("system");
            return true;
        }
        if (itemId == R.id.app_filter_user) {
            filterApps("user");
            return true;
        }
        if (itemId == R.id.app_filter_sdcard) {
            filterApps("sdcard");
            return true;
        }
        if (itemId == R.id.app_filter_disabled) {
            filterApps("disabled");
            return true;
        }
        if (itemId == R.id.app_filter_enabled) {
            filterApps("enabled");
            return true;
        }
        if (itemId == R.id.app_filter_update) {
            filterApps("updates");
            return true;
        }
        filterApps("none");
        return true;
    }

    /**
     * Safe to call from worker threads, because the view work is posted to the UI thread.
     */
    private void showProgress(boolean show) {
        runOnUiThread(
                () -> animateProgress(show));
    }

    /**
     * Hides the keyboard, sets the progress view's visibility at once, then fades its alpha to 1
     * or 0 over the platform's long animation time. The listener sets the final visibility again
     * when the fade ends.
     */
    private void animateProgress(final boolean visibility) {
        try {
            appUtils.hideKeyboardForActivity(this);
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            final View progressItem = findViewById(R.id.package_progress);
            progressItem.setVisibility(visibility ? View.VISIBLE : View.GONE);
            progressItem.animate()
                    .setDuration(longAnimTime)
                    .alpha(visibility ? 1 : 0)
                    .setListener(new VisibilityAnimatorListener(this, progressItem, visibility));
        } catch (Exception e) {
            logger.exception(TAG, "showProgress", e);
        }
    }

    private void updateListOnUiThread() {
        runOnUiThread(
                () -> updateList());
    }

    /**
     * Creates the adapter if needed and attaches it, then shows the whole appList. It resets
     * filteredList to appList, so an active filter is dropped, updates the heading count and hides
     * progress.
     */
    private void updateList() {
        try {
            if (searchItem != null) {
                searchItem.setEnabled(true);
                searchItem.setVisible(true);
                setupSearch(searchView);
            }
            if (searchView != null) {
                searchView.setEnabled(true);
                searchView.setQuery(searchView.getQuery(), true);
            }
            // The adapter may already exist from onResume. It is only created if missing, so the
            // RecyclerView keeps a single adapter instance.
            if (adapter == null) {
                adapter = new InstalledAppsAdapter(getApplicationContext(), appList);
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            adapter.updateApps(appList);
            filteredList = appList;
            setAppCount(adapter.getItemCount());
            showProgress(false);
        } catch (NullPointerException ne) {
            logger.info(TAG, "updateLoading: " + ne);
        } catch (Exception ex) {
            logger.exception(TAG, "updateLoading", ex);
        }
    }

    /**
     * Points exportFile at the same XML path the export writes, so importing reads back an earlier
     * export. The popup's import and download buttons reach buttonClicked.
     */
    private void showImportDialog() {
        try {
            exportFile = new File(this.getExternalFilesDir(null), "/ShieldDisabled.xml");
            View popupView = getLayoutInflater().inflate(R.layout.popup_import, null);
            statusDialog = new Dialog(this);
            notifier.showPopup(popupView, statusDialog);
            TextView labelImport = popupView.findViewById(R.id.txtImportPath);
            labelImport.setText(getString(R.string.txtImportPath, exportFile.toString()));

        } catch (Exception e) {
            logger.exception(TAG, "PackageImport", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position in the static bundle so onResume can restore it after a
        // detail screen or a restart.
        saveScrollState();
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level at a time. For example, with search open and the "system"
        // filter on, the first press collapses search, the second shows all apps, and the third
        // leaves the activity.
        try {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
            } else if (!filterType.equals("none")) {
                filterApps("none");
            } else {
                super.onBackPressed();
                finish();
            }
        } catch (Exception e) {
            logger.info(TAG, "onBackPressed: " + e);
            // On any failure above, back falls through to the default behaviour.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_manager);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setEnabled(false);
        try {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            logger.exception(TAG, "onCreate", e);
        }
        // Starts empty rather than null, so an adapter created in onResume before loading finishes
        // has a list to show.
        appList = new ArrayList<AppInfo>();
        recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Both helpers must be set before the touch listener below can run, since every tap and
        // long press uses them.
        commandActions = new CommandActions(getApplicationContext(), prefs, logger, appUtils);
        appManager = AppManager.getInstance();
        appManager.init(this);
        // Set Up RecyclerView
        recyclerView.addOnItemTouchListener(
                new RecyclerItemTouchListener(getApplicationContext(), recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            // Looks the app up by the package text in the tapped row rather than
                            // by position, because the adapter may show a filtered or searched
                            // list whose positions do not match appList.
                            AppInfo appInfo = findAppByPackage(((TextView) view.findViewById(R.id.Apk_Package_Name)).getText().toString());
                            selectedPackage = appInfo.getAppPackage();
                            // Takes selectedApp from appList at the index findAppByPackage found
                            // in AppManager's list, and stores that index in AppManager for the
                            // detail screen.
                            selectedApp = appList.get(selectedIndex);
                            appManager.setIndex(selectedIndex);
                            showAppPopup();
                            Intent intent = new Intent(PackageManagerActivity.this, PackageManagerDetail.class);
                            startActivity(intent);
                        } catch (NullPointerException e) {
                            // Reached when no app matches the row's package, since
                            // findAppByPackage returns null.
                            logger.error(TAG, "Bob we are null in the onclick");
                        } catch (Exception e) {
                            logger.exception(TAG, "mRecyclerView onClick: ", e);
                            prefs.vibrate(300);
                            notifier.showMessage(getString(R.string.error));
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, final int position) {
                        // Long press does nothing while prefs report locked.
                        if (!prefs.isLocked()) {
                            try {
                                if (commandActions.canRunActions()) {
                                    String packageName = ((TextView) view.findViewById(R.id.Apk_Package_Name)).getText().toString();
                                    String appName = ((TextView) view.findViewById(R.id.Apk_Name)).getText().toString();
                                    AppInfo selected = findAppByPackage(packageName);
                                    if (selected != null) {
                                        // An enabled app is disabled only if
                                        // canRunApp(packageName, 2) passes or a provisioned or
                                        // enforce mode is on. A disabled app is re-enabled with no
                                        // such check.
                                        if (selected.isEnabled()) {
                                            // Provisioned or enforced users may disable apps that cannot be run otherwise
                                            if (commandActions.canRunApp(packageName, 2) || prefs.isProvisionedMode() || prefs.isEnforceEnabled()) {
                                                if (commandActions.setPackageStateByValue(packageName, "0")) {
                                                    selected.setEnabled(false);
                                                    // position is the adapter position of the pressed
                                                    // row, so only that row is redrawn with its new
                                                    // state.
                                                    adapter.notifyItemChanged(position);
                                                    prefs.vibrate(50);
                                                    if (!prefs.isProvisionedMode()) {
                                                        // The toast wording depends on provisioned mode, but
                                                        // the action taken is the same.
                                                        notifier.showToast(getString(R.string.preventRun, appName), Toast.LENGTH_SHORT);
                                                    } else {
                                                        notifier.showToast(getString(R.string.was_disabled, appName), Toast.LENGTH_SHORT);
                                                    }
                                                } else {
                                                    prefs.vibrate(300);
                                                    notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
                                                }
                                            } else {
                                                prefs.vibrate(300);
                                                notifier.showMessage(getString(R.string.forbidden));
                                            }
                                        } else {
                                            if (commandActions.setPackageStateByValue(packageName, "1")) {
                                                selected.setEnabled(true);
                                                adapter.notifyItemChanged(position);
                                                prefs.vibrate(50);
                                                if (!prefs.isProvisionedMode()) {
                                                    notifier.showToast(getString(R.string.allowedRun, appName), Toast.LENGTH_SHORT);
                                                } else {
                                                    notifier.showToast(getString(R.string.was_enabled, appName), Toast.LENGTH_SHORT);
                                                }
                                            } else {
                                                prefs.vibrate(300);
                                                notifier.showToast(getString(R.string.error), Toast.LENGTH_SHORT);
                                            }
                                        }
                                    } else {
                                        notifier.showMessage(getString(R.string.error));
                                    }
                                    // Re-applies an enabled or disabled filter so the toggled app
                                    // leaves a view it no longer matches.
                                    if (filterType.equals("enabled") || filterType.equals("disabled")) {
                                        filterApps(filterType);
                                    }
                                } else {
                                    prefs.vibrate(300);
                                    notifier.showDialog(getString(R.string.actionsUnableTitle), getString(R.string.actionsUnable));
                                }
                            } catch (Exception e) {
                                logger.exception(TAG, "mRecyclerView onLongClick: ", e);
                                prefs.vibrate(300);
                                notifier.showMessage(getString(R.string.error));
                            }
                        }
                    }
                })
        );

        // AppIntro
        if (!prefs.getBool("dontShowAppIntro")) {
            // The intro popup is stored in popupDialog. Its close button reaches buttonClicked,
            // which reads the don't-show checkbox from this dialog.
            View popupView = getLayoutInflater().inflate(R.layout.disabler_help, null);
            popupDialog = new Dialog(this);
            notifier.showPopup(popupView, popupDialog);
        }

        // Log any deep link sent to this activity
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            String uri = this.getIntent().getDataString();
            // The code is the last path segment. For example, ".../a/b/XYZ" gives "XYZ", and a
            // trailing slash still gives "XYZ" because String.split drops trailing empty strings.
            String[] path = uri.split("/");
            String code = path[path.length - 1];
            logger.info(TAG, "Deep link clicked " + uri + " Code: " + code);
        }
        // Android R Check for Package Visibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logger.info(TAG, "We are Android R");
            // Requests the permission only when it is missing. onCreate does not wait for the
            // answer before continuing.
            if (!appUtils.hasPermission(Manifest.permission.QUERY_ALL_PACKAGES)) {
                logger.info(TAG, "We need the permission");
                appUtils.requestPermission(Manifest.permission.QUERY_ALL_PACKAGES, this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // restore state
            if (savedState != null) {
                // savedState is static, so it also restores the position after the activity was
                // recreated within the same process.
                Parcelable listState = savedState.getParcelable(recyclerStateKey); //retrieve stored list state
                Objects.requireNonNull(recyclerView.getLayoutManager()).onRestoreInstanceState(listState); // set LayoutManager to last state
            }
            // Makes sure an adapter is attached before any notify call below. The load may not
            // have finished yet.
            if (adapter == null) {
                adapter = new InstalledAppsAdapter(getApplicationContext(), appList);
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }

            // close the popup of a tapped app
            if (popupDialog != null && selectedApp != null) {
                popupDialog.dismiss();
            }
        } catch (Exception e) {
            logger.exception(TAG, "onResume State", e);
        }
        // Redraws the row AppManager remembers for the tapped app, in case the detail screen
        // changed its state.
        if (!selectedPackage.equals("?")) {
            adapter.notifyItemChanged(appManager.getIndex());
        }
        try {
            if (selectedApp != null) {
                // Keeps the user's filter so it can be restored after the tapped app's state is
                // re-read.
                String filter = filterType;
                filterApps("none");
                logger.info(TAG, "Updating app: " + selectedApp.getAppPackage());
                // If isAppHidden returns true for the package, its enabled and running state are
                // re-read from AppManager, appList is taken from AppManager and the saved filter
                // is applied again. Otherwise the app is removed from appList and the view resets
                // to all apps.
                if (appManager.isAppHidden(selectedApp.getAppPackage())) {
                    logger.info(TAG, "Still here, checking Enabled and Running: Location " + appManager.getIndex());
                    appManager.initNoRunList();
                    selectedApp.setEnabled(appManager.isAppEnabled(selectedApp.getAppPackage()));
                    selectedApp.setRunning(appManager.isAppRunning(selectedApp.getAppPackage()));
                    appList = appManager.getAppList();
                    adapter.notifyItemChanged(appManager.getIndex());

                    filterApps(filter);
                } else {
                    appList.remove(selectedApp);
                    filterApps("none");
                    logger.info(TAG, "App Removed");
                }
            }
            if (searchView != null && searchView.getQuery() != "") {
                logger.info(TAG, "SearchView Query: " + searchView.getQuery());
                // Re-submits the query so the search results reflect the refreshed app states.
                searchView.setQuery(searchView.getQuery(), true);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception ue) {
            logger.info(TAG, "ONResume: " + ue);
        }
    }

    /**
     * App Detail page Popup
     */
    private void showAppPopup() {
        // Builds an untitled dialog with the theme's screenColor as background and content width,
        // showing the tapped app's icon and its name followed by the loading text. It is stored in
        // popupDialog so that onResume and onStop can dismiss it, and selectedApp must be set
        // first.
        try {
            popupDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View appPopupLayout = inflater.inflate(R.layout.popup_list, findViewById(android.R.id.content), false);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(appPopupLayout);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            // With resolveRefs true, a reference is followed to its final value, so
            // typedValue.data holds the color int used below.
            theme.resolveAttribute(R.attr.screenColor, typedValue, true);
            @ColorInt int color = typedValue.data;

            Objects.requireNonNull(popupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            popupDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
            // set icon
            ImageView imgIcon = appPopupLayout.findViewById(R.id.imgApp);
            imgIcon.setVisibility(View.VISIBLE);
            imgIcon.setImageDrawable(selectedApp.getIcon());

            // Update the text view
            TextView appText = appPopupLayout.findViewById(R.id.txtData);
            String label;
            label = String.format(Locale.US, "%s %s", selectedApp.getAppName(), getString(R.string.loading));
            appText.setText(label);
            appText.setVisibility(View.VISIBLE);

            popupDialog.show();
        } catch (NullPointerException e) {
            logger.warn(TAG, "showPopup:" + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Each branch opens a screen or dialog, and every path ends in the superclass call. A
            // NullPointerException, for example when filteredList is still null, is only logged.
            int id = item.getItemId();
            Intent intent;
            if (id == R.id.action_about_app) {
                intent = new Intent(this, About.class);
                startActivity(intent);
            } else if (id == R.id.action_manager_import) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_manager_import");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ImportPackages");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showImportDialog();
            } else if (id == R.id.action_manager_export) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_manager_export");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ExportPackages");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showExportDialog();
            } else if (id == R.id.enableAllApps) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_enable_all_apps");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "EnableAllApps");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Enable-all runs only after the user confirms, and the negative button just
                // closes the dialog.
                new AlertDialog.Builder(this).setTitle(getString(R.string.appEnable)).setMessage(getString(R.string.appEnabledAllConfirm))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes),
                                (dialog, id1) -> enableAllPackages())
                        .setNegativeButton(getString(R.string.no),
                                (dialog, id1) -> {
                                    // cancel
                                }).show();

            } else if (id == R.id.disableAppShown) {
                // Caps bulk disabling at 50 shown apps. For example, 50 are disabled, while 51 get
                // the too-big dialog instead.
                if (filteredList.size() <= 50) {
                    showProgress(true);
                    disableShownPackages();
                } else {
                    notifier.showDialog(getString(R.string.disableAppsShownTooBigTitle), getString(R.string.disableAppsShownTooBig));
                }
                // Shown in addition to the outcome above whenever the current view is empty.
                if (filteredList.size() < 1) {
                    notifier.showDialog(getString(R.string.disableAppsShownTooSmallTitle), getString(R.string.disableAppsShownTooSmall));
                }
            } else if (id == R.id.refreshApps) {
                // Nulling appList and passing 1 skips AppManager's in-memory list and forces a
                // fresh load.
                appList = null;
                loadPackages(1);
            } else if (id == R.id.app_help) {
                // Opens the help page with ACTION_VIEW in whatever app handles the URI.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/shield/app-manager/")));
            }
        } catch (NullPointerException e) {
            logger.exception(TAG, "onOptionsItemSelected", e);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes every entry with the package name, so duplicates are all marked. It is called from
     * the worker thread in disablePackages.
     */
    private void markAppDisabled(String packageName) {
        for (AppInfo app : appList) {
            if (app.getAppPackage().equals(packageName)) {
                app.setEnabled(false);
            }
        }
    }

    /**
     * A new bundle replaces the previous one on each call, so only the latest position is kept.
     */
    private void saveScrollState() {
        try {
            // Save RecyclerView scroll state
            savedState = new Bundle();
            Parcelable listState = Objects.requireNonNull(recyclerView.getLayoutManager()).onSaveInstanceState();
            savedState.putParcelable(recyclerStateKey, listState);
        } catch (Exception e) {
            logger.exception(TAG, "saveAppState", e);
        }
    }

    /**
     * Logs a failing setText instead of throwing, for example when a view is missing, so
     * onResponse can go on filling the other fields.
     */
    private void setTextSafe(String text, TextView viewName) {
        try {
            viewName.setText(text);
        } catch (Exception e) {
            logger.exception(TAG, "updateView", e);
        }
    }

    /**
     * Collects the disabled package names in appList order, wraps them in XML through appUtils and
     * posts them with the stored credentials. The dialog is cancelled, and progress stays visible
     * until onResponse handles the reply.
     */
    private void uploadPackageList() {
        HttpRequester r = new HttpRequester(this, this);
        List<AppInfo> packagesList = new ArrayList<AppInfo>();
        for (AppInfo app : appList) {
            if (!app.isEnabled()) {
                packagesList.add(app);
            }
        }
        String[] items = new String[packagesList.size()];
        for (int x = 0; x < packagesList.size(); x++) {
            items[x] = packagesList.get(x).getAppPackage();
        }
        r.addParam("xml", appUtils.buildDisabledPackagesXml(items));
        r.addParam("token", prefs.getAuthToken());
        r.addParam("did", prefs.getDid());
        r.addParam("username", prefs.getUsername());
        r.post(r.getBaseUrl() + "/device/xmlPackages.php", true);
        statusDialog.cancel();
        showProgress(true);
    }

    /**
     * A minimum-priority thread replaces the stored rows with the given list so the next cached
     * load can use them. A null list is skipped, and errors go to CrashLog.
     */
    private void saveApps(final ArrayList dbAppList) {
        Thread s = new Thread() {

            @Override
            public void run() {
                CrashLog.logDebug(TAG, "Save Apps");
                try {
                    if (dbAppList != null) {
                        // Add apps to database
                        AppDatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDao().replaceAll(dbAppList);
                    }
                } catch (Exception e) {
                    CrashLog.logException(TAG, "saveApps", e);
                }
            }
        };
        s.setPriority(Thread.MIN_PRIORITY);
        s.start();
    }

    @Override
    public void onResponse(NetworkResponse r) {
        try {
            logger.logDebug(TAG, "sendData Reply:" + r.decodeBody());
            // App info replies are handled only with a success code, and they are matched on
            // either info endpoint name in the URL.
            if (r.isSuccessCode() && (r.getUrl().contains("appInfo.php") || r.getUrl().contains("appInfoNew.php"))) {
                JSONObject jObjResult = appUtils.parseJson(r.decodeBody());
                Objects.requireNonNull(jObjResult);
                JSONArray json_data = jObjResult.getJSONArray("packages");
                // Only the first element of the "packages" array is used.
                JSONObject row = json_data.getJSONObject(0);
                // An appName of "?-?" takes the not-found branch, which writes the notfound text
                // into the detail view.
                if (!appUtils.getJsonValue(row, "appName").equals("?-?")) {
                    AppDescription description = new AppDescription();
                    description.setAppName(appUtils.getJsonValue(row, "appName"));
                    description.setComName(appUtils.getJsonValue(row, "comName"));
                    description.setDescription(appUtils.getJsonValue(row, "desc"));
                    description.setDeveloper(appUtils.getJsonValue(row, "dev"));
                    setTextSafe(appUtils.getJsonValue(row, "dev"), detailView.findViewById(R.id.txtDeveloper));
                    setTextSafe(appUtils.getJsonValue(row, "desc"), detailView.findViewById(R.id.txtInfo));
                    setTextSafe(appUtils.getJsonValue(row, "appName"), detailView.findViewById(R.id.list_app_name));
                    // The manage and bloat flags are string values turned into booleans by
                    // isTruthyString.
                    description.setManage(appUtils.isTruthyString(appUtils.getJsonValue(row, "manage")));
                    description.setBloat(appUtils.isTruthyString(appUtils.getJsonValue(row, "bloat")));
                    // Create a thread to do the insertion
                    Thread s = new Thread() {
                        @Override
                        public void run() {
                            long id = AppDatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDescriptionDao().insertAndGetId(description);
                            logger.info(TAG, "Insert: " + id);
                        }
                    };
                    s.start();
                    selectedApp.setDeveloper(description.getDeveloper());
                    selectedApp.setDescription(description.getDescription());
                    selectedApp.setAppName(description.getAppName());
                    // Writes the updated app back at selectedIndex, the index findAppByPackage set
                    // when the app was tapped.
                    appList.set(selectedIndex, selectedApp);
                    adapter.notifyDataSetChanged();
                } else {
                    setTextSafe(getString(R.string.notfound), detailView.findViewById(R.id.txtInfo));
                    setTextSafe(getString(R.string.notfound), detailView.findViewById(R.id.txtDeveloper));
                }
            } else if (r.getUrl().contains("/device/xmlPackages.php")) {
                showProgress(false);
                prefs.vibrate(50);
                notifier.showDialog("", getString(R.string.savedToProfile));
            } else if (r.getUrl().contains("/device/xmlLoadPackages.php")) {
                CrashLog.logDebug(TAG, "Data: " + r);
                File newfile = new File(this.getExternalFilesDir(null), "/ShieldDisabledAccount.xml");
                writeFile(newfile, r.decodeBody());
                showProgress(false);
                importPackages(newfile);
            }
        } catch (Exception e) {
            logger.logDebug(TAG, "sendData: " + e);
        }
    }

    /**
     * Dispatches clicks from the intro, export and import popups by view id. Any id not listed
     * gets a short toast, and exceptions are logged.
     */
    public void buttonClicked(View view) {
        try {
            Bundle bundle = new Bundle();
            int id = view.getId();
            if (id == R.id.app_introClose) {
                CheckBox dontShowAgain = popupDialog.findViewById(R.id.app_introDontShowCheckBox);
                if (dontShowAgain.isChecked()) {
                    // The checkbox is read only on close, so the intro stays hidden on later
                    // visits only if it is ticked at that moment.
                    prefs.putBoolean(true, "dontShowAppIntro");
                }
                popupDialog.cancel();
            } else if (id == R.id.btnSave) {
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // A path containing ".apk" copies the selected app's source file to exportFile.
                // Any other path, such as the XML set by showExportDialog, writes the disabled
                // package list instead.
                if (exportFile.toString().contains(".apk")) {
                    if (selectedApp.getSourceDir() != null) {
                        File sourceFile = new File(selectedApp.getSourceDir());
                        if (copyFile(sourceFile, exportFile)) {
                            statusDialog.cancel();
                            prefs.vibrate(50);
                            notifier.showMessage(getString(R.string.savedFile, exportFile));
                        } else {
                            prefs.vibrate(300);
                            notifier.showMessage(getString(R.string.error));
                        }
                    } else {
                        notifier.showMessage(getString(R.string.error));
                    }
                } else {
                    // The export is written to the same path that btnImportFile reads, so saving
                    // and importing round-trip through one file.
                    File newfile = new File(this.getExternalFilesDir(null), "/ShieldDisabled.xml");
                    String data = appUtils.buildDisabledPackagesXml(getDisabledPackageNames());
                    writeFile(newfile, data);
                }
            } else if (id == R.id.btnShare) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnShare");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "shareFile");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                shareFile(exportFile);
            } else if (id == R.id.btnShareOk) {
                statusDialog.dismiss();
            } else if (id == R.id.btnUpload) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnUpload");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "uploadList");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                uploadPackageList();
            } else if (id == R.id.btnImportFile) {
                File disableConfigFile = new File(this.getExternalFilesDir(null), "/ShieldDisabled.xml");
                importPackages(disableConfigFile);
            } else if (id == R.id.btnDownload) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnDownload");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "downloadList");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.event(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                downloadPackageList();
            } else {
                notifier.showToast("Not Ready Yet", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            logger.exception(TAG, "buttonClick", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing and nulling the dialog here means onResume's dismiss is skipped after a stop.
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        saveScrollState();
    }

    /**
     * Sets exportFile to out so a later share sends this file. If the file already exists,
     * createNewFile returns false and the file is deleted and created again. If that delete fails,
     * nothing is written and no message is shown. The bytes use the platform default charset.
     */
    private void writeFile(File out, String data) {
        try {
            exportFile = out;
            if (exportFile.createNewFile()) {
                FileOutputStream fileOutPut = new FileOutputStream(exportFile);
                fileOutPut.write(data.getBytes());
                fileOutPut.close();
                notifier.showMessage(getString(R.string.export_save) + exportFile.toString());
            } else {
                if (exportFile.delete()) {
                    if (exportFile.createNewFile()) {
                        FileOutputStream fileOutPut = new FileOutputStream(exportFile);
                        fileOutPut.write(data.getBytes());
                        fileOutPut.close();
                        notifier.showMessage(getString(R.string.export_save) + exportFile.toString());
                    }
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn(TAG, "can't create FileOutputStream" + e);
        } catch (IOException ioe) {
            logger.warn(TAG, "exception in createNewFile() method" + ioe);
        }
    }

    /**
     * Focus on the search box hides the filter item. Both listeners filter the whole appList, not
     * the current filter, case-insensitively on the app name (or the package when the name is
     * null) or the package. For example, "Cam" becomes "cam" and matches the name "Camera" or the
     * package "com.x.camera". An empty query matches every app.
     */
    private void setupSearch(SearchView searchView) {
        if (searchView != null) {
            searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        if (searchView.isEnabled()) {
                            if (query != null) {
                                String query_lower = query.toLowerCase();
                                ArrayList newFilteredList = new ArrayList<AppInfo>();

                                for (AppInfo appInfo : appList) {
                                    String name = appInfo.getAppPackage().toLowerCase();
                                    // A null app name falls back to the package, so the name test
                                    // never dereferences null.
                                    if (appInfo.getAppName() != null) {
                                        name = appInfo.getAppName().toLowerCase();
                                    }
                                    String text = appInfo.getAppPackage().toLowerCase();
                                    if (name.contains(query_lower) || text.contains(query_lower)) {
                                        newFilteredList.add(appInfo);
                                    }
                                }
                                filteredList = newFilteredList;
                                adapter.updateApps(newFilteredList);
                                setAppCount(adapter.getItemCount());
                                return true;
                            }
                        }
                    } catch (NullPointerException e) {
                        logger.exception(TAG, "search onQueryTextSubmit", e);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        if (searchView.isEnabled()) {
                            if (newText != null) {
                                String query_lower = newText.toLowerCase();
                                ArrayList newFilteredList = new ArrayList<AppInfo>();
                                for (AppInfo appInfo : appList) {
                                    String name = appInfo.getAppPackage().toLowerCase();
                                    if (appInfo.getAppName() != null) {
                                        name = appInfo.getAppName().toLowerCase();
                                    }
                                    String text = appInfo.getAppPackage().toLowerCase();
                                    if (name.contains(query_lower) || text.contains(query_lower)) {
                                        newFilteredList.add(appInfo);
                                    }
                                }
                                filteredList = newFilteredList;
                                adapter.updateApps(newFilteredList);
                                setAppCount(adapter.getItemCount());
                                return true;
                            }
                        } else {
                            // Returning true while the view is disabled marks the text change as
                            // handled, so no filtering runs during loading.
                            return true;
                        }
                    } catch (NullPointerException e) {
                        logger.exception(TAG, "search onQueryTextChange", e);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file, and FileOutputStream
     * truncates an existing target. It returns true only when the whole copy and both closes
     * succeed, and any exception gives false.
     */
    public boolean copyFile(File source, File target) {
        boolean flag = false;
        try {
            InputStream inputStream = new FileInputStream(source);
            OutputStream outputStream = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int length;
            while ((length = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, length);
            }
            inputStream.close();
            outputStream.close();
            flag = true;
        } catch (Exception e) {
            logger.exception(TAG, "copy", e);
        }
        return flag;
    }

    private void onSearchFocusChanged(View view, boolean hasFocus) {
        // filterItem is set in onCreateOptionsMenu, so this listener relies on the menu having
        // been created.
        filterItem.setVisible(!hasFocus);
    }

    private void setAppCount(int count) {
        TextView caption = findViewById(R.id.shield_text_heading);
        // Formats the count with the apps_count string using Locale.US digits.
        caption.setText(String.format(Locale.US, getString(R.string.apps_count), count));
    }

    public void showFilterPopup(MenuItem item) {
        // Anchors the popup to the filter item's view and sends each selection to
        // onFilterSelected.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.app_filter));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_app_manager_filter, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onFilterSelected);
        popup.show();
    }

    private void shareFile(File shareFile) {
        String authority = "com.gardelor.streamer.addon.knox.fileprovider";
        // getUriForFile builds a content URI for this app's provider authority. It throws
        // IllegalArgumentException if the file is outside the provider's configured paths.
        Uri apkUri = FileProvider.getUriForFile(this, authority, shareFile);
        if (apkUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without storage
            // permission. The MIME type comes from the content resolver.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type = getContentResolver().getType(apkUri);
            shareIntent.setDataAndType(apkUri, type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
