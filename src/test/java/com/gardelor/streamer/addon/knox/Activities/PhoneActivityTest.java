/*
 * Tests of the phone rule screen: setup marks Knox valid and the user logged in, makes the admin
 * receiver the active device admin and opens the screen. Helpers fill the add-rule popup and pick
 * the delete entry of a rule's long-press options; checks then read PhonePolicy's four rule
 * strings and the rule list's item count. In these tests a block rule fills the outgoing call and
 * SMS strings, an allow rule the incoming ones, and several numbers in one string are joined with
 * "|".
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.PhonePolicy;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.knox.PhoneRestrictionManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneActivity activity;

    @Before
    public void setUp() {
        ShieldPreferences prefs = new ShieldPreferences(app);
        prefs.setKnoxValid(true);
        prefs.setLoggedIn(true);
        // The admin is made active before the activity is built, so the screen starts with admin
        // rights already in place.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
    }

    /** Fills the add-rule popup: child 0 of rdoChoices blocks, 1 allows. */
    private void addRule(int choice, String number, boolean call, boolean sms) {
        // The screen handlers are called directly with a null view, so they must not read the view
        // they are given.
        activity.addRule(null);
        Dialog popup = ShadowDialog.getLatestDialog();
        RadioGroup group = popup.findViewById(R.id.rdoChoices);
        // The radio child is checked through its id, so choice is an index into rdoChoices.
        group.check(group.getChildAt(choice).getId());
        ((EditText) popup.findViewById(R.id.txtNumberBlock)).setText(number);
        ((CheckBox) popup.findViewById(R.id.chkPhone)).setChecked(call);
        ((CheckBox) popup.findViewById(R.id.chkMessage)).setChecked(sms);
        activity.buttonClicked(popup.findViewById(R.id.btnPhoneType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deleteRuleAt(int position) {
        // Entry 1 of the long-press options is the one that deletes the rule.
        activity.onRuleLongClick(position);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measuring and laying out at 1000 by 4000 makes the RecyclerView create child views; without
     * it getChildAt and getChildCount find no rows.
     */
    private RecyclerView list() {
        RecyclerView view = activity.findViewById(R.id.phoneRules);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    @Test
    public void addsListsDeletesAndClearsRules() {
        // Blocking 111 fills both outgoing strings and allowing 222 fills both incoming ones,
        // giving 4 rows, the last labelled as an incoming allow.
        addRule(0, "111", true, true);
        addRule(1, "222", true, true);
        PhonePolicy policy = new PhonePolicy(app);
        assertEquals("111", policy.getOutgoingCallRule());
        assertEquals("111", policy.getOutgoingSmsRule());
        assertEquals("222", policy.getIncomingCallRule());
        assertEquals("222", policy.getIncomingSmsRule());
        RecyclerView view = list();
        assertEquals(4, view.getAdapter().getItemCount());
        TextView label = view.getChildAt(3).findViewById(R.id.phoneRuleSecondText);
        assertEquals(activity.getString(R.string.incoming_text_allow), label.getText().toString());

        deleteRuleAt(0);
        // Deleting row 0 clears the outgoing call rule 111 and leaves 3 rows.
        assertEquals("", policy.getOutgoingCallRule());
        assertEquals(3, list().getAdapter().getItemCount());

        activity.clearRules(null);
        assertEquals("", policy.getIncomingCallRule() + policy.getOutgoingSmsRule() + policy.getIncomingSmsRule());
        // After clearing, every rule string is empty, yet the adapter still holds one item.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void deletingOneRuleKeepsTheOthersOfEachList() {
        addRule(1, "201", true, false);
        addRule(1, "202", true, false);
        addRule(0, "301", false, true);
        addRule(0, "302", false, true);
        PhonePolicy policy = new PhonePolicy(app);

        deleteRuleAt(0);    // call allow 201; list: 202, 301, 302
        assertEquals("202", policy.getIncomingCallRule());
        // Outgoing SMS keeps both blocked numbers joined as "301|302".
        assertEquals("301|302", policy.getOutgoingSmsRule());

        deleteRuleAt(1);    // SMS block 301
        assertEquals("302", policy.getOutgoingSmsRule());
        // Removing 301 leaves "302" for SMS and does not touch the call lists.
        assertEquals("", policy.getOutgoingCallRule());
        assertEquals("202", policy.getIncomingCallRule());
    }

    @Test
    public void theDelayedReloadAfterAnAddShowsTheRulesSetMeanwhile() {
        addRule(1, "201", true, false);
        assertEquals(1, list().getChildCount());
        // This rule is added through the restriction manager, not through the screen, so only a
        // reload can show it.
        new PhoneRestrictionManager(app).addIncomingCallExceptionPattern("202");

        // Moving looper time on by 1200 ms runs the reload the add delayed, and the list grows
        // from 1 row to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(2, list().getChildCount());
    }
}
