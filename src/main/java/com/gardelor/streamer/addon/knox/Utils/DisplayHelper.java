/*
 * Wraps Android UI feedback behind a small set of calls: alert dialogs, an optional exit after an
 * alert, themed popups, and toasts. Alerts are built on the activity when one was given and on the
 * plain context otherwise, and any failure to show them is logged through AppLogger. The toast
 * calls either show at once on the calling thread or post the work to the main looper. The last
 * four methods are one-line aliases that pass their arguments on to these.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gardelor.streamer.addon.knox.R;

import java.util.Objects;

public class DisplayHelper {

    private final Context context;
    private final AppLogger logger;
    /**
     * The activity stays null when the one-argument constructor is used, and the dialog methods
     * then fall back to the context.
     */
    private Activity activity;

    public DisplayHelper ( Context context, Activity activity ) {
        this.context = context;
        this.activity = activity;

        logger = new AppLogger ( context );
    }

    public DisplayHelper ( Context context ) {
        this.context = context;
        logger = new AppLogger( context );
    }

    @SuppressWarnings("SameParameterValue")
    private static void exitOnConfirm ( Boolean exit, DialogInterface dialog, int which ) {
        if ( exit ) {
            System.exit ( 0 );
        }
    }

    public void showAlert ( String title, String message ) {

        try {
            AlertDialog.Builder builder;

            // A dialog needs a window token, which an activity provides, so the activity is
            // preferred when one is present.
            if ( activity != null ) {
                builder = new AlertDialog.Builder ( activity );
            } else {
                builder = new AlertDialog.Builder ( context );
            }

            // Because the dialog cannot be cancelled, the OK button is the only way to close it.
            builder
                    .setTitle ( title )
                    .setMessage ( message )
                    .setCancelable ( false )
                    .setPositiveButton ( context.getString ( R.string.ok ),
                            ( dialog, which ) -> ignoreClick ( dialog, which ) )
                    .show ();

        } catch ( Exception e ) {
            logger.logWarning ( "shieldx_Display", "showAlert: " + e );
        }
    }

    public void showAlertThenExit ( String title, String message, Boolean exit ) {

        try {
            AlertDialog.Builder builder;

            if ( activity != null ) {
                builder = new AlertDialog.Builder ( activity );
            } else {
                builder = new AlertDialog.Builder ( context );
            }

            // The exit runs inside the button handler, so the process ends only after the user
            // taps OK, not when the alert is shown.
            builder.setTitle ( title )
                    .setMessage ( message )
                    .setCancelable ( false )
                    .setPositiveButton ( context.getString ( R.string.ok ),
                            ( dialog, which ) -> exitOnConfirm ( exit, dialog, which ) )
                    .show ();

        } catch ( Exception e ) {
            logger.logWarning ( "shieldx_Display", "showAlert: " + e );
        }
    }

    private static void ignoreClick ( DialogInterface dialog, int which ) {
        // Nothing to do; the dialog closes itself
    }

    public void showPopup(View view, Dialog dialog) {

        try {
            // The no-title feature must be requested before setContentView, because Android
            // rejects window features once content has been set.
            dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
            dialog.setContentView ( view );

            TypedValue color = new TypedValue ();
            // This resolves the theme's screenColor attribute, following references, so that
            // color.data holds the final colour value.
            context.getTheme().resolveAttribute ( R.attr.screenColor, color, true );
            int srcColor = color.data;

            Objects.requireNonNull ( dialog.getWindow () ).setBackgroundDrawable ( new ColorDrawable ( srcColor ) );
            // The width is changed on the window's attributes before show(), so the popup uses it
            // when it first appears.
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;

            dialog.show ();

        } catch ( NullPointerException e ) {
            // Only a NullPointerException is caught here, such as when the dialog has no window;
            // other exceptions pass on to the caller.
            logger.logError ( "shieldx_Display", "showPOPUP:" + e );
        }
    }

    private void showToastWithDuration ( String message, int duration ) {
        Toast.makeText ( context, message, duration ).show ();
    }

    /**
     * This shows the toast straight away, so it must be called on a thread with a Looper, normally
     * the main thread.
     */
    public void showToast ( String message ) { showToastWithDuration ( message, Toast.LENGTH_SHORT ); }

    public void showToastOnUiThread ( String message ) {
        // Posting to the main looper lets this method be called from any thread; the toast appears
        // once the main thread runs the task.
        new Handler ( Looper.getMainLooper () ).post ( () -> showToast ( message ) );
    }

    public void showToastOnUiThreadWithDuration ( String message, int duration ) {
        new Handler ( Looper.getMainLooper () ).post ( () -> showToastWithDuration ( message, duration ) );
    }

    // Names the callers use
    public void show ( String message ) { showToastOnUiThread ( message ); }
    public void showMessage ( String message ) { showToastOnUiThread ( message ); }
    /**
     * Unlike the one-argument showToast, this overload posts to the main thread instead of showing
     * the toast directly.
     */
    public void showToast ( String message, int duration ) { showToastOnUiThreadWithDuration ( message, duration ); }
    public void showDialog ( String title, String message ) { showAlert ( title, message ); }
}
