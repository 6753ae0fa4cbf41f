/*
 * Animator listener that sets a view's final visibility when its fade ends: VISIBLE if built with
 * visible true, otherwise GONE. The activity's animateProgress creates one for each progress
 * toggle.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    final PackageManagerActivity activity;
    final View view;
    final boolean visible;

    VisibilityAnimatorListener(PackageManagerActivity activity, View view, boolean visible) {
        this.activity = activity;
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
