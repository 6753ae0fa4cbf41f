/*
 * Shows details for one installed app: icon, package name, path, version, enabled state, usage and
 * storage figures, install and update times, installer and deep links. onCreate builds the helpers
 * from a context, then onCreateView binds the views and starts two worker threads: UsageLoader for
 * usage figures and the stored description, and loadInstallInfo for package manager data and deep
 * links. Each worker posts its results to the main looper. When no stored description exists,
 * populateField sends an HTTP request; onResponse then fills the fields, stores an AppDescription
 * on another thread and copies the values into appRecord. A broadcast receiver updates the state
 * label while the view exists.
 */
package app.info;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.AppManager;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.DeepLinkScanner;
import com.gardelor.streamer.addon.knox.Utils.DeviceSecurityUtils;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;
import app.data.AppInfo;

/**
 * Implements the response listener so populateField can pass this fragment to HttpRequester and
 * receive the reply in onResponse.
 */
public class AppInfoFragment extends Fragment implements HttpRequester.ResponseListener {
    private Context context;
    /**
     * The app being shown, set only by a constructor. Its fields are written by the worker threads
     * and by onResponse, and read when views are bound.
     */
    private final AppInfo appRecord;
    private AppLogger logger;
    private CommandActions usageStats;
    private View rootView;
    private ShieldPreferences settings;
    private DeviceSecurityUtils jsonHelper;
    private ClipboardManager clipboard;
    /**
     * Holds the last clip made by any copy method; each long press overwrites it.
     */
    private ClipData clipData;
    /**
     * Raw list filled on the loadInstallInfo thread through setDeepLinks. It stays null until
     * then, and getDeepLinksText turns the resulting exception into the not-found text.
     */
    private List deepLinks;

    // Updates the state label when an enable/disable broadcast arrives
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // rootView is set in onCreateView; a broadcast that arrives before that fails
                    // here, and the exception is swallowed below.
                    TextView txtState = rootView.findViewById(R.id.txtState);
                    String manage = bundle.getString("manage");

