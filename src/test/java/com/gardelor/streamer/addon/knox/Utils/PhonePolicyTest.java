/*
 * Writes phone rules with PhoneRestrictionManager and reads them back through PhonePolicy, with
 * AdminReceiver made an active admin before every test. The licence flag is set per test. With it,
 * rules read back as '|'-joined number lists, or "" when nothing was added. Without it, reads give
 * "Error" and writes give false. One test swaps in a shadow of Knox's PhoneRestrictionPolicy that
 * throws, to check that PhonePolicy turns the refusal into a false return.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import app.knox.PhoneRestrictionManager;

import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone screen's rules: added through PhoneRestrictionManager, read back through PhonePolicy. */
@RunWith(RobolectricTestRunner.class)
public class PhonePolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void adminActive() {
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, AdminReceiver.class));
    }

    @Test
    public void blockedCallAndAllowedSmsAreReadBackInTheirLists() {
        new ShieldPreferences(context).setKnoxValid(true);
        PhoneRestrictionManager blocker = new PhoneRestrictionManager(context);
        assertTrue(blocker.addIncomingCallRestriction("+15550100"));
        assertTrue(blocker.addIncomingCallRestriction("+15550101"));
        assertTrue(blocker.addIncomingSmsExceptionPattern("+15550123"));

        PhonePolicy policy = new PhonePolicy(context);
        // Two numbers in one rule come back joined by '|' in the order added; rules nothing was
        // added to read as empty strings.
        assertEquals("+15550100|+15550101", policy.getOutgoingCallRule());
        assertEquals("+15550123", policy.getIncomingSmsRule());
        assertEquals("", policy.getIncomingCallRule());
        assertEquals("", policy.getOutgoingSmsRule());
    }

    @Test
    public void limitQueriesReadTheLimitsAndKeepTheRules() {
        new ShieldPreferences(context).setKnoxValid(true);
        PhoneRestrictionManager blocker = new PhoneRestrictionManager(context);
        assertTrue(blocker.addIncomingCallExceptionPattern("+15550100"));
        assertTrue(blocker.addIncomingCallRestriction("+15550101"));

        PhonePolicy policy = new PhonePolicy(context);
        assertFalse(policy.isCallLimitEnabled());
        assertFalse(policy.isSmsLimitEnabled());
        assertEquals("+15550100", policy.getIncomingCallRule());
        assertEquals("+15550101", policy.getOutgoingCallRule());
        // Setting an SMS limit turns only the SMS limit on; the call limit stays off.
        assertTrue(policy.setLimitOfIncomingSms(5, 20, 60));
        assertTrue(policy.isSmsLimitEnabled());
        assertFalse(policy.isCallLimitEnabled());
    }

    @Test
    public void removeBlockedNumberTakesOnlyThatNumberOff() {
        new ShieldPreferences(context).setKnoxValid(true);
        PhonePolicy policy = new PhonePolicy(context);
        assertTrue(policy.addBlockedNumber("+15550100"));
        assertTrue(policy.addBlockedNumber("+15550101"));
        // Removing one of two blocked numbers leaves the other as the whole rule, with no
        // separator left over.
        assertTrue(policy.removeBlockedNumber("+15550100"));
        assertEquals("+15550101", policy.getIncomingCallRule());
    }

    @Test
    public void withoutKnoxLicenceRulesReadAsError() {
        // No setKnoxValid here, though the admin is still active, so the licence flag alone makes
        // reads return "Error".
        PhonePolicy policy = new PhonePolicy(context);
        assertEquals("Error", policy.getOutgoingCallRule());
        assertEquals("Error", policy.getIncomingSmsRule());
        assertEquals(false, policy.addAllowedNumber("+15550100"));
    }

    /** Knox refuses the policy call, as it does when the app lacks its phone-restriction permission. */
    @Implements(PhoneRestrictionPolicy.class)
    public static class WithoutPhonePermission {
        @Implementation
        public boolean allowCopyContactToSim(boolean allow) {
            throw new SecurityException("KNOX_PHONE_RESTRICTION not granted");
        }
    }

    @Test
    @Config(shadows = WithoutPhonePermission.class,
            instrumentedPackages = "com.samsung.android.knox.restriction.PhoneRestrictionPolicy")
    public void aRefusedContactCopySettingReportsFailure() {
        new ShieldPreferences(context).setKnoxValid(true);
        // setBlockUnknownCalls reaches the refused call and reports false instead of letting the
        // SecurityException out.
        assertFalse(new PhonePolicy(context).setBlockUnknownCalls(true));
    }
}
