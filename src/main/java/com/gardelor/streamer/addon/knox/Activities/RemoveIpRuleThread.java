/*
 * Removes an IP rule on a worker thread through domainFirewall.removeIp, keyed by the rule's app
 * name and port. Result 0 drops the list entry and any other result sets the shared failure flag;
 * the UI thread then shows any error and refreshes the row.
 */
package com.gardelor.streamer.addon.knox.Activities;

import com.gardelor.streamer.addon.knox.R;

class RemoveIpRuleThread extends Thread {
    final FirewallActivity owner;
    final int position;
    final boolean[] failed; // Set to true when the removal fails; shared with the caller

    RemoveIpRuleThread(FirewallActivity owner, int position, boolean[] failed) {
        super();
        this.owner = owner;
        this.position = position;
        this.failed = failed;
    }

    @Override
    public void run() {
        // Reads the rule by index from the activity's list on this thread, so position must still
        // match the chosen rule.
        int result =  owner.domainFirewall.removeIp(owner.rules.get(position).getAppName(), owner.rules.get(position).getPort());
        if (result == 0) {
            owner.rules.remove(position);
        } else {
            failed[0] = true;
        }
        owner.runOnUiThread(() -> showResult(failed, position));
    }

    private void showResult(boolean[] failed, int position) {
        if (failed[0]) {
            owner.notifier.show(owner.getString(R.string.error));
        }
        owner.refreshRuleAt(position, true);
    }
}
