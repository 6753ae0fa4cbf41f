package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the main looper run (app time moves on) until the server's replies have made a condition true. */
final class Replies {
    private Replies() {
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    /** The shown dialog with this title, or null (the signature alert may be showing too). */
    static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && titleView != null && title.contentEquals(titleView.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static AlertDialog dialogTitled(String title) throws InterruptedException {
        await(() -> shownDialog(title) != null);
        return shownDialog(title);
    }
}
