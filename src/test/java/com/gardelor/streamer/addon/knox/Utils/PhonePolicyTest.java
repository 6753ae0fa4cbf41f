package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import app.knox.PhoneRestrictionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals("+15550100|+15550101", policy.getOutgoingCallRule());
        assertEquals("+15550123", policy.getIncomingSmsRule());
        assertEquals("", policy.getIncomingCallRule());
        assertEquals("", policy.getOutgoingSmsRule());
    }

    @Test
    public void withoutKnoxLicenceRulesReadAsError() {
        PhonePolicy policy = new PhonePolicy(context);
        assertEquals("Error", policy.getOutgoingCallRule());
        assertEquals("Error", policy.getIncomingSmsRule());
        assertEquals(false, policy.addAllowedNumber("+15550100"));
    }
}
