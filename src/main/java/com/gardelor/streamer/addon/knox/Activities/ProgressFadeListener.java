/*
 * Animator listener that animateProgress attaches to the progress view's fade; when the fade ends
 * it sets the view VISIBLE when shown and GONE otherwise.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ProgressFadeListener extends AnimatorListenerAdapter {
    final FirewallActivity owner;
    final View view;
    final boolean visible;

    ProgressFadeListener(FirewallActivity owner, View view, boolean visible) {
        super();
        this.owner = owner;
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
