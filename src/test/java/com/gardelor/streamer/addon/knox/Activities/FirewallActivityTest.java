/*
 * Exercises the firewall screen under Robolectric against the shared test server. It adds domain,
 * IP and app rules through the add popup, searches and filters the shown rows, and deletes by long
 * press. It also checks the ad-block switch with clear-all, switches ad lists, opts in and imports
 * a CSV. setUp fills the preferences, makes AdminReceiver an active admin and installs a chat app
 * whose label the app rules and search use, then builds the activity. Work the screen starts ends
 * on other threads and in delayed main-looper tasks, so every action is followed by settle.
 * describe flattens rows into strings the assertions compare whole, and the database is forgotten
 * after each test so rules do not carry over.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static com.gardelor.streamer.addon.knox.Utils.AdTables.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AdTables;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.data.AppDatabaseProvider;
import app.firewall.DomainFirewall;
import app.firewall.FirewallAdapter;
import app.firewall.FirewallRuleEntry;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirewallActivityTest {
    /**
     * One server wraps the whole class rather than each test.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(app);
    /**
     * Rebuilt by setUp for every test.
     */
    private FirewallActivity activity;

    @Before
    public void setUp() throws Exception {
        prefs.setKnoxValid(true);
        prefs.setLoggedIn(true);
        prefs.setFirewallOptInAsk(true);
        prefs.setUsername("tester");
        prefs.setAuthToken("3fade876d7ad7ce0778cae6f854ac90c");
        // putString takes the value first and the key second, so this stores the value under the
        // key did.
        prefs.putString("a1b2c3d4e5f60718", "did");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // Installs com.example.chat labelled Chat Mixed; the app rules and the search resolve that
        // label to this package.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat Mixed";
        shadowOf(app.getPackageManager()).installPackage(chat);
        activity = Robolectric.buildActivity(FirewallActivity.class).setup().get();
        // Lets the screen's start-up work finish before any test touches it.
        settle();
    }

    @After
    public void forgetDatabase() throws Exception {
        // Settles first so pending work is done before AdTables.forgetDatabase drops the stored
        // rules.
        settle();
        AdTables.forgetDatabase(app);
    }

    /** Lets the executor, the request threads and the delayed switch re-enabling finish. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a real 100 ms sleep, so other threads can post their results, each
        // followed by 8 s of fake looper time that runs delayed main-thread tasks. That is about
        // one second of real time and 80 s of looper time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        }
    }

    /** The rows the screen shows. */
    private List<FirewallRuleEntry> shown() {
        // Reads rows through the adapter, not the views, so filtering and searching show up
        // without a layout pass.
        FirewallAdapter adapter = (FirewallAdapter) ((RecyclerView) activity.findViewById(R.id.firewallRules)).getAdapter();
        List<FirewallRuleEntry> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(adapter.getRule(i));
        return rows;
    }

    /** The main text of the row the screen shows at position. */
    private String rowText(int position) {
        RecyclerView list = activity.findViewById(R.id.firewallRules);
        // Creates and binds a throwaway holder of view type 0 for position, so the text is read
        // without laying out the list.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.ruleValue)).getText().toString();
    }

    private static String describe(List<FirewallRuleEntry> rows) {
        StringBuilder text = new StringBuilder();
        for (FirewallRuleEntry r : rows) text.append(r.getRuleType()).append(':').append(r.getDomain()).append('/').append(r.getAppName()).append(' ');
        return text.toString();
    }

    /** Add-rule popup: child 0 domain, 1 app, 2 IP. */
    private Dialog openAddPopup(int type) {
        // Opens the type chooser. Checking the radio child at index type and pressing btnfwType
        // swaps to that type's popup, which then becomes the latest dialog.
        activity.addRule(null);
        Dialog popup = ShadowDialog.getLatestDialog();
        RadioGroup group = popup.findViewById(R.id.rdoChoices);
        group.check(group.getChildAt(type).getId());
        activity.buttonClicked(popup.findViewById(R.id.btnfwType));
        return ShadowDialog.getLatestDialog();
    }

    private void addDomain(String domain, String appLabel) throws Exception {
        Dialog popup = openAddPopup(0);
        ((EditText) popup.findViewById(R.id.txtDomainBlock)).setText(domain);
        // A null label means all apps: the allApps box is checked instead of naming an app.
        if (appLabel == null) {
            ((CheckBox) popup.findViewById(R.id.allApps)).setChecked(true);
        } else {
            ((TextView) popup.findViewById(R.id.fwDomainApp)).setText(appLabel);
        }
        activity.buttonClicked(popup.findViewById(R.id.btnBlockDomain));
        settle();
    }

    private void addApp(String appLabel, int network) throws Exception {
        Dialog popup = openAddPopup(1);
        ((TextView) popup.findViewById(R.id.fwAppList)).setText(appLabel);
        // network picks the child of rdoBlockChoices by index; the test here only passes 0.
        RadioGroup group = popup.findViewById(R.id.rdoBlockChoices);
        group.check(group.getChildAt(network).getId());
        activity.buttonClicked(popup.findViewById(R.id.btnfwAppAdd));
        settle();
    }

    private void addIp(String ip, String port) throws Exception {
        Dialog popup = openAddPopup(2);
        ((EditText) popup.findViewById(R.id.txtIpBlock)).setText(ip);
        ((EditText) popup.findViewById(R.id.txtPortBlock)).setText(port);
        activity.buttonClicked(popup.findViewById(R.id.btnBlockIp));
        settle();
    }

    /** Filter popup item: 0 all, 1 ad, 2 app, 3 domain, 4 IP. */
    private void filter(int position) throws Exception {
        // Shows the filter popup window; once the looper has run the show, its content is a
        // ListView that is clicked by position.
        activity.showFilterPopup(null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsFiltersSearchesAndDeletesRules() throws Exception {
        // Three adds give one row each and the app add gives two type 2 rows, so five rows show
        // and the heading reads "5 " plus the rules string.
        addDomain("blocked.example", null);
        addDomain("chat.example", "Chat Mixed");
        addIp("10.0.0.1", "80");
        addApp("Chat Mixed", 0);
        assertEquals("0:*/blocked.example 0:com.example.chat/chat.example 1:*/10.0.0.1 "
                + "2:com.example.chat/* 2:com.example.chat/* ", describe(shown()));
        assertEquals("5 " + activity.getString(R.string.firewallRules),
                ((TextView) activity.findViewById(R.id.firewall_text_heading)).getText().toString());

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.firewall_toolbar)).getMenu().findItem(R.id.firewall_search).getActionView();
        // Searching by the app label keeps the three rows tied to com.example.chat.
        search.setQuery("Chat Mixed", true);
        assertEquals("0:com.example.chat/chat.example 2:com.example.chat/* 2:com.example.chat/* ", describe(shown()));

        // Filter 4 shows only the IP rule, which the search had hidden, so the filter replaces the
        // search result.
        filter(4);
        assertEquals("1:*/10.0.0.1 ", describe(shown()));
        // Long-pressing the only shown row and picking option 1 deletes it; afterwards all four
        // remaining rules show, so the filter no longer narrows the list.
        activity.onRuleLongClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals("0:*/blocked.example 0:com.example.chat/chat.example "
                + "2:com.example.chat/* 2:com.example.chat/* ", describe(shown()));
        // The database agrees with four rules, read with offMain away from the main thread.
        assertEquals(4, offMain(() -> new DomainFirewall(app).getAllFirewallRules()).size());
    }

    @Test
    public void appFieldsOpenBeforeTheAppNamesAreFetched() throws Exception {
        // Clears the private appNames field by reflection.
        Field names = FirewallActivity.class.getDeclaredField("appNames");
        names.setAccessible(true);
        names.set(activity, null); // as right after onResume, before its fetch thread ends

        // The app popup's app field must still show with no names loaded.
        assertTrue(openAddPopup(1).findViewById(R.id.fwAppList).isShown());
        CheckBox allApps = openAddPopup(0).findViewById(R.id.allApps);
        // Checking and then unchecking allApps must enable the domain popup's app text again.
        allApps.performClick();
        allApps.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.fwDomainAppTxt).isEnabled());
    }

    @Test
    public void aMalformedAddressIsRefusedWithTheInvalidIpMessage() throws Exception {
        // 300.1.2 has an octet above 255 and only three parts; the screen shows the invalidIpPort
        // toast and adds no row.
        addIp("300.1.2", "80");

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalidIpPort)));
        assertEquals("", describe(shown()));
    }

    @Test
    public void adBlockSwitchFollowsClearAll() throws Exception {
        SwitchCompat firewall = activity.findViewById(R.id.sw_firewall);
        SwitchCompat adBlock = activity.findViewById(R.id.sw_adBlock);
        // The firewall switch goes on first and the ad-block switch after it, each followed by
        // settle.
        firewall.performClick();
        settle();
        adBlock.performClick();
        settle();
        assertTrue(firewall.isChecked() && adBlock.isChecked() && prefs.isAdBlock());
        // With ad blocking on, the first row is of type 3.
        assertTrue(describe(shown()).startsWith("3:"));
        addIp("10.0.0.1", "80");
        // After the IP rule is added, row 1 is the ad row; its text is the blacklist-number string
        // filled with that row's blocked IP count.
        FirewallRuleEntry ads = shown().get(1);
        assertEquals(activity.getString(R.string.firewallBlacklistNumber, ads.getBlockedIps().size()), rowText(1));

        // Clear-all turns ad blocking off in both the switch and the preferences, and empties the
        // list.
        shadowOf(activity).clickMenuItem(R.id.firewall_clear_all_rules);
        settle();
        assertFalse(adBlock.isChecked() || prefs.isAdBlock());
        assertEquals(0, shown().size());
    }

    @Test
    public void choosingTheStableListLeavesTheSwitchesUsable() throws Exception {
        SwitchCompat firewall = activity.findViewById(R.id.sw_firewall);
        SwitchCompat adBlock = activity.findViewById(R.id.sw_adBlock);
        firewall.performClick();
        settle();

        // The stable list re-checks the ad-block switch later, so the loop polls up to 100 times
        // with 50 ms real sleeps, about 5 s in all.
        shadowOf(activity).clickMenuItem(R.id.firewall_stable);
        for (int i = 0; i < 100 && !adBlock.isChecked(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // app time stands still: no delayed re-enabling
        }
        // Both switches must be usable even though no delayed task was run.
        assertTrue(adBlock.isChecked() && firewall.isEnabled() && adBlock.isEnabled());
    }

    @Test
    public void switchesChannelsOptsInAndImportsCsv() throws Exception {
        // The beta list sets adList to 1 and fills the beta table; the stable list sets it back to
        // 0 and fills adDao with six entries.
        shadowOf(activity).clickMenuItem(R.id.firewall_beta);
        settle();
        assertEquals(1, prefs.getAdList());
        assertTrue(offMain(() -> AppDatabaseProvider.getInstance(app).getDatabase().betaAdDao().getAll()).contains("pixel.analytics.example"));
        shadowOf(activity).clickMenuItem(R.id.firewall_stable);
        settle();
        assertEquals(0, prefs.getAdList());
        assertEquals(6, offMain(() -> AppDatabaseProvider.getInstance(app).getDatabase().adDao().getAll()).size());

        shadowOf(activity).clickMenuItem(R.id.firewall_opt_in);
        settle();
        assertTrue(prefs.isFirewallOptIn());
        boolean accepted = false;
        // Scans the Robolectric log for the server's reply to the opt-in request.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) accepted |= item.msg.contains("shieldx_firewall Response: done");
        assertTrue(accepted);

        File csv = File.createTempFile("domains", ".csv");
        Files.writeString(csv.toPath(), "import-one.example\nimport-two.example\n");
        // The CSV item starts a picker for a result. Answering it with a file URI adds one rule
        // per line, each with * in the same field as the all-apps domain rule.
        shadowOf(activity).clickMenuItem(R.id.firewall_csv);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        settle();
        String rows = describe(offMain(() -> new DomainFirewall(app).getAllFirewallRules()));
        assertTrue(rows, rows.contains("0:*/import-one.example 0:*/import-two.example"));
        csv.delete();
    }
}
