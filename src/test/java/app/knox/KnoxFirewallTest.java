/*
 * Tests of firewall rules through CommandActions, DomainFirewall and KnoxFirewall under
 * Robolectric. Before each test the Knox licence flag is set and the shadow DevicePolicyManager
 * reports the AdminReceiver as active; after each test the database is closed. Rules are listed
 * with DomainFirewall.getAllFirewallRules, run through AdTables.offMain.
 */
package app.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.firewall.DomainFirewallTest.closeDatabase;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.offMain;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import app.firewall.DomainFirewall;
import app.firewall.FirewallRuleEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KnoxFirewallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, AdminReceiver.class);

    @Before
    public void knoxLicensedAndAdminActive() {
        new ShieldPreferences(context).setKnoxValid(true);
        // The shadow holds the admin state per test, so the test that removes it affects only
        // itself.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    @After
    public void forgetDatabase() throws Exception {
        // Reuses the close helper from DomainFirewallTest, so each test opens its own database.
        closeDatabase(context);
    }

    private List<FirewallRuleEntry> rules() throws Exception {
        return offMain(() -> new DomainFirewall(context).getAllFirewallRules());
    }

    @Test
    public void appNetworkRuleReplacesTheAppsRulesIsListedAndCleared() throws Exception {
        CommandActions actions = new CommandActions(context);
        assertTrue(actions.restrictAppPermission("com.example.app", 3));
        // After the calls with 3 and with 1, two rules are expected, each of type 2, with the
        // package stored as the domain.
        assertTrue(actions.restrictAppPermission("com.example.app", 1));

        List<FirewallRuleEntry> listed = rules();
        assertEquals(2, listed.size());
        for (FirewallRuleEntry rule : listed) {
            assertEquals(2, rule.getRuleType());
            assertEquals("com.example.app", rule.getDomain());
        }

        assertTrue(actions.restrictAppPermission("com.example.app", 0));
        assertTrue(rules().isEmpty());
        // 0 clears every rule for the package, and 4 is refused with false.
        assertFalse(actions.restrictAppPermission("com.example.app", 4));
    }

    @Test
    public void singleDomainRuleForAllAppsIsListedAndDeletable() throws Exception {
        DomainFirewall firewall = new DomainFirewall(context);
        // Returns 0 on success for a one-domain list.
        assertEquals(0, firewall.addAdDomains(new ArrayList<>(Arrays.asList("tracker.example"))));

        List<FirewallRuleEntry> listed = rules();
        assertEquals(1, listed.size());
        assertEquals("tracker.example", listed.get(0).getAppName());
        // For this rule getAppName holds the tracker domain and getDomain holds "*", matching the
        // test's name: one domain for all apps.
        assertEquals("*", listed.get(0).getDomain());
        new ShieldPreferences(context).setBundleFwRules(true);
        assertEquals("tracker.example", rules().get(0).getAppName());
        // With the bundle flag on, the single rule lists the same way; the flag is turned off
        // again after the check.
        new ShieldPreferences(context).setBundleFwRules(false);

        // Deletion is keyed by the value that getAppName returned.
        assertEquals(0, firewall.removeDomain(listed.get(0).getAppName()));
        assertTrue(rules().isEmpty());
    }

    @Test
    public void withoutAnActiveAdminRulesAreRefusedWithThree() throws Exception {
        // Only the admin is removed; the licence flag from the setup stays set.
        context.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
        KnoxFirewall firewall = new KnoxFirewall(context);

        assertEquals(3, firewall.addDomains(new ArrayList<>(Arrays.asList("tracker.example"))));
        assertEquals(3, firewall.removeDomainList(new ArrayList<>(Arrays.asList("tracker.example"))));
        assertFalse(firewall.setAppNetworkAccess("com.example.app", 3, "*", "*"));
        // With no admin, both the add and the remove return 3, the app-rule call returns false,
        // and the rule list is null instead of empty.
        assertNull(offMain(firewall::getFirewallRules));
    }

    @Test
    public void adBlockWithAnEmptyListIsRefusedWithTwo() {
        // The admin is active here, so the 2 comes from the empty list alone.
        assertEquals(2, new KnoxFirewall(context).enableAdBlock(new ArrayList<>()));
    }
}
