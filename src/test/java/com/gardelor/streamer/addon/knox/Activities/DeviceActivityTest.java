/*
 * Drives the device list screen under Robolectric against the shared test server. Preferences and
 * an active device admin are set first so the screen can load. The test then reads the drawn rows,
 * taps a row to copy its code, and walks rename, message and delete through the row's option
 * dialog. list, text and findEditText turn the RecyclerView and dialogs into plain strings and
 * fields. choose chains click, option pick, typing and confirm, idling the main looper between
 * steps so each dialog exists before the next step reads it. Results that depend on the server are
 * polled with AdTables.await rather than asserted at once.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AdTables;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceActivityTest {
    /**
     * One server wraps the whole class rather than each test, and is running before the activity
     * is built.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    /**
     * Measures and lays out the RecyclerView in a 1000 by 4000 box so its child views exist;
     * without a layout pass getChildAt would have no rows to return. Callers run it again after
     * each change so freshly bound rows are read.
     */
    private static RecyclerView list(DeviceActivity activity) {
        RecyclerView view = activity.findViewById(R.id.deviceList);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText under view, or null when there is none.
     * It lets the test fill a dialog's input without knowing the field's id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row's option (0 rename, 1 message, 2 delete), then types and confirms. */
    private static void choose(DeviceActivity activity, int row, int option, String typed) {
        // Opens the row's option list; that list is then the latest dialog, and the item click by
        // position picks the option.
        activity.onDeviceClick(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Idling runs the posted work so the follow-up dialog is showing before it is fetched as
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        // typed is null for delete, which only confirms, so no field is searched for there.
        if (typed != null) findEditText(next.getWindow().getDecorView()).setText(typed);
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the click's handler has run before the caller starts polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRenamesMessagesDeletesAndCopiesCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShieldPreferences prefs = new ShieldPreferences(app);
        prefs.setKnoxValid(true);
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
        prefs.setAuthToken("3fade876d7ad7ce0778cae6f854ac90c");
        // Marks AdminReceiver as an active device admin in the shadow policy manager before the
        // screen opens.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // Gives posted work a second of looper time, then polls until the list has an adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdTables.await(() -> list(activity).getAdapter() != null);

        RecyclerView view = list(activity);
        // The account holds two devices, and the heading joins that count with the devices string,
        // giving "2 " plus the string.
        assertEquals(2, view.getAdapter().getItemCount());
        assertEquals("2 " + activity.getString(R.string.devices), text(activity.findViewById(android.R.id.content), R.id.device_text_heading));
        assertEquals("Work phone", text(view.getChildAt(0), R.id.deviceName));
        assertEquals("SM-G991B", text(view.getChildAt(0), R.id.deviceModel));
        // Only the leading count of 2 is fixed; the rest of the line is not checked.
        assertTrue(text(view.getChildAt(0), R.id.disabledApps).startsWith("2 "));
        // The second device has no name, so its row shows the deviceNoName text.
        assertEquals(activity.getString(R.string.deviceNoName), text(view.getChildAt(1), R.id.deviceName));

        View row = view.getChildAt(1);
        long down = SystemClock.uptimeMillis();
        // A single ACTION_DOWN 5 px inside the second row is enough to copy its code; the idle
        // lets the copy run before the clipboard is read.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("P3W8N6D1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Row 0, option 0 renames it; each poll lays the list out again so the rebound row is
        // read.
        choose(activity, 0, 0, "Renamed phone");
        AdTables.await(() -> text(list(activity).getChildAt(0), R.id.deviceName).equals("Renamed phone"));

        // Option 1 sends a message, confirmed only by the messageSent toast.
        choose(activity, 0, 1, "Hello");
        AdTables.await(() -> activity.getString(R.string.messageSent).equals(ShadowToast.getTextOfLatestToast()));

        // Option 2 deletes row 1 with no text; afterwards the item count and the heading both drop
        // from 2 to 1.
        choose(activity, 1, 2, null);
        AdTables.await(() -> activity.getString(R.string.deviceRemoved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("1 " + activity.getString(R.string.devices), text(activity.findViewById(android.R.id.content), R.id.device_text_heading));
    }
}
