package com.gardelor.streamer.addon.knox.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * hidden is the progress flag, so the list ends GONE when it is true and VISIBLE otherwise.
 */
class RulesFadeListener extends AnimatorListenerAdapter {
    final FirewallActivity owner;
    final View view;
    final boolean hidden;

    RulesFadeListener(FirewallActivity owner, View view, boolean hidden) {
        super();
        this.owner = owner;
        this.view = view;
        this.hidden = hidden;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
