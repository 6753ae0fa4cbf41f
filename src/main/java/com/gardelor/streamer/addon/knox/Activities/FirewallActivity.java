/*
 * Shows and edits the firewall and ad-block rules held by a DomainFirewall. Rules are loaded on a
 * BackgroundExecutor into the shared rules list, then posted to the main thread, where a
 * FirewallAdapter shows them, optionally narrowed by a type filter or a search. Two switches turn
 * the firewall and ad blocking on and off. The listening and busy flags stop programmatic
 * setChecked calls from re-running the handlers, and they lock both switches for seven seconds
 * after a change. New rules come from popup dialogs whose clicks reach buttonClicked; deletions
 * come from a long-click dialog that starts a removal thread, which changes rules and calls
 * refreshRuleAt back on the UI thread.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.Utils.CsvReader;

import app.firewall.DomainFirewall;
import app.firewall.FirewallAdapter;
import app.firewall.FirewallRuleEntry;
import threading.BackgroundExecutor;
import threading.MainThreadPoster;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The query listener methods declared here do nothing, because search goes through the anonymous
 * listener installed in setupSearch. As a ResponseListener the activity receives the reply to the
 * opt-in POST in onResponse.
 */
public class FirewallActivity extends BaseActivity implements
    SearchView.OnQueryTextListener, HttpRequester.ResponseListener {

    /**
     * When false, onFirewallToggled and onAdBlockToggled ignore switch changes. It is cleared
     * around programmatic setChecked calls so they are not taken as user input. It also stays
     * false from lockToggles until syncSwitches sets it true again.
     */
    private boolean listening = false;
    /**
     * Flipped rather than assigned by both lockToggles and endToggle, so a lock followed by its
     * delayed end returns it to its earlier value. While it is true, switch changes are ignored
     * and loadRules leaves the progress view showing.
     */
    private boolean busy = false;
    /**
     * Runs loadRules and applyAdBlockState off the main thread; their UI work goes back through
     * mainThread.
     */
    private final BackgroundExecutor executor = new BackgroundExecutor();
    private final MainThreadPoster mainThread = new MainThreadPoster();

    // DomainFirewall helper
    DomainFirewall domainFirewall;

    // Toggle switches
    SwitchCompat firewallSwitch;
    SwitchCompat adBlockSwitch;

    // Firewall rules
    ArrayList<FirewallRuleEntry> rules;
    private FirewallAdapter adapter;
    private RecyclerView rulesView;

    // Popup
    private Dialog dialog;
    private View popupView;
    /**
     * Filled by the thread that onResume starts, and read on the main thread when the app
     * autocomplete adapters are built. It is volatile so the main thread sees the new array, and
     * it is null until the first load finishes, in which case an empty array is used.
     */
    private volatile String[] appNames;


    /**
     * Shows progress, then applies or removes ad blocking on the executor. The preferences object
     * is created here on the calling thread and handed to the background task.
     */
    private void loadFirewall(final boolean enabling) {
        setProgressVisible(true);
        final ShieldPreferences settings = new ShieldPreferences(this);
        executor.execute(() -> applyAdBlockState(enabling, settings));
    }

    /**
     * The restriction is applied only when appLock.canRunApp allows the package (checked with
     * argument 4). blockType is the 1-based radio choice from the app popup. Returns false both
     * when the package is refused, after a notice, and when the restriction itself reports
     * failure.
     */
    private boolean addAppRule(int blockType, final String pkg) {
        if (this.appLock.canRunApp(pkg, 4)) {
            return this.appLock.restrictAppPermission(pkg, blockType);
        } else {
            notifier.show(getString(R.string.forbidden));
        }
        return false;
    }

    /**
     * Reads the IP and port text from the current popup and passes both as strings to
     * domainFirewall.addIp; only a result of 0 counts as success. An InvalidParameterException
     * gets the specific invalid IP/port notice, any other exception gets a generic notice and a
     * log entry, and both cases return false.
     */
    private boolean addIpRule() {
        boolean status = false;
        try {
            logger.event("blockIp", "AddIptoBlock", "button");
            EditText ipText = popupView.findViewById(R.id.txtIpBlock);
            EditText portText = popupView.findViewById(R.id.txtPortBlock);
            int result = domainFirewall.addIp(ipText.getText().toString(), portText.getText().toString());
            if (result == 0) {
                status = true;
            }
        } catch (InvalidParameterException e) {
            notifier.show(getString(R.string.invalidIpPort));
        } catch (Exception e) {
            logger.error("shieldx_firewall", "ipRule", e);
            notifier.show(getString(R.string.error));
        }
        return status;
    }

    /**
     * Adds every row read from the picked file as an ad domain rule. A failure is only logged, and
     * the list is not reloaded here.
     */
    private void addRulesFromFile(final Uri uri) {
        try {
            domainFirewall.addAdDomains(readRulesFromUri(uri));
            logger.info("shieldx_firewall", "openFile called adblock ");
        } catch (Exception e) {
            logger.warn("shieldx_firewall", "addRules: " + e);
        }
    }

    /**
     * Clears the firewall rules on a separate thread. It then posts to the UI thread
     * loadFirewall(false), an emptied local list and an adapter refresh, so the cleared state
     * shows at once. The list work must run on the UI thread because it touches the adapter.
     */
    private void clearAllRules() {
        final Thread removeAll = new Thread() {
            private void reloadAfterClear() {
                loadFirewall(false);
                if (rules != null) {
                    rules.clear();
                }
                refreshList();
            }

            @Override
            public void run() {
                domainFirewall.clearFirewallRules();
                runOnUiThread(this::reloadAfterClear);
            }
        };
        removeAll.start();
    }

    /**
     * Scheduled by lockToggles seven seconds after a switch change. It flips busy back, re-enables
     * and resyncs the switches from preferences, and hides the progress view.
     */
    private void endToggle() {
        busy = !busy;
        syncSwitches();
        setProgressVisible(false);
    }

    /**
     * Maps a filter name to a rule type code: domain 0, ip 1, app 2, ad 3. "all" hands the adapter
     * the rules list itself rather than a filtered copy. An unknown name leaves the list empty, so
     * the adapter shows nothing and the heading reads zero. Nothing happens while rules is null,
     * for example after a failed load.
     */
    private void filterRules(String type) {
        if (rules != null) {
            ArrayList list = new ArrayList();
            switch (type) {
                case "domain":
                    try {
                        for (FirewallRuleEntry rule : rules) {
                            if (rule.getRuleType() == 0)
                                list.add(rule);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.error("shieldx_firewall", "getAppPos domain", e);
                    }
                    break;
                case "ip":
                    try {
                        for (FirewallRuleEntry rule : rules) {
                            if (rule.getRuleType() == 1)
                                list.add(rule);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.error("shieldx_firewall", "getAppPos ip", e);
                    }
                    break;
                case "app":
                    try {
                        for (FirewallRuleEntry rule : rules) {
                            if (rule.getRuleType() == 2)
                                list.add(rule);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.error("shieldx_firewall", "getAppPos app", e);
                    }
                    break;
                case "ad":
                    try {
                        for (FirewallRuleEntry rule : rules) {
                            if (rule.getRuleType() == 3)
                                list.add(rule);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.error("shieldx_firewall", "getAppPos ad", e);
                    }
                    break;
                case "all":
                    try {
                        list = rules;
                    } catch (IndexOutOfBoundsException e) {
                        logger.error("shieldx_firewall", "getAppPos enabled", e);
                    }
                    break;
            }
            if (list != null) {
                adapter.setRules(list);
                setHeading(list.size());
            }
        }
    }

    /**
     * Posts the stored opt-in flag, together with the device id, token and username, from a new
     * thread. The reply arrives in onResponse, which recognises it by the firewallOptIn URL.
     */
    private void sendFirewallOptIn() {
        new Thread() {
            @Override
            public void run() {
                HttpRequester postData = new HttpRequester(FirewallActivity.this, FirewallActivity.this);
                postData.addParam("did", prefs.getDid());
                postData.addParam("token", prefs.getAuthToken());
                postData.addParam("username", prefs.getUsername());
                postData.addParam("fwOptIn", postData.boolToString(prefs.isFirewallOptIn()));
                postData.post(postData.getBaseUrl() + "/update/firewallOptIn.php", true);
            }
        }.start();
    }

    /**
     * Returns true when the query is a substring of any blocked IP of the rule; a rule whose IP
     * list is null never matches. Case is not changed here, so the search caller passes an already
     * lowercased query.
     */
    private boolean ruleMatches(FirewallRuleEntry firewallRule, String query) {
        if (firewallRule.getBlockedIps() != null) {
            for (String ipString: (List<String>) firewallRule.getBlockedIps()) {
                if (ipString.contains(query))
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs on the executor thread, so every UI change is posted. Results 0 and 1 set the switch to
     * the requested state; 4 and 5 each post their own notice; any other value shows the stored status text.
     */
    private void applyAdBlockState(final boolean enabling, final ShieldPreferences shieldPreferences) {
        logger.info("shieldx_firewall", "Before Call Firewall getAllDomains");
        // Called synchronously on this worker thread; its int result picks the branch below.
        final int result = this.domainFirewall.applyAdBlock(enabling, domainFirewall.getAdDomains());
        logger.info("shieldx_firewall", "After Call Firewall getAllDomains");

        // Stays false for results 4, 5 and every other unlisted code, so the switch shows ad
        // blocking off unless 0 or 1 came back. Example: enabling=true with result 4 posts the
        // downloading notice and leaves the switch unchecked.
        boolean switchValue = false;
        // The view is looked up here, but setChecked is posted to the main thread below.
        final SwitchCompat switchAd = findViewById(R.id.sw_adBlock);
        if (result == 5) {
            mainThread.post(this::showKnoxNeeded);
        } else if (result == 4) {
            mainThread.post(this::showDownloading);
        } else if (result == 1 || result == 0) {
            switchValue = enabling;
        } else {
            mainThread.post(() -> showAdblockStatus(shieldPreferences));
        }
        shieldPreferences.setAdBlock(switchValue);
        final boolean value = switchValue;
        // setSwitchChecked mutes listening, so this programmatic change does not start
        // onAdBlockToggled again.
        mainThread.post(() -> setSwitchChecked(switchAd, value));
        // Reloads the list so rules added or removed by applyAdBlock appear.
        reloadRules();
        shieldPreferences.setAdBlock(enabling);
    }

    /**
     * Acts only on user changes (listening) made outside a lock (busy). It flips the stored
     * firewall flag rather than reading isChecked. Turning the firewall on restores the ad-block
     * switch from preferences and enables the firewall. Turning it off unchecks ad blocking,
     * stores it as off and clears all rules. The rules reload four seconds later whether or not
     * the change was acted on.
     */
    private void onFirewallToggled(CompoundButton view, boolean isChecked) {
        logger.info("shieldx_firewall", "Firewall onCheckChanged");
        try {
            if (listening && !busy) {
                prefs.setFirewallOn(!prefs.isFirewallOn());
                if (prefs.isFirewallOn()) {
                    setSwitchChecked(adBlockSwitch, prefs.isAdBlock());
                    domainFirewall.setFirewall(true);
                } else {
                    // listening is dropped around this setChecked so that onAdBlockToggled returns
                    // early instead of starting a second load.
                    listening = false;
                    adBlockSwitch.setChecked(false);
                    listening = true;
                    prefs.setAdBlock(false);
                    domainFirewall.clearFirewallRules();
                }
                // Locks both switches for seven seconds; endToggle then resyncs them from
                // preferences.
                lockToggles();
            }
        } catch (Exception e) {
            logger.error("shieldx_firewall", "Firewall Switch", e);
        }
        new Handler().postDelayed(this::reloadRules, 4000);
    }

    /**
     * Ignores the change while a lock is active or while changes are muted. Otherwise it locks the
     * switches and enables or disables ad blocking to match the new checked state.
     */
    private void onAdBlockToggled(CompoundButton view, boolean isChecked) {
        setProgressVisible(true);
        logger.info("shieldx_firewall", "adBlock onCheckChanged: " + isChecked);
        try {
            if (busy || !listening) return;
            lockToggles();
            if (isChecked) {
                logger.event("adblock", "true", "button");
                loadFirewall(true);
            } else {
                logger.event("adblock", "false", "button");
                loadFirewall(false);
            }
        } catch (Exception e) {
            logger.error("shieldx_firewall", "adBlock Switch", e);
        }
    }

    /**
     * Runs on the main thread after loadRules. Any loaded rule marks the firewall as on in
     * preferences, and an empty list zeroes the heading. refreshList then sets the heading from
     * the adapter and reapplies the "all" filter.
     */
    private void onRulesLoaded() {
        if (rules != null && rules.size() > 0) {
            prefs.setFirewallOn(true);
        } else {
            setHeading(0);
        }
        refreshList();
    }

    /**
     * Runs on the executor and replaces the rules field with a fresh list from the firewall. A
     * null result posts an error dialog and leaves rules null, which filterRules and
     * onRuleLongClick check for. Progress is hidden only when no switch lock is active, because
     * endToggle hides it when the lock ends.
     */
    private void loadRules() {
        rules = domainFirewall.getAllFirewallRules();
        if (rules != null) {
            mainThread.post(this::onRulesLoaded);
        } else {
            mainThread.post(this::showError);
        }
        if (!busy) setProgressVisible(false);
    }

    /**
     * which is the index of the chosen option: 0 edit, 1 delete. Delete starts the removal thread
     * that matches the rule type. Types 0 to 2 run in the background and later refresh the row as
     * removed, while type 3 and the edit option only show the notWorking notice.
     */
    private void onRuleAction(int position, boolean[] failed, DialogInterface dialog, int which) {
        if (which == 1) {
            switch (rules.get(position).getRuleType()) {
                case 0:
                    new RemoveDomainRuleThread(this, position, failed).start();
                    break;
                case 1:
                    new RemoveIpRuleThread(this, position, failed).start();
                    break;
                case 2:
                    new RemoveAppRuleThread(this, position, failed).start();
                    break;
                case 3:
                    notifier.show(getString(R.string.notWorking));
                    break;
            }
            // Runs at once, before the started thread finishes, and marks the row as changed; the
            // thread's own callback later marks it as removed.
            refreshRuleAt(position, false);
        } else {
            notifier.show(getString(R.string.notWorking));
        }
    }

    /**
     * Restores the full rule list and its heading when the search view closes. Returning true
     * skips SearchView's default close handling, so onActionViewCollapsed collapses the view here.
     */
    private boolean onSearchClosed(SearchView searchView) {
        adapter.setRules(rules);
        setHeading(rules.size());
        searchView.onActionViewCollapsed();
        return true;
    }

    /**
     * Any item other than the four type items shows every rule.
     */
    private boolean onFilterSelected(MenuItem item) {
        int resource = item.getItemId();
        if (resource == R.id.firewall_rule_Ad) {
            filterRules("ad");
        } else if (resource == R.id.firewall_rule_App) {
            filterRules("app");
        } else if (resource == R.id.firewall_rule_Domain) {
            filterRules("domain");
        } else if (resource == R.id.firewall_rule_IP) {
            filterRules("ip");
        } else {
            filterRules("all");
        }
        return true;
    }

    /**
     * Cross-fades the rule list and the progress view over the platform's long animation time.
     * Visibility is set before each fade and again by the fade listeners when the fade ends. It
     * touches views, so it must run on the UI thread, where setProgressVisible posts it.
     */
    private void animateProgress(boolean show) {
        appUtils.hideKeyboardForActivity(this);
        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        View firewallList = findViewById(R.id.firewallRules);
        View firewallProgress = findViewById(R.id.firewall_progress);
        firewallList.setVisibility(show ? View.GONE : View.VISIBLE);
        firewallList.animate()
                   .setDuration(longAnimTime)
                   .alpha(show ? 0 : 1)
                   .setListener(new RulesFadeListener(this, firewallList, show));
        firewallProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        firewallProgress.animate()
                        .setDuration(longAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new ProgressFadeListener(this, firewallProgress, show));
    }

    /**
     * Starts a chooser for any openable file with request code 2, which onActivityResult matches.
     * The initial folder extra is set only on API 26 and later; the menu caller passes null.
     */
    private void openFilePicker(Uri uri) {
        // ACTION_GET_CONTENT lets the user choose a file.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Any MIME type is accepted; the content is read as CSV later.
        intent.setType("*/*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Optionally, specify a URI for the directory that should be opened in
            // the system file picker.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 2);
        logger.info("shieldx_firewall", "openFile Called");
    }

    /**
     * Shows progress, then loads the rules on the executor; loadRules posts the UI update.
     */
    private void reloadRules() {
        setProgressVisible(true);
        executor.execute(this::loadRules);
    }

    /**
     * Returns the CSV rows of the chosen file. An empty file or a read error gives a list holding
     * one empty string rather than an empty list, so the caller still receives one row.
     */
    private List readRulesFromUri(Uri uri) {
        List lines = new ArrayList();
        try {
            CsvReader reader = new CsvReader(getContentResolver().openInputStream(uri));
            lines = reader.readRows();
            if (lines.size() < 1) {
                lines.add("");
            }
        } catch (Exception e) {
            logger.warn("shieldx_firewall", "readTextFromUri: " + e);
            lines.add("");
        }
        return lines;
    }

    /**
     * Only submitting filters; onQueryTextChange returns false, so typing alone filters nothing.
     * The query and the compared rule fields are lowercased.
     */
    private void setupSearch(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    if (query != null && searchView.isEnabled()) {
                        query = query.toLowerCase();
                        ArrayList searchRules = new ArrayList();
                        // A rule is kept on its first match, checked in this order: its domain,
                        // the app name looked up from the domain, its blocked IPs, then the rule's
                        // own app name. Example: the query "Mail" becomes "mail" and keeps a rule
                        // whose domain is mail.example.net.
                        for (FirewallRuleEntry rule : rules) {

                            if (rule.getDomain().toLowerCase().contains(query))
                                searchRules.add(rule);
                            else if (appLock.getAppName(rule.getDomain()).toLowerCase().contains(query))
                                searchRules.add(rule);
                            else if (ruleMatches(rule, query))
                                searchRules.add(rule);
                            else if (rule.getAppName() != null && rule.getAppName().toLowerCase().contains(query))
                                searchRules.add(rule);
                        }
                        adapter.setRules(searchRules);
                        setHeading(searchRules.size());
                    }
                } catch (Exception e) {
                    logger.error("shieldx_firewall", "search", e);
                }
                // Returns true even after a caught error, so SearchView treats every submit as
                // handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Closing the search view restores the unfiltered list.
        searchView.setOnCloseListener(() -> onSearchClosed(searchView));
    }

    /**
     * Mutes and disables both switches, shows progress, and schedules endToggle in seven seconds.
     * Because busy is flipped, each lockToggles call must be paired with exactly one endToggle; an
     * extra call on either side inverts the flag.
     */
    private void lockToggles() {
        busy = !busy;
        listening = false;
        firewallSwitch.setEnabled(false);
        adBlockSwitch.setEnabled(false);
        setProgressVisible(true);
        new Handler().postDelayed(this::endToggle, 7000);
    }

    /**
     * Uses the plural text above 1, the zero text at 0 and the singular text otherwise, so a count
     * of 1 gives "1 " followed by the singular string. Locale.US keeps the digits in ASCII form.
     */
    private void setHeading(int rulecount) {
        TextView textView = findViewById(R.id.firewall_text_heading);
        if (rulecount > 1) {
            textView.setText(String.format(Locale.US, "%d %s", rulecount, getString(R.string.firewallRules)));
        } else if (rulecount == 0) {
            textView.setText(getString(R.string.firewallRuleZero));
        } else {
            textView.setText(String.format(Locale.US, "%d %s", rulecount, getString(R.string.firewallRule)));
        }
    }

    /**
     * Sets both switches from the stored firewall and ad-block flags with listening off, so no
     * handler runs. The ad-block check runs last and wins: with ad blocking stored as on, both
     * switches end checked and the ad-block switch enabled. listening ends true whatever its value
     * was before.
     */
    private void syncSwitches() {
        listening = false;
        firewallSwitch.setEnabled(true);
        if (prefs.isFirewallOn()) {
            firewallSwitch.setChecked(true);
            adBlockSwitch.setEnabled(true);
        } else {
            firewallSwitch.setChecked(false);
            adBlockSwitch.setChecked(true);
            adBlockSwitch.setEnabled(false);
        }
        if (prefs.isAdBlock()) {
            adBlockSwitch.setChecked(true);
            firewallSwitch.setChecked(true);
            adBlockSwitch.setEnabled(true);
        } else {
            adBlockSwitch.setChecked(false);
        }
        listening = true;
    }

    /**
     * Fills the app field of the app popup with installed app names; suggestions appear after
     * three typed characters. An empty list is used until the load started in onResume has set
     * appNames.
     */
    private void setupAppAutocomplete() {
        AutoCompleteTextView autoCompleteTextView = popupView.findViewById(R.id.fwAppList);
        autoCompleteTextView.setHint(getString(R.string.fwDomainAppHint));
        autoCompleteTextView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, appNames != null ? appNames : new String[0]));
        autoCompleteTextView.setThreshold(3);
    }

    /**
     * ruleType is the radio index chosen in the type popup: 0 domain, 1 app, 2 IP. This order
     * differs from the rule type codes used in filterRules. Any other index, including -1 for no
     * selection, opens nothing.
     */
    private void showAddRulePopup(int ruleType) {
        switch (ruleType) {
            case 0:
                showPopup(R.layout.popup_add_domain_rule);
                break;
            case 1:
                showPopup(R.layout.popup_add_app_rule);
                setupAppAutocomplete();
                break;
            case 2:
                showPopup(R.layout.popup_add_ip_rule);
                break;
        }
    }

    /**
     * Builds a new untitled dialog from the layout and keeps both the dialog and the inflated view
     * in fields that buttonClicked reads; each call replaces the previous pair. The background
     * color comes from the theme's screenColor attribute. A null window makes requireNonNull throw
     * before show, and that exception is only logged.
     */
    private void showPopup(int layoutResId) {
        try {
            dialog = new Dialog(this);

            LayoutInflater inflater = getLayoutInflater();
            // The content view is given as the parent but the view is not attached to it, so
            // layout params resolve while the dialog owns the view.
            popupView = inflater.inflate(layoutResId, findViewById(android.R.id.content), false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(popupView);

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.screenColor, typedValue, true);
            int color = typedValue.data;

            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.show();
        } catch (NullPointerException e) {
            logger.debug("shieldx_firewall", "showPopup:" + e);
        }
    }

    /**
     * Notifies the adapter and sets the heading from its count. It then reapplies the "all"
     * filter, which hands the adapter the current rules and sets the heading again.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        setHeading(adapter.getItemCount());
        filterRules("all");
    }

    /**
     * Called with deleted true from the removal threads' UI callbacks and with false from
     * onRuleAction. Both paths end with the "all" filter, which resets the adapter to the whole
     * rule list and clears any active type filter or search.
     */
    void refreshRuleAt(int position, boolean deleted) {
        if (deleted) {
            adapter.notifyItemRemoved(position);
            setHeading(adapter.getItemCount());
        } else {
            adapter.notifyItemChanged(position);
        }
        filterRules("all");
    }

    /**
     * Accepts non-empty text that contains a dot and does not start with one, and refuses any text
     * containing either of two fixed domains. Example: "example.org" passes, while ".example.org"
     * and "localhost" fail.
     */
    private boolean isValidDomain(String domain) {
        if (domain.equals("")) {
            return false;
        }
        if (domain.startsWith(".")) {
            return false;
        }
        if (domain.contains("vendor-corp.example") || domain.contains("vendor-community.example")) {
            return false;
        }
        return domain.contains(".");
    }

    // Callback for HTTP action - optIn user
    @Override
    public void onResponse(NetworkResponse response) {
        // Only the opt-in reply is logged; other responses are ignored.
        if (response.getUrl().contains("firewallOptIn")) {
            logger.info("shieldx_firewall", "Response: " + response.decodeBody());
        }
    }

    /* Popup Window */
    public void buttonClicked(View view) {
        int id = view.getId();
        if (id == R.id.btnBlockDomain) {
            logger.event("blockDomain", "AddDomaintoBlock","button");
            AutoCompleteTextView appNameView = popupView.findViewById(R.id.fwDomainApp);
            EditText domainTxt = popupView.findViewById(R.id.txtDomainBlock);
            CheckBox wwwDomain = popupView.findViewById(R.id.wwwDomain);
            CheckBox wcDomain = popupView.findViewById(R.id.wildcardDomain);
            CheckBox allApps = popupView.findViewById(R.id.allApps);
            if (isValidDomain(domainTxt.getText().toString())) {
                domainTxt.setError(null);
                List domains = new ArrayList();
                domains.add(domainTxt.getText().toString());
                if (wwwDomain.isChecked()) {
                    domains.add("www." + domainTxt.getText().toString());
                }
                if (wcDomain.isChecked()) {
                    domains.add("*." + domainTxt.getText().toString());
                }
                int result = 0;
                // With "all apps" unchecked the domains are tied to the typed app name; with it
                // checked they go through addAdDomains instead.
                if (!allApps.isChecked()) {
                    result = domainFirewall.addDomains(domains, appNameView.getText().toString());
                } else {
                    result = domainFirewall.addAdDomains(domains);
                }

                // Results 0 and 1 count as success and close the popup; 2 and above show the error
                // notice and keep the popup open for another try.
                if (result < 2) {
                    dialog.cancel();
                    reloadRules();
                } else {
                    notifier.show(getString(R.string.fwErrorAddDomain));
                }
            } else {
                logger.info("shieldx_firewall", "Invalid domain: " + domainTxt.getText().toString());
                domainTxt.setError(getString(R.string.fwInvalidDomain));
                notifier.show("Errr domain");
            }
        } else if (id == R.id.btnBlockIp) {
            if (addIpRule()) {
                dialog.cancel();
                reloadRules();
            } else {
                notifier.show(getString(R.string.error));
            }
        } else if (id == R.id.btnfwAppAdd) {
            logger.event("blockApp", "AddApptoBlock","button");
            RadioGroup radioGroup = dialog.findViewById(R.id.rdoBlockChoices);
            int radioButtonId = radioGroup.getCheckedRadioButtonId();
            View rb = radioGroup.findViewById(radioButtonId);
            // indexOfChild gives -1 when nothing is selected, so adding 1 turns it into 0, which
            // the check below rejects; the first choice becomes block type 1.
            int blockChoice = radioGroup.indexOfChild(rb) + 1;
            AutoCompleteTextView appName = popupView.findViewById(R.id.fwAppList);
            if (blockChoice >= 1) {
                if(addAppRule(blockChoice, appName.getText().toString())) {
                    notifier.show(getString(R.string.fwAddRule));
                    reloadRules();
                    dialog.cancel();
                } else {
                    notifier.show(getString(R.string.fwErrorAddDomain));
                }
            } else {
                notifier.show(getString(R.string.fwNotSelected));
            }
        } else if (id == R.id.allApps) {
            TextInputLayout appLayout = popupView.findViewById(R.id.fwDomainAppTxt);
            AutoCompleteTextView autoCompleteTextView = popupView.findViewById(R.id.fwDomainApp);
            CheckBox allAppsCB = popupView.findViewById(R.id.allApps);
            if (allAppsCB.isChecked()) {
                appLayout.setEnabled(false);
            } else {
                appLayout.setEnabled(true);
                autoCompleteTextView.setHint(getString(R.string.fwDomainAppHint));
                autoCompleteTextView.setAdapter(new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, appNames != null ? appNames : new String[0]));
                autoCompleteTextView.setThreshold(3);
            }
        } else if (id == R.id.btnfwType) {
            RadioGroup radioGroup = dialog.findViewById(R.id.rdoChoices);
            int radioButtonId = radioGroup.getCheckedRadioButtonId();
            View rb = radioGroup.findViewById(radioButtonId);
            // Zero-based index of the chosen type, or -1 if none is selected. showAddRulePopup
            // opens nothing for -1, but the type dialog is cancelled either way.
            int blockChoice = radioGroup.indexOfChild(rb);
            dialog.cancel();
            showAddRulePopup(blockChoice);
        }
    }

    /* Click and long click handler for list items */
    public void onRuleLongClick(int position) {
        try {
            if (rules != null && rules.size() > 0) {
                int index = rules.indexOf(adapter.getRule(position));
                logger.info("shieldx_firewall", "Long Click: " + rules.get(index).getDomain() + " Type: " + rules.get(index).getRuleType());
                final boolean[] failed = new boolean[1];
                failed[0] = false;

                String[] options = {getString(R.string.fwEditRule), getString(R.string.fwDeleteRule)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.firewallStatus));
                builder.setItems(options, (dialog, which) -> onRuleAction(index, failed, dialog, which));
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    builder.show();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            notifier.show(getString(R.string.error));
            logger.error("shieldx_firewall", "ruleLongClick", e);
        }
    }


    /*  Activity Result - file picker */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rules are imported only on a successful return for request code 2 with a non-null data
        // URI.
        super.onActivityResult(requestCode, resultCode, data);

        // 2 is the request code from openFilePicker.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            logger.info("shieldx_firewall", "openFile Result");
            if (data != null) {

                logger.info("shieldx_firewall", "openFile result: " + data);
                Uri uri = data.getData();
                if (uri != null) {
                    logger.info("shieldx_firewall", "openFile url: " + uri);
                    addRulesFromFile(uri);
                }
            }
        }
    }

    /**
     * domainFirewall and the switch fields must exist before reloadRules and syncSwitches run.
     * rules starts as an empty list so that onResume can build the adapter before the first load
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall);
        Toolbar toolbar = findViewById(R.id.firewall_toolbar);
        setSupportActionBar(toolbar);

        try {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            logger.error("shieldx_firewall", "onCreate", e);
        }

        // Set true here and in onResume, and false in onDestroy.
        prefs.setForegroundAdUpdate(true);
        domainFirewall = new DomainFirewall(this);

        adBlockSwitch = findViewById(R.id.sw_adBlock);
        firewallSwitch = findViewById(R.id.sw_firewall);
        firewallSwitch.setOnCheckedChangeListener(this::onFirewallToggled);
        adBlockSwitch.setOnCheckedChangeListener(this::onAdBlockToggled);

        rules = new ArrayList<>();

        rulesView = findViewById(R.id.firewallRules);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rulesView.setLayoutManager(layoutManager);
        // A tap and a long press both open the same rule options dialog.
        rulesView.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(), rulesView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onRuleLongClick(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
                onRuleLongClick(position);
            }
        }));

        // Runs only on the first visit. If ad blocking was stored as on, a disable and an enable
        // load are both queued on the executor; the opt-in question is then shown, and the stored
        // flag stops it from being asked again.
        if (!prefs.isFirewallOptInAsk()) {
            if (prefs.isAdBlock()) {
                loadFirewall(false);
                loadFirewall(true);
            }
            notifier.showDialog(getString(R.string.firewallOptInAskTitle), getString(R.string.firewallOptInAsk));
            prefs.setFirewallOptInAsk(true);
        }

        // syncSwitches runs with listening off, so setting the switches here starts no toggle
        // handler.
        reloadRules();
        syncSwitches();
    }

    /**
     * Sets up search and restores check marks from preferences: bundling, opt-in, the ad list (1
     * marks beta, any other value stable) and the improve flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.firewall_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.firewall_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        setupSearch(searchView);
        if (prefs.isBundleFwRules()) {
            menu.findItem(R.id.firewall_action_unbundled).setChecked(true);
        }
        if (prefs.isFirewallOptIn()) {
            menu.findItem(R.id.firewall_opt_in).setChecked(true);
        }
        if (prefs.getAdList() == 1) {
            menu.findItem(R.id.firewall_beta).setChecked(true);
        } else {
            menu.findItem(R.id.firewall_stable).setChecked(true);
        }
        menu.findItem(R.id.firewallImprove).setChecked(prefs.isFirewallImprove());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.setForegroundAdUpdate(false);
    }

    /**
     * Search submits go through the listener installed in setupSearch instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Stable and beta each store a list URL and index, refresh the ad domain list, then re-enable
     * ad blocking. Toggle items flip their stored flag and mirror it in the check mark. Exceptions
     * are logged, and the superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.firewall_action_unbundled) {
                prefs.setBundleFwRules(!prefs.isBundleFwRules());
                item.setChecked(prefs.isBundleFwRules());
                // The list is reloaded so it reflects the new bundling setting.
                reloadRules();
                logger.event("firewall_action_unbundled", "firewall_action_unbundled", "menu");
            } else if (id == R.id.firewall_action_about_app) {
                Intent intent = new Intent(this, About.class);
                startActivity(intent);
            } else if (id == R.id.firewall_clear_all_rules) {
                setProgressVisible(true);
                clearAllRules();
                logger.event("firewall_clear_all_rules", "firewall_clear_all_rules", "menu");
            } else if (id == R.id.firewall_stable) {
                item.setChecked(true);
                prefs.setAdUrl("/update/adUpdate.php");
                prefs.setAdList(0);
                // The ad list is updated before re-enabling, after the list URL and index have
                // changed.
                domainFirewall.updateAdDomains();
                loadFirewall(true);
                logger.event("firewall_stable", "firewall_stable", "menu");
            } else if (id == R.id.firewall_beta) {
                item.setChecked(true);
                prefs.setAdUrl("/update/adUpdate.php?b=y");
                prefs.setAdList(1);
                domainFirewall.updateAdDomains();
                loadFirewall(true);
                logger.event("firewall_beta", "firewall_beta", "menu");
            } else if (id == R.id.firewall_opt_in) {
                prefs.setFirewallOptIn(!prefs.isFirewallOptIn());
                item.setChecked(prefs.isFirewallOptIn());
                sendFirewallOptIn();
                logger.event("firewall_opt_in", "firewall_opt_in", "menu");
            } else if (id == R.id.firewall_csv) {
                openFilePicker(null);
                logger.event("firewall_csv", "firewall_csv", "menu");
            } else if (id == R.id.firewall_help) {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://vendor-community.example/shield/firewall-adblock/")));
                logger.event("firewall_help", "firewall_help", "menu");
            } else if (id == R.id.firewallImprove) {
                // The check mark takes the negation of the value before the flip, which is the new
                // stored value.
                item.setChecked(!prefs.isFirewallImprove());
                prefs.setFirewallImprove(!prefs.isFirewallImprove());
                logger.event("firewallImprove", "firewallImprove", "menu");
            }
        } catch (Exception e) {
            logger.error("shieldx_firewall", "onOptionsSelect", e);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each resume builds a new adapter over the current rules field. It also reloads the installed
     * app names on a separate thread for the autocomplete fields.
     */
    @Override
    protected void onResume() {
        super.onResume();
        prefs.setForegroundAdUpdate(true);
        adapter = new FirewallAdapter(getApplicationContext(), rules);
        rulesView.setAdapter(adapter);
        new Thread() {
            public void run() {
                appNames = appUtils.getInstalledApps();
            }
        }.start();
    }

    /**
     * The popup is anchored to the filter toolbar view, and a chosen item goes to
     * onFilterSelected.
     */
    public void showFilterPopup(MenuItem menuItem) {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.firewall_filter));
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.firewall_menu_filter, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::onFilterSelected);
        popupMenu.show();
    }

    /**
     * Sets a switch without its handler acting, by muting listening, then restores the previous
     * value rather than forcing true. It touches a view, so callers on worker threads post it to
     * the main thread.
     */
    private void setSwitchChecked(SwitchCompat switchCompat, boolean value) {
        boolean wasListening = listening;
        listening = false;
        switchCompat.setChecked(value);
        listening = wasListening;
    }

    private void showKnoxNeeded() {
        notifier.show(getString(R.string.firewallAdBlockNeedKnox));
    }

    private void showDownloading() {
        notifier.show(getString(R.string.downloadingRules));
    }

    private void showAdblockStatus(ShieldPreferences shieldPreferences) {
        notifier.show(shieldPreferences.getLastFirewallError());
    }

    private void showError() {
        notifier.showDialog("", getString(R.string.error));
    }

    /**
     * Callable from worker threads, such as loadRules on the executor, because the animation is
     * posted to the UI thread.
     */
    private void setProgressVisible(boolean show) {
        runOnUiThread(() -> animateProgress(show));
    }

    /**
     * Opens the rule type chooser; its btnfwType button leads to the popup for the chosen type.
     */
    public void addRule(MenuItem item) {
        showPopup(R.layout.popup_add_rule);
    }
}
