/*
 * Exercises DomainFirewall under Robolectric, with the Knox licence flag and an active admin set
 * before each test. The tests cover adding and removing domain and IP rules, applying and lifting
 * ad blocking from the stored ad list, and the answer codes for a missing licence or a missing
 * list. Rules are listed inside AdTables.offMain through a fresh DomainFirewall. After each test,
 * busy shieldx_background worker threads are waited on before the database is forgotten.
 */
package app.firewall;

import static com.gardelor.streamer.addon.knox.Utils.AdTables.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.AdTables;
import com.gardelor.streamer.addon.knox.Utils.AdUpdater;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import app.data.AdEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firewall screen's jobs, called as FirewallActivity and its remove threads call them. */
@RunWith(RobolectricTestRunner.class)
public class DomainFirewallTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void knoxLicensedAndAdminActive() {
        new ShieldPreferences(context).setKnoxValid(true);
        // The shadow makes AdminReceiver's component the active admin, so DevicePolicyManager
        // reports it as active.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, AdminReceiver.class));
    }

    /** Every KnoxFirewall reads the ad list on its own worker; let those finish, then drop the database. */
    @After
    public void forgetDatabase() throws Exception {
        closeDatabase(context);
    }

    /**
     * Static and public, so it needs no instance of this test and takes the context as an
     * argument.
     */
    public static void closeDatabase(Context context) throws Exception {
        awaitFirewallWorkers();
        AdTables.forgetDatabase(context);
    }

    private static void awaitFirewallWorkers() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, so it waits about five seconds at most and then
        // returns even if a worker is still busy.
        for (int i = 0; i < 500; i++) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // shieldx_background is the name BackgroundExecutor gives its worker. An idle
                // worker sits in LinkedBlockingQueue.poll waiting for its next task, so a thread
                // of that name without poll on its stack counts as busy.
                if (thread.getKey().getName().equals("shieldx_background")
                        && !Arrays.toString(thread.getValue()).contains("LinkedBlockingQueue.poll")) busy = true;
            }
            if (!busy) return;
            Thread.sleep(10);
        }
    }

    /**
     * Answers null when there is no licence, as the test for that case asserts.
     */
    private List<FirewallRuleEntry> rules() throws Exception {
        return offMain(() -> new DomainFirewall(context).getAllFirewallRules());
    }

    private static FirewallRuleEntry row(List<FirewallRuleEntry> rules, String appName) {
        // Returns the first rule whose appName matches, or null if none does.
        for (FirewallRuleEntry rule : rules) if (appName.equals(rule.getAppName())) return rule;
        return null;
    }

    @Test
    public void domainRuleForAnAppIsListedPerDomainAndRemovedOneByOne() throws Exception {
        DomainFirewall firewall = new DomainFirewall(context);
        // 0 is the success answer; both domains are tied to the one package.
        assertEquals(0, firewall.addDomains(new ArrayList<>(Arrays.asList("tracker.example", "www.tracker.example")), "com.example.app"));

        List<FirewallRuleEntry> listed = rules();
        assertEquals(2, listed.size());
        // In a listed domain rule, appName carries the domain and domain carries the package. So
        // the www rule is found by its domain, and removeDomainForApp receives the two values in
        // that order.
        FirewallRuleEntry www = row(listed, "www.tracker.example");
        assertEquals(0, www.getRuleType());
        assertEquals("com.example.app", www.getDomain());

        assertEquals(0, firewall.removeDomainForApp(www.getAppName(), www.getDomain()));
        listed = rules();
        assertEquals(1, listed.size());
        // Removing one domain leaves the package's other domain rule in place.
        assertEquals("tracker.example", listed.get(0).getAppName());
    }

    @Test
    public void ipRuleIsAddedListedAndRemoved() throws Exception {
        DomainFirewall firewall = new DomainFirewall(context);
        assertEquals(0, firewall.addIp("203.0.113.7", "8080"));
        // Adding the same IP and port a second time answers 1, and the list below still holds only
        // one rule.
        assertEquals(1, firewall.addIp("203.0.113.7", "8080"));

        List<FirewallRuleEntry> listed = rules();
        assertEquals(1, listed.size());
        FirewallRuleEntry ip = listed.get(0);
        assertEquals(1, ip.getRuleType());
        assertEquals("8080", ip.getPort());

        // Removal takes the listed entry's appName and port.
        assertEquals(0, firewall.removeIp(ip.getAppName(), ip.getPort()));
        assertTrue(rules().isEmpty());
    }

    @Test
    public void adBlockBlocksTheStoredAdListAndLiftsIt() throws Exception {
        List<AdEntry> ads = new ArrayList<>();
        for (String domain : Arrays.asList("ads1.example", "ads2.example", "ads3.example", "ads4.example",
                "ads5.example", "ads6.example")) {
            AdEntry ad = new AdEntry();
            ad.id = ads.size() + 1;
            ad.domain = domain;
            ads.add(ad);
        }
        // The ads are stored through AdUpdater inside offMain, so getAdDomains reads them from the
        // database.
        offMain(() -> { new AdUpdater(context).insertAds(ads, 0); return null; });
        DomainFirewall firewall = new DomainFirewall(context);
        ShieldPreferences prefs = new ShieldPreferences(context);

        // All six domains go into a single rule of type 3, whose blocked list has six entries.
        assertEquals(0, (int) offMain(() -> firewall.applyAdBlock(true, firewall.getAdDomains())));
        // The test sets the adBlock flag itself, after the firewall call has answered 0.
        prefs.setAdBlock(true);
        List<FirewallRuleEntry> listed = rules();
        assertEquals(1, listed.size());
        assertEquals(3, listed.get(0).getRuleType());
        assertEquals(6, listed.get(0).getBlockedIps().size());

        assertEquals(0, (int) offMain(() -> firewall.applyAdBlock(false, firewall.getAdDomains())));
        prefs.setAdBlock(false);
        // Lifting the block with the same list removes the rule, so nothing is listed.
        assertTrue(rules().isEmpty());
    }

    @Test
    public void withoutKnoxLicenceEveryCallAnswersFiveAndListsNothing() throws Exception {
        new ShieldPreferences(context).setKnoxValid(false);
        DomainFirewall firewall = new DomainFirewall(context);

        // With knoxValid false, the three calls answer 5, and listing gives null rather than an
        // empty list.
        assertEquals(5, firewall.addIp("203.0.113.7", "80"));
        assertEquals(5, firewall.addDomains(new ArrayList<>(Arrays.asList("tracker.example")), "com.example.app"));
        assertEquals(5, firewall.applyAdBlock(true, new ArrayList<>(Arrays.asList("ads1.example"))));
        assertNull(rules());
    }

    @Test
    public void adBlockWithoutAStoredListAnswersFour() {
        // A null ad list answers 4; this call runs on the test thread without offMain.
        assertEquals(4, new DomainFirewall(context).applyAdBlock(true, null));
    }
}
