/*
 * Runs the app once under Robolectric rather than asserting anything. It follows the launch intent
 * through successive activities, stopping at the first that stays open, then dumps that screen's
 * texts and its showing dialogs' texts. It also writes one picture of the screen with the dialogs
 * centred on top. Each activity is created first, and it is started and resumed only if onCreate
 * did not finish it. settle pairs looper time with real sleeps so replies from StubServer's thread
 * can arrive. The server is stopped in finally even when a step throws.
 */
package com.gardelor.streamer.addon.knox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/**
 * The start command (README "Start"): starts the server replacement, launches the launcher activity
 * as the system would (following the screens it opens), prints the texts the screen shows and
 * writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = null;
            // The ten-hop cap ends a chain of screens that keep forwarding. The loop also ends as
            // soon as a screen stays open, because the next intent is then null.
            for (int i = 0; i < 10 && intent != null; i++) {
                // The class comes from the intent's component name. A class that is not an
                // Activity makes asSubclass throw ClassCastException.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
                shown = controller.get();
                // A screen finished in onCreate is never resumed: the system goes on to the one it opened.
                if (!shown.isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                }
                settle();
                // Only a finishing screen hands over to the activity it started, and
                // getNextStartedActivity removes that intent from the shadow's queue.
                intent = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
            }
            // This needs the package to have a launch intent; otherwise shown is still null here.
            System.out.println("== Screen: " + shown.getClass().getSimpleName());
            View decor = shown.getWindow().getDecorView();
            printTexts(decor);
            // The size comes from the decor view's layout, so it depends on the screen having been
            // made visible above.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            decor.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs shown earlier and since dismissed, so those
                // are skipped.
                if (!dialog.isShowing()) continue;
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("== Dialog");
                printTexts(dialogView);
                canvas.save();
                // Centres the dialog: for example, a 1080-wide screen and an 800-wide dialog give
                // an x offset of (1080-800)/2 = 140.
                canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality value is ignored for PNG, which is lossless.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper for three seconds of app time while replies from the server come in. */
    private static void settle() throws InterruptedException {
        // Each round gives 100 ms of looper time and 100 ms of real time, so posted delays fire
        // and other threads get wall-clock time to answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Prints each shown text, an empty field's hint in brackets. */
    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
