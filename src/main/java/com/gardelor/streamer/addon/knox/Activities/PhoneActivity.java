/*
 * Lists, adds and removes the call and SMS blocking rules held by a PhoneRestrictionManager. The
 * rules list is the state the methods share: reloadRules rebuilds it from PhonePolicy strings
 * split on "|", RuleListAdapter shows it, and every change goes to the blocker first, followed by
 * reloadRules and notifyDataSetChanged. Rules are added through a popup from the menu, cleared
 * from the menu, and deleted through a dialog opened by tapping or long-pressing a row. onCreate
 * must run first because it creates rules, blocker and adapter. buttonClicked reads the dialog and
 * view that the last showPopup call stored.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.PhonePolicy;
import com.gardelor.streamer.addon.knox.Utils.RuleListAdapter;
import com.gardelor.streamer.addon.knox.Utils.PhoneRule;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import app.knox.PhoneRestrictionManager;

public class PhoneActivity extends BaseActivity {

    /**
     * These hold the most recent popup built by showPopup, and buttonClicked reads its controls.
     */
    private Dialog popupDialog;
    private View popupView;
    private ArrayList<PhoneRule> rules;
    private RecyclerView rulesView;
    /**
     * Only assigned in onCreate when the first reloadRules succeeds; later refreshes call
     * notifyDataSetChanged on it.
     */
    private RecyclerView.Adapter adapter;
    private PhoneRestrictionManager blocker;

    /**
     * Placeholder row with id, type and action 0 and the firewallRuleZero text. reloadRules adds
     * it when the policy yields no rules, so the list still shows one entry.
     */
    private void addDefaultRule() {
        PhoneRule rule = new PhoneRule();
        rule.setAction(0);
        rule.setEnabled(true);
        rule.setId(0);
        rule.setValue(getString(R.string.firewallRuleZero));
        rule.setType(0);
        rules.add(rule);
    }

    /**
     * position is an index in rules, and option is the item index in the dialog from
     * onRuleLongClick: 0 is edit, 1 is delete. Only delete acts; every other option shows a toast.
     */
    private void handleRuleChoice(int position, DialogInterface dialog, int option) {
        switch (option) {
            case 1:
                this.deleteRule(this.rules.get(position));
                break;
            default:
                notifier.showToast(this.getString(R.string.notWorking));
        }
    }
    /**
     * Clears rules and rebuilds it from eight policy strings in a fixed order, one enabled
     * PhoneRule per non-empty piece. The codes given as action/id/type are: outgoing call 1/1/1,
     * incoming call 1/1/2, SMS limit 2/1/1, call limit 2/1/2, outgoing SMS 1/2/1, incoming SMS
     * 1/2/2, allowed numbers 2/2/1, blocked numbers 2/2/2. Any exception is logged, returns false,
     * and leaves rules with whatever was added up to that point.
     */
    private boolean reloadRules() {
        try {
            PhonePolicy policy = new PhonePolicy(getApplicationContext());
            rules.clear();
            for (String rule : splitRules(policy.getOutgoingCallRule())) {
                // A null source and an empty source both come back from splitRules as {""}, so
                // this check is what keeps blank rows out.
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(1);
                    tmp.setEnabled(true);
                    tmp.setId(1);
                    tmp.setValue(rule);
                    tmp.setType(1);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getIncomingCallRule())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(1);
                    tmp.setEnabled(true);
                    tmp.setId(1);
                    tmp.setValue(rule);
                    tmp.setType(2);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getSmsLimitSummary())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(2);
                    tmp.setEnabled(true);
                    tmp.setId(1);
                    tmp.setValue(rule);
                    tmp.setType(1);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getCallLimitSummary())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(2);
                    tmp.setEnabled(true);
                    tmp.setId(1);
                    tmp.setValue(rule);
                    tmp.setType(2);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getOutgoingSmsRule())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(1);
                    tmp.setEnabled(true);
                    tmp.setId(2);
                    tmp.setValue(rule);
                    tmp.setType(1);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getIncomingSmsRule())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(1);
                    tmp.setEnabled(true);
                    tmp.setId(2);
                    tmp.setValue(rule);
                    tmp.setType(2);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getAllowedNumbers())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(2);
                    tmp.setEnabled(true);
                    tmp.setId(2);
                    tmp.setValue(rule);
                    tmp.setType(1);
                    rules.add(tmp);
                }
            }
            for (String rule : splitRules(policy.getBlockedNumbers())) {
                if (!rule.equals("")) {
                    PhoneRule tmp = new PhoneRule();
                    tmp.setAction(2);
                    tmp.setEnabled(true);
                    tmp.setId(2);
                    tmp.setValue(rule);
                    tmp.setType(2);
                    rules.add(tmp);
                }
            }
            // The default rule is only added when all eight sources gave nothing.
            if (rules.size() < 1) {
                addDefaultRule();
            }
            return true;
        } catch (Exception e) {
            logger.logException("shieldx_phoneActivity", "loadRules", e);
            return false;
        }
    }

    /**
     * Builds a new untitled dialog each time and overwrites popupDialog and popupView. Passing the
     * content root with attachToRoot false gives the layout its parent parameters without adding
     * it to the screen. Only a NullPointerException, for example from a missing window, is caught
     * and logged.
     */
    private void showPopup(int resId) {
        try {
            TypedValue tv = new TypedValue();
            int color;
            this.popupDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            this.popupView = inflater.inflate(resId, findViewById(android.R.id.content), false);
            this.popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.popupDialog.setContentView(this.popupView);
            // With resolveRefs true, tv.data holds the colour value that screenColor points to in
            // the current theme.
            getTheme().resolveAttribute(R.attr.screenColor, tv, true);
            color = tv.data;
            Objects.requireNonNull(this.popupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            // The attributes object is changed in place, so the wrap-content width only takes
            // effect because show() runs afterwards.
            this.popupDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.popupDialog.show();
        } catch (NullPointerException e) {
            logger.logError("shieldx_phoneActivity", "showPopup:" + e);
        }
    }
    /**
     * Splits a policy string on a literal "|", so "123|456" gives ["123", "456"]. Pattern.quote is
     * needed because a bare "|" regex matches the empty string and would split between every
     * character. A null source or a failure returns {""}, and String.split drops trailing empty
     * pieces.
     */
    private String[] splitRules(String source) {
        String[] fail = {""};
        if (source == null) {
            return fail;
        }
        try {
            String regex = "|";
            return source.split(Pattern.quote(regex));
        } catch (Exception e) {
            logger.logException("shieldx_phoneActivity", "splitString", e);
            return fail;
        }
    }
    /**
     * Opens the add-rule popup; the MenuItem parameter is not read.
     */
    public void addRule(MenuItem e) {
        showPopup(R.layout.popup_add_phone_rule);
        logger.logEvent("phonePopup", "showPhoneRule", "menu");
    }
    /**
     * Reacts only to the popup's confirm button. Radio index 1 means allow, which adds an
     * exception pattern stored as type 2. Any other index means block, which adds a restriction
     * stored as type 1. The phone and message boxes choose id 1 for calls and id 2 for SMS, and a
     * rule is only added when the blocker call returns true.
     */
    public void buttonClicked(View view) {
        if (view.getId() == R.id.btnPhoneType) {
            try {
                PhoneRule temp = new PhoneRule();
                RadioGroup rdoGroup = this.popupDialog.findViewById(R.id.rdoChoices);
                // When no radio button is checked, the id is -1, the lookup returns null and
                // indexOfChild gives -1, so the block branch runs.
                int choice = rdoGroup.indexOfChild(rdoGroup.findViewById(rdoGroup.getCheckedRadioButtonId()));
                EditText editNumber = this.popupView.findViewById(R.id.txtNumberBlock);
                String number = editNumber.getText().toString();
                Boolean phone = ((CheckBox) this.popupView.findViewById(R.id.chkPhone)).isChecked();
                Boolean message = ((CheckBox) this.popupView.findViewById(R.id.chkMessage)).isChecked();
                if (choice == 1) {
                    logger.logDebug("shieldx_phoneActivity", "Allow: " + number + " Call: " + phone.toString() + " Messages: " + message.toString());
                    if (phone) {
                        if (blocker.addIncomingCallExceptionPattern(number)) {
                            temp.setId(1);
                            temp.setValue(number);
                            temp.setEnabled(true);
                            temp.setAction(1);
                            temp.setType(2);
                            rules.add(temp);
                            logger.logEvent("allowCall", "AddCallToAllow", "feature");
                        }
                    }
                    if (message) {
                        if (blocker.addIncomingSmsExceptionPattern(number)) {
                            temp.setId(2);
                            temp.setValue(number);
                            temp.setEnabled(true);
                            temp.setAction(1);
                            temp.setType(2);
                            rules.add(temp);
                            logger.logEvent("allowSms", "AddSmsToAllow", "feature");
                        }
                    }
                }
                else {
                    logger.logDebug("shieldx_phoneActivity", "Block: " + number + " Call: " + phone.toString() + " Messages: " + message.toString());
                    if (phone) {
                        if (blocker.addIncomingCallRestriction(number)) {
                            temp.setId(1);
                            temp.setValue(number);
                            temp.setEnabled(true);
                            temp.setAction(1);
                            temp.setType(1);
                            rules.add(temp);
                            logger.logEvent("blockCall", "AddCallToBlock", "feature");
                        }
                    }
                    if (message) {
                        if (blocker.addIncomingSmsRestriction(number)) {
                            temp.setId(2);
                            temp.setValue(number);
                            temp.setEnabled(true);
                            temp.setAction(1);
                            temp.setType(1);
                            rules.add(temp);
                            logger.logEvent("blockSms", "AddSmsToBlock", "feature");
                        }
                    }
                }
                if (rules.size() < 2) {
                    rules.clear();
                }
                // reloadRules clears and rebuilds rules from the policy, so the entries added
                // above are replaced by what the policy reports now.
                reloadRules();
                adapter.notifyDataSetChanged();
                this.popupDialog.cancel();
                // Reloads once more 1200 ms later on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    reloadRules();
                    adapter.notifyDataSetChanged();
                }, 1200);
            } catch (Exception e) {
                logger.logException("shieldx_phoneActivity", "buttonClicked", e);
            }
        }
    }

    /**
     * The && chain stops at the first removal that returns false, so later kinds are not removed.
     * The list is only refreshed when all four removals succeed; otherwise an error dialog is
     * shown and the list is left as it is.
     */
    public void clearRules(MenuItem e) {
        try {
            Boolean removed = blocker.removeIncomingCallExceptionPattern() && blocker.removeIncomingCallRestriction() &&
                    blocker.removeIncomingSmsExceptionPattern() && blocker.removeIncomingSmsRestriction();
            if (removed) {
                rules.clear();
                reloadRules();
                adapter.notifyDataSetChanged();
                logger.logEvent("clearPhoneRules","clearPhoneRules","menu");
            } else {
                notifier.showDialog("", getString(R.string.error));
            }
        } catch (Exception excep) {
            logger.logException("shieldx_phoneActivity", "clearRules", excep);
        }
    }
    /**
     * rules and blocker must exist before the first reloadRules. The touch listener and adapter
     * are only attached when that load succeeds, otherwise an error dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        Toolbar phoneToolbar = findViewById(R.id.phone_toolbar);
        setSupportActionBar(phoneToolbar);
        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            logger.logException("shieldx_phoneActivity", "onCreate", e);
        }
        rules = new ArrayList<>();
        blocker = new PhoneRestrictionManager(this);
        rulesView = findViewById(R.id.phoneRules);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rulesView.setLayoutManager(layoutManager);
        if (reloadRules()) {// Set up the list once the rules have loaded
            rulesView.setLayoutManager(layoutManager);
            // A tap and a long press both open the same edit/delete dialog for the row at that
            // position.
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
            adapter = new RuleListAdapter(getApplicationContext(), rules);
            rulesView.setAdapter(adapter);
            // Makes links in the help text clickable; skipped when the layout has no such view.
            TextView help = findViewById(R.id.txtPhoneHelp);
            if (help != null) {
                help.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            notifier.showDialog(getString(R.string.error), getString(R.string.errorLoading));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.phone_menu, m);
        return super.onCreateOptionsMenu(m);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
        try {
            m.getItemId();
        } catch (Exception e) {
            logger.logException("shieldx_phoneActivity", "onOptionsSelect", e);
        }
        return super.onOptionsItemSelected(m);
    }
    /**
     * id selects calls (1) or SMS (2), and type selects restrictions (1) or exception patterns
     * (2). The rule is taken out of rules first so the re-adding loops below skip it. success only
     * reflects the removal call, not the re-adds, and a false result still refreshes the list
     * before showing an error dialog.
     */
    public void deleteRule(PhoneRule rule) {
        try {
            boolean success = false;
            rules.remove(rule);
            if (rule.getId() == 1) {
                if (rule.getType() == 1) {
                    success = blocker.removeIncomingCallRestriction();
                    // Removing clears the whole policy, so the remaining rules are set again
                    for (PhoneRule tmp : this.rules) {
                        if (tmp.getType() == 1 && tmp.getId() == 1) {
                            blocker.addIncomingCallRestriction(tmp.getValue());
                        }
                    }
                }
                else {
                    // Same remove-then-restore sequence as above, for call exception patterns: the
                    // remaining id 1, type 2 rules are added back.
                    success = blocker.removeIncomingCallExceptionPattern();
                    for (PhoneRule tmp : this.rules) {
                        if (tmp.getType() == 2 && tmp.getId() == 1) {
                            blocker.addIncomingCallExceptionPattern(tmp.getValue());
                        }
                    }
                }
            } else {
                // SMS rules (id 2) follow the same pattern through the SMS restriction and
                // exception calls of the blocker.
                if (rule.getType() == 1) {
                    success = blocker.removeIncomingSmsRestriction();
                    for (PhoneRule tmp : this.rules) {
                        if (tmp.getType() == 1 && tmp.getId() == 2) {
                            blocker.addIncomingSmsRestriction(tmp.getValue());
                        }
                    }
                }
                else {
                    success = blocker.removeIncomingSmsExceptionPattern();
                    for (PhoneRule tmp : this.rules) {
                        if (tmp.getType() == 2 && tmp.getId() == 2) {
                            blocker.addIncomingSmsExceptionPattern(tmp.getValue());
                        }
                    }
                }
            }
            // The list is rebuilt from the policy after the blocker changes, so it shows what the
            // blocker now holds.
            reloadRules();
            adapter.notifyDataSetChanged();
            if (!success) {
                notifier.showDialog("", getString(R.string.error));
            }
        } catch (Exception e) {
            this.logger.logException("shieldx_phoneActivity", "deleteRule", e);
        }
    }
    /**
     * Does nothing when the list is null or empty. An out-of-range position throws
     * IndexOutOfBoundsException on the first get, which shows an error toast and logs the
     * exception. The choice is passed to handleRuleChoice with the same position.
     */
    public void onRuleLongClick(int position) {
        try {
            if (this.rules != null) {
                if (this.rules.size() > 0) {
                    logger.logDebug("shieldx_phoneActivity", "Long Click: " + this.rules.get(position).getValue() + " Type: " + this.rules.get(position).getType());
                    String[] rulesOptions = {getString(R.string.fwEditRule), getString(R.string.fwDeleteRule)};
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle(getString(R.string.card_phone));
                    dialogBuilder.setItems(rulesOptions, (dialog, options) -> {
                        handleRuleChoice(position, dialog, options);
                    });
                    // The dialog is only shown while the activity is resumed, so none is opened
                    // over an activity that is paused or closing.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        dialogBuilder.show();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            this.notifier.showToast(this.getString(R.string.error));
            this.logger.logException("shieldx_phoneActivity", "ruleLongClick", e);
        }
    }
}
