package com.gardelor.streamer.addon.knox.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * visible is the progress flag, so the list ends GONE when it is true and VISIBLE otherwise.
 */
class RulesFadeListener extends AnimatorListenerAdapter {
    final FirewallActivity owner;
    final View view;
    final boolean visible;

    RulesFadeListener(FirewallActivity owner, View view, boolean visible) {
        super();
        this.owner = owner;
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
