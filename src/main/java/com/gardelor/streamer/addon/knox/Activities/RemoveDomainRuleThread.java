/*
 * Removes a domain rule on a worker thread. It asks domainFirewall to drop the rule and removes
 * the entry from the activity's rules list when the result is 0; otherwise it sets the shared
 * failure flag. The outcome is then posted to the UI thread, which shows an error notice on
 * failure and refreshes the list.
 */
package com.gardelor.streamer.addon.knox.Activities;

import com.gardelor.streamer.addon.knox.R;

class RemoveDomainRuleThread extends Thread {
    final FirewallActivity owner;
    final int position;
    // Set to true when the removal fails; shared with the caller
    final boolean[] failed;

    RemoveDomainRuleThread(FirewallActivity owner, int position, boolean[] failed) {
        super();
        this.owner = owner;
        this.position = position;
        this.failed = failed;
    }

    @Override
    public void run() {
        int result;

        // Wildcard rules are handled a little differently
        if (owner.rules.get(position).getDomain().equals("*")) {
            // A "*" domain is removed by app name alone; any other domain by app name and domain
            // together.
            result = owner.domainFirewall.removeDomain(owner.rules.get(position).getAppName());
        } else {
            // Normal rules
            result = owner.domainFirewall.removeDomainForApp(owner.rules.get(position).getAppName(), owner.rules.get(position).getDomain());
        }
        // Only 0 counts as success.
        if (result == 0) {
            owner.logger.info("shieldx_firewall", "Removing: " + owner.rules.get(position).getDomain() + " Size: "+ owner.rules.size());
            // Removed by index, so position must still point at the rule chosen in the dialog.
            owner.rules.remove(position);
            owner.logger.info("shieldx_firewall", " Size: "+ owner.rules.size());
        } else {
            failed[0] = true;
        }
        // The row is refreshed as removed even on failure; the error notice reports the failure.
        owner.runOnUiThread(() -> showResult(failed, position));
    }

    private void showResult(boolean[] failed, int position) {
        if (failed[0]) {
            owner.notifier.show(owner.getString(R.string.error));
        }
        owner.refreshRuleAt(position, true);
    }
}