                    // Only the values "disabled" and "enabled" change the label; any other value
                    // leaves it as it is. For "disabled", owner or root settings show the disabled
                    // text, otherwise the prevented text.
                    if (manage.equals("disabled")) {
                        if (settings.isOwner() || settings.isRoot()) {
                            txtState.setText(R.string.appDisabled);
                        } else {
                            txtState.setText(getString(R.string.appPrevented));
                        }
                        txtState.setTextColor(AppInfoFragment.this.context.getColor(R.color.enabled_red));
                    } else if (manage.equals("enabled")) {
                        txtState.setText(R.string.appEnabled);
                        txtState.setTextColor(AppInfoFragment.this.context.getColor(R.color.enabled_green));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Fragments need a no-argument constructor so the system can recreate them; this one shows an
     * empty AppInfo.
     */
    public AppInfoFragment() {

        this.appRecord = new AppInfo();
    }

    /**
     * The record is held only in a field, not in the arguments bundle, so a fragment recreated by
     * the system goes through the no-argument constructor instead.
     */
    public AppInfoFragment(AppInfo appRecord) {

        this.appRecord = appRecord;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the fragment's context first and falls back to the activity's application context.
        // Every helper built below takes whichever one is chosen.
        if (getContext() != null) {
            context = getContext();
        } else if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        this.logger = new AppLogger(context);
        this.usageStats = new CommandActions(context);
        this.settings = new ShieldPreferences(context);
        this.jsonHelper = new DeviceSecurityUtils(context);
        // Shared by all the copy methods.
        this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_app_info, container, false);
        // The receiver is registered each time the view is created and unregistered in
        // onDestroyView.
        if (getActivity() != null) {
            // Only broadcasts carrying exactly this action name reach stateReceiver.
            IntentFilter filter = new IntentFilter("ShieldxActionFragment");
            getActivity().registerReceiver(stateReceiver, filter);
        }

        if (myView != null) {
            try {
                // Kept so the receiver and onResponse can look up views later. It is assigned
                // before any lookup that could throw, so it is set even if binding fails partway.
                rootView = myView;
                AppManager appManager = AppManager.getInstance();
                ImageView appIcon = myView.findViewById(R.id.appIcon);
                TextView appName = myView.findViewById(R.id.list_app_name);
                TextView comName = myView.findViewById(R.id.list_app_ComName);
                TextView state = myView.findViewById(R.id.txtState);
                TextView developer = myView.findViewById(R.id.txtDeveloper);
                TextView version = myView.findViewById(R.id.txtVersion);
                TextView storage = myView.findViewById(R.id.txtStorage);
                TextView ram = myView.findViewById(R.id.txtRam);
                TextView path = myView.findViewById(R.id.txtPath);
                TextView description = myView.findViewById(R.id.txtInfo);
                TextView usage = myView.findViewById(R.id.txtPerMonth);
                TextView txtInstallTime = myView.findViewById(R.id.txtInstallTime);
                TextView txtUpdateTime = myView.findViewById(R.id.txtUpdateTime);
                TextView txtInstaller = myView.findViewById(R.id.txtInstaller);
                TextView txtDeepLinks = myView.findViewById(R.id.txtDeepLinks);

                // Each long press copies the field's current text. A copy made before the worker
                // threads finish therefore gets the placeholder text.
                appName.setOnLongClickListener(view -> copyAppName(appName, view));
                comName.setOnLongClickListener(view -> copyComName(comName, view));
                developer.setOnLongClickListener(view -> copyDeveloper(developer, view));
                version.setOnLongClickListener(view -> copyVersion(version, view));
                path.setOnLongClickListener(view -> copyPath(path, view));
                description.setOnLongClickListener(view -> copyInfo(description, view));
                usage.setOnLongClickListener(view -> copyMonthly(usage, view));
                txtInstallTime.setOnLongClickListener(view -> copyInstallTime(txtInstallTime, view));
                txtUpdateTime.setOnLongClickListener(view -> copyUpdateTime(txtUpdateTime, view));
                txtInstaller.setOnLongClickListener(view -> copyInstaller(txtInstaller, view));
                txtDeepLinks.setOnLongClickListener(view -> copyDeepLinks(txtDeepLinks, view));

                appIcon.setImageDrawable(appRecord.getIcon());
                // Usage figures and the stored description load on a background thread. The thread
                // posts back to the main thread and reads strings through context, so it may finish
                // after the fragment is detached.
                new UsageLoader(this, appManager, usage, storage, ram, appName, developer, description).start();
                // These three fields come straight from the record and are set at once; the others
                // wait for the worker threads.
                comName.setText(appRecord.getAppPackage());
                path.setText(appRecord.getSourceDir());
                version.setText(appRecord.getVersion());

                // Enabled shows green. Otherwise the prevented text is shown only when the
                // settings check passes and usageStats reports the package as not allowed to run;
                // in every other disabled case the disabled text is shown, in red.
                if (appRecord.isEnabled()) {
                    state.setText(R.string.appEnabled);
                    state.setTextColor(ContextCompat.getColor(context, R.color.enabled_green));
                } else {
                    if (settings.isKnoxValid() && !usageStats.isAllowedToRun(appRecord.getAppPackage())) {
                        state.setText(getString(R.string.appPrevented));
                    } else {
                        state.setText(R.string.appDisabled);
                    }
                    state.setTextColor(ContextCompat.getColor(context, R.color.enabled_red));
                }
                // Only in owner mode are the button labels set here.
                if (settings.isOwner()) {
                    Button enable = myView.findViewById(R.id.btnEnable);
                    Button disable = myView.findViewById(R.id.btnDisable);
                    enable.setText(getText(R.string.appEnable));
                    disable.setText(getText(R.string.appDisable));
                }
                // Started after the fields above are set, so its posted results replace the
                // placeholder text in the install, update, installer and deep link views.
                loadInstallInfo(appRecord.getAppPackage(), txtInstallTime, txtUpdateTime, txtInstaller, txtDeepLinks);
                appManager.getCertificate(appRecord.getAppPackage());
            } catch (Exception e) {
                // Any failure while binding is logged, and the partly filled view is still
                // returned.
                logger.logException("shieldx_appInfoFrag", "onCreateView", e);
            }
        }

        return myView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. If registration was skipped because there
        // was no activity, unregistering throws; that exception is printed and ignored.
        if (stateReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from UsageLoader.fillViews on the main thread when no stored description is found.
     * With no description on the record, it shows loading text and requests one, and the reply
     * arrives in onResponse. Otherwise it only logs the existing description. fillViews sets the
     * checking text right after this call, replacing the loading text.
     */
    private void populateField(AppInfo appRecord, TextView developerView, TextView infoView) {
        if (appRecord.getDescription() == null || appRecord.getDescription().equals("")) {
            logger.logWarning("shieldx_appInfoFrag", "populateField Need Description");
            developerView.setText(R.string.loading);
            infoView.setText(R.string.loading);
            HttpRequester httpRequester = new HttpRequester(context, this);
            try {
                // Package, app name and username are each URL-encoded as UTF-8. For example,
                // package com.example.app with name My App gives c=com.example.app&a=My+App.
                String url = httpRequester.getBaseUrl() + "/update/appInfoNew.php?" + "c=" + URLEncoder.encode(appRecord.getAppPackage(), "UTF-8") + "&a=" + URLEncoder.encode(appRecord.getAppName(), "UTF-8") + "&u=" + URLEncoder.encode(settings.getUsername(), "UTF-8");
                httpRequester.get(url, true);
            } catch (UnsupportedEncodingException e) {
                logger.logException("shieldx_appInfoFrag", "populateField", e);
            } catch (NullPointerException e) {
                // A null package, name or username makes URLEncoder throw here, so the problem is
                // logged and no request is sent.
                logger.logWarning("shieldx_appInfoFrag", "oh no I was null: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_appInfoFrag", "populateField: General Error ", e);
            }
        } else {
            logger.logWarning("shieldx_appInfoFrag", "populatefield desc:" + appRecord.getDescription());
        }
    }

    public void buttonClicked(View caller) {
    }

    /**
     * All the copy methods work the same way. Each copies its view's text as a plain-text clip
     * labelled "text", calls settings.vibrate(50), and returns true so Android treats the long
     * press as consumed and no click follows.
     */
    private boolean copyAppName(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyComName(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    /**
     * Copies the deep links as displayed: one per line with a trailing newline, or the not-found
     * text.
     */
    private boolean copyDeepLinks(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyDeveloper(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyVersion(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyPath(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyInfo(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyMonthly(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyInstallTime(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyUpdateTime(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    private boolean copyInstaller(TextView t, View copyButton) {
        clipData = ClipData.newPlainText("text", t.getText().toString());
        clipboard.setPrimaryClip(clipData);
        settings.vibrate(50);
        return true;
    }

    /**
     * Queries DeepLinkScanner and the package manager on a new thread and writes the results into
     * deepLinks and appRecord. bindViews then runs on the main looper to show them.
     */
    public void loadInstallInfo(String app, TextView txtInstallTime, TextView txtUpdateTime, TextView txtInstaller, TextView txtDeepLinks) {
        new Thread() {

            @Override
            public void run() {
                try {
                    DeepLinkScanner deepLinkScanner = new DeepLinkScanner();
                    // getActivity() is read on the worker thread and returns null if the fragment
                    // is no longer attached.
                    setDeepLinks(deepLinkScanner.getDeepLinks(getActivity(), app));

                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(app, 0);
                    // On Android 11 (API 30) and later, the installer is the initiating package
                    // from getInstallSourceInfo; older versions use getInstallerPackageName.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        appRecord.setInstallSource(context.getPackageManager().getInstallSourceInfo(packageInfo.packageName).getInitiatingPackageName());
                    } else {
                        appRecord.setInstallSource(context.getPackageManager().getInstallerPackageName(packageInfo.packageName));
                    }
                    appRecord.setAppInstall(packageInfo.firstInstallTime);
                    appRecord.setAppUpdate(packageInfo.lastUpdateTime);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package no longer exists, appRecord keeps its earlier install values,
                    // and bindViews still shows them.
                    logger.logInfo("shieldx_appInfoFrag", "setTimeAndInstall: " + e);
                }

                // The post comes after the try block, so it also runs after a
                // NameNotFoundException.
                new Handler(Looper.getMainLooper()).post(() -> bindViews(txtInstallTime, txtUpdateTime, txtInstaller, txtDeepLinks));
            }

            private void bindViews(TextView txtInstallTime, TextView txtUpdateTime, TextView txtInstaller, TextView txtDeepLinks) {
                // Both timestamps are formatted by jsonHelper.formatTime with the same pattern,
                // and the installer package is turned into a display name by getInstallerName.
                txtInstallTime.setText(jsonHelper.formatTime(appRecord.getAppInstall(), "MMMM dd, yyyy HH:mm"));
                txtUpdateTime.setText(jsonHelper.formatTime(appRecord.getAppUpdate(), "MMMM dd, yyyy HH:mm"));
                txtInstaller.setText(jsonHelper.getInstallerName(appRecord.getInstallSource()));
                txtDeepLinks.setText(getDeepLinksText());
            }
        }.start();
    }

    /**
     * Only replies whose URL contains appInfo.php or appInfoNew.php are handled; other replies are
     * only logged. The first element of the packages array is read. A null parse result, a missing
     * array or an empty array throws and is logged at info level.
     */
    @Override
    public void onResponse(NetworkResponse response) {
        try {
            logger.logInfo("shieldx_appInfoFrag", "sendData Reply:" + response.decodeBody());
            if (response.getUrl().contains("appInfo.php") || response.getUrl().contains("appInfoNew.php")) {

                JSONObject jsonObject = jsonHelper.parseJson(response.decodeBody());
                Objects.requireNonNull(jsonObject);
                JSONArray packagesArray = jsonObject.getJSONArray("packages");
                JSONObject packageData = packagesArray.getJSONObject(0);

                // An appName of "?-?" means no record: developer and description show the
                // not-found text, and nothing is stored.
                if (!jsonHelper.getJsonValue(packageData, "appName").equals("?-?")) {
                    AppDescription description = new AppDescription();
                    description.setAppName(jsonHelper.getJsonValue(packageData, "appName"));
                    description.setComName(jsonHelper.getJsonValue(packageData, "comName"));
                    description.setDescription(jsonHelper.getJsonValue(packageData, "desc"));
                    description.setDeveloper(jsonHelper.getJsonValue(packageData, "dev"));

                    // The views are filled with the same values that go into the description
                    // object.
                    updateView(jsonHelper.getJsonValue(packageData, "dev"), rootView.findViewById(R.id.txtDeveloper));
                    updateView(jsonHelper.getJsonValue(packageData, "desc"), rootView.findViewById(R.id.txtInfo));
                    updateView(jsonHelper.getJsonValue(packageData, "appName"), rootView.findViewById(R.id.list_app_name));
                    // manage and bloat arrive as strings and are stored as booleans through
                    // isTruthyString.
                    description.setManage(jsonHelper.isTruthyString(jsonHelper.getJsonValue(packageData, "manage")));
                    description.setBloat(jsonHelper.isTruthyString(jsonHelper.getJsonValue(packageData, "bloat")));
                    // The insert runs on its own thread, and the returned id is only logged.
                    new Thread() {
                        public void run() {
                            AppDatabaseProvider db = AppDatabaseProvider.getInstance(context.getApplicationContext());
                            long insertResponse = db.getDatabase().appDescriptionDao().insertAndGetId(description);
                            logger.logDebug("shieldx_appInfoFrag", "Insert: " + insertResponse);
                        }
                    }.start();
                    // Copying into appRecord means a later populateField call finds a non-empty
                    // description and skips the request.
                    appRecord.setDeveloper(description.getDeveloper());
                    appRecord.setDescription(description.getDescription());
                    appRecord.setAppName(description.getAppName());

                } else {
                    updateView(getString(R.string.notfound), rootView.findViewById(R.id.txtInfo));
                    updateView(getString(R.string.notfound), rootView.findViewById(R.id.txtDeveloper));
                }
            }
        } catch (Exception e) {
            logger.logInfo("shieldx_appInfoFrag", "sendData: " + e);
        }
    }

    /**
     * Wraps setText so that a null view from findViewById, or any other failure, is logged without
     * stopping the remaining updates in onResponse.
     */
    private void updateView(String string, TextView textView) {
        try {
            textView.setText(string);
        } catch (Exception e) {
            logger.logException("shieldx_appInfoFrag", "updateView", e);
        }
    }

    /**
     * Returns usageDisplay unchanged when either value is null or formatting fails. Otherwise it
     * appends a line with the last-use date, written as MMM dd, yyyy with US month names in the
     * device time zone, followed by the duration.
     */
    private String formatLastUsed(Long appUseDuration, String usageDisplay, Long appLastUse) {
        if (appUseDuration == null || appLastUse == null) {
            return usageDisplay;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            // Splits milliseconds into hours, minutes and seconds without zero padding. For
            // example, 3,723,000 ms gives 1:2:3, and 25 hours show as 25.
            int dSecs = (int) (appUseDuration / 1000) % 60;
            int dMins = (int) ((appUseDuration / (1000 * 60)) % 60);
            int dHrs = (int) (appUseDuration / (1000 * 60 * 60));

            return String.format(Locale.US, "%s\nLast Opened: %s Duration: %d:%d:%d", usageDisplay, sdf.format(new Date(appLastUse)), dHrs, dMins, dSecs);
        } catch (Exception e) {
            logger.logDebug("shieldx_appInfoFrag", "calcDateTime: " + e);
        }
        return usageDisplay;
    }

    /**
     * Called from bindViews after setDeepLinks has run. It joins the links, each followed by a
     * newline. An empty list, a null list or a non-string element, whose cast throws in the loop,
     * all give the not-found text.
     */
    public String getDeepLinksText() {
        try {
            if (deepLinks.size() > 0) {
                StringBuilder links = new StringBuilder();
                for (String link : (List<String>) deepLinks) {
                    links.append(link).append("\n");
                }
                return links.toString();
            }
        } catch (Exception e) {
            DebugLog.logDebug("shieldx_appInfoFrag", "getDeepLinks: " + e);
        }
        return context.getString(R.string.notfound);
    }

    /**
     * Assigned on the loadInstallInfo thread before bindViews is posted.
     */
    private void setDeepLinks(List deepLinks) {
        this.deepLinks = deepLinks;
    }

    // Loads usage figures and stored app details off the main thread
    static class UsageLoader extends Thread {
        /**
         * A static nested class that reaches the fragment's private state only through this
         * reference.
         */
        private final AppInfoFragment fragment;
        private final AppManager appManager;
        private final TextView monthlyView;
        private final TextView storageView;
        private final TextView ramView;
        private final TextView appNameView;
        private final TextView developerView;
        private final TextView infoView;

        UsageLoader(AppInfoFragment fragment, AppManager appManager, TextView monthlyView, TextView storageView, TextView ramView, TextView appNameView, TextView developerView, TextView infoView) {
            this.fragment = fragment;
            this.appManager = appManager;
            this.monthlyView = monthlyView;
            this.storageView = storageView;
            this.ramView = ramView;
            this.appNameView = appNameView;
            this.developerView = developerView;
            this.infoView = infoView;
        }

        @Override
        public void run() {
            // Monthly launch count followed by the localized monthly label.
            String monthlyLaunch = String.format(Locale.getDefault(), "%s %s", fragment.usageStats.getAppMonthlyLaunch(fragment.appRecord.getAppPackage()), fragment.context.getString(R.string.txtMonthly));
            long storageBytes = fragment.usageStats.getAppDataUsage(fragment.appRecord.getAppPackage());
            // Bytes are integer-divided by 1024 * 1024 before formatting, so 5,767,168 bytes give
            // 5 and anything under one megabyte gives 0. The #,##0 pattern adds grouping, so 1234
            // becomes 1,234.
            String storage = String.format(Locale.getDefault(), "%s %s", new DecimalFormat("#,##0").format(storageBytes / (1024 * 1024)), fragment.context.getString(R.string.appInfoMB));
            long usageBytes = fragment.usageStats.getAppUsageTime(fragment.appRecord.getAppPackage());
            // The getAppUsageTime value gets the same megabyte formatting and is shown in the RAM
            // view.
            String usage = String.format(Locale.getDefault(), "%s %s", new DecimalFormat("#,##0").format(usageBytes / (1024 * 1024)), fragment.context.getString(R.string.appInfoMB));
            // Looked up on this thread so the stored description, if there is one, is ready when
            // fillViews runs.
            AppDescription appDescription = appManager.getAppRecord(fragment.appRecord.getAppPackage());

            // Every view update is posted to the main looper, because Android views may only be
            // changed on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> fillViews(monthlyView, monthlyLaunch, storageView, storage, ramView, usage, appDescription, appNameView, developerView, infoView));
        }

        private void fillViews(TextView usageView, String monthlyLaunch, TextView storageView, String storage, TextView ramView, String usage, AppDescription appDescription, TextView appNameView, TextView developerView, TextView infoView) {
            // Combines the monthly launch text with the record's last-use time and duration.
            usageView.setText(fragment.formatLastUsed(fragment.appRecord.getUseDuration(), monthlyLaunch, fragment.appRecord.getLastUse()));
            storageView.setText(storage);
            ramView.setText(usage);
            // A stored description fills name, developer and info directly. Without one,
            // populateField may start a request, and developer and info show the checking text
            // until onResponse replaces it.
            if (appDescription != null) {
                appNameView.setText(appDescription.getAppName());
                developerView.setText(appDescription.getDeveloper());
                infoView.setText(appDescription.getDescription());
            } else {
                fragment.populateField(fragment.appRecord, developerView, infoView);
                appNameView.setText(fragment.appRecord.getAppName());
                developerView.setText(fragment.context.getString(R.string.appChecking));
                infoView.setText(fragment.context.getString(R.string.appChecking));
            }
        }
    }
}
