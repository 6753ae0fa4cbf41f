/*
 * Tests the main screen once loggedIn has put the preferences in a signed-in, set-up, licensed
 * state with AdminReceiver active. The tests cover the logged-out redirect, the account check
 * filling status lines and stored settings, and a one-time admin notice. They also cover the
 * shield, secure-charging and band cards, and logout. Each test builds MainActivity with
 * Robolectric, then checks state right after a click or polls with Replies.await for changes
 * driven by the server. Preference writes pass the value first and the key second.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * One server wraps the whole class rather than each test.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(app);

    /** Logged in as the seeded user on its first device, past welcome and setup, Knox licensed, admin active. */
    @Before
    public void loggedIn() {
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
        prefs.setAuthToken("3fade876d7ad7ce0778cae6f854ac90c");
        prefs.putString("a1b2c3d4e5f60718", "did");
        prefs.putBoolean(true, "welcome");
        prefs.setSetupComplete(true);
        prefs.setKnoxValid(true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedOutStartLandsOnLogin() {
        prefs.setLoggedIn(false);
        // Only create runs, and that alone finishes the activity and starts LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountCheckFillsSettingsAndStatusLines() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits for both the stored postCount and the online line, then pauses and resumes so the
        // resume path runs again with the account data stored; the devices-used line is polled
        // after that.
        Replies.await(() -> prefs.getString("postCount").equals("57") && !text(main, R.id.discordCount).isEmpty());
        controller.pause().resume();
        Replies.await(() -> text(main, R.id.main_DevicesUsed).startsWith("2/"));

        assertEquals("42 online", text(main, R.id.discordCount));
        assertEquals("2/3 devices", text(main, R.id.main_DevicesUsed));
        assertEquals("tester", text(main, R.id.main_username));
        // The username colour must equal the parsed #3366CC.
        assertEquals(Color.parseColor("#3366CC"), ((TextView) main.findViewById(R.id.main_username)).getCurrentTextColor());
        assertEquals("com.wssyncmldm,com.sec.android.soagent,com.samsung.sdm", prefs.getString("packages"));
        assertEquals("https://help.example/shield/app-manager/", prefs.getHelpUrl());
    }

    @Test
    public void adminsNoticeInTheAccountDataShowsOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Feeds a reply straight into loadUserData. The notice dialog shows on the next resume,
        // and once dismissed a further resume shows none.
        controller.get().loadUserData("{\"result\":\"success\",\"adminTitle\":\"Maintenance\",\"adminMessage\":\"Down at 22:00\"}", prefs);
        controller.pause().resume();
        assertTrue(Replies.dialogTitled("Maintenance").isShowing());

        Replies.shownDialog("Maintenance").dismiss();
        controller.pause().resume();
        assertNull(Replies.shownDialog("Maintenance"));
    }

    @Test
    public void shieldCardBlocksSystemUpdatesThroughKnox() throws Exception {
        // Stores the two package names under the key packages and installs both, so the card has
        // apps to act on.
        prefs.putString("com.wssyncmldm,com.sec.android.soagent", "packages");
        for (String pkg : new String[]{"com.wssyncmldm", "com.sec.android.soagent"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card needs the app list, read off the main thread at start.
        String title = main.getString(R.string.shieldOnfTitle);
        // Clicks the card again on each poll until the confirm dialog appears, since an early
        // click can come before the app list has been read.
        Replies.await(() -> {
            main.findViewById(R.id.card_shield).performClick();
            return Replies.shownDialog(title) != null;
        });
        Replies.shownDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Replies.await(() -> text(main, R.id.main_shield).equals(main.getString(R.string.shieldOn)));

        // Confirming turns the shield on, and the Knox restriction policy then reports OTA
        // upgrades as not allowed.
        assertFalse(EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().isOTAUpgradeAllowed());
        assertTrue(prefs.isShieldStatus());
    }

    @Test
    public void secureChargingCardTurnsItOn() {
        // Both flags are set before the activity is built; one click then turns secure charging on
        // and toasts the off-to-on string.
        prefs.setElm(true);
        prefs.setAdmin(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.card_charge).performClick();

        assertTrue(prefs.isSecureCharging());
        assertEquals(main.getString(R.string.secure_charge_off_to_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout clears the logged-in flag, finishes the activity and starts LoginActivity.
        shadowOf(main).clickMenuItem(R.id.action_Logout);

        assertFalse(prefs.isLoggedIn());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bandCardLogsItsOwnIds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the log first so only the click's entry can match item_id=card_band under the
        // Analytics tag.
        ShadowLog.clear();
        main.findViewById(R.id.card_band).performClick();

        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("item_id=card_band")));
    }
}
