/*
 * Runs an app rule removal from onRuleAction on a worker thread. It passes the rule's domain to
 * appLock.restrictAppPermission, prunes the shared rules list on success, and posts an error
 * notice and a list refresh to the UI thread. The activity's rules list is read and changed from
 * this thread.
 */
package com.gardelor.streamer.addon.knox.Activities;

import com.gardelor.streamer.addon.knox.R;

import java.util.Iterator;

import app.firewall.FirewallRuleEntry;

/**
 * Removes a type-2 rule through restrictAppPermission. On success, every rule with the same domain is
 * dropped, not only the one at position.
 */
class RemoveAppRuleThread extends Thread {
    final FirewallActivity owner;
    final int position;
    final boolean[] failed; // Shared with the caller; read when the removal finishes

    RemoveAppRuleThread(FirewallActivity owner, int position, boolean[] failed) {
        super();
        this.owner = owner;
        this.position = position;
        this.failed = failed;
    }

    @Override
    public void run() {
        String domain = owner.rules.get(position).getDomain();
        // Removal passes block type 0, while adding uses the 1-based choices from the app popup.
        boolean success = owner.appLock.restrictAppPermission(domain, 0);
        if (success) {
            // An explicit Iterator lets rules be removed during the loop without a
            // ConcurrentModificationException.
            Iterator<FirewallRuleEntry> iterator = owner.rules.iterator();
            while (iterator.hasNext()) {
                final FirewallRuleEntry nextRule = iterator.next();
                if (nextRule.getDomain().equals(domain)) {
                    iterator.remove();
                    owner.logger.info("shieldx_firewall", "Removing: " + nextRule.getDomain());
                }
            }
        } else {
            owner.runOnUiThread(() -> showError());
        }
        // Runs after either branch; refreshRuleAt marks position as removed and resets the list.
        owner.runOnUiThread(() -> finishRemove(failed, position));
    }

    private void finishRemove(boolean[] failed, int position) {
        if (failed[0]) {
            owner.notifier.show(owner.getString(R.string.error));
        }
        owner.refreshRuleAt(position, true);
    }

    private void showError() {
        owner.notifier.show(owner.getString(R.string.error));
    }
}
