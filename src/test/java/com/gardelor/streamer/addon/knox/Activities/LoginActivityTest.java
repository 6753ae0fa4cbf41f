/*
 * Checks the login screen against the shared test server. logIn builds the activity, fills the
 * name and password fields and clicks the button. Each test then polls with Replies.await because
 * the outcome arrives later. A correct password stores the account in ShieldPreferences and starts
 * MainActivity, while a wrong one leaves the screen open with the server's error on the password
 * field. One test follows sign-in through SetupActivity and reads the new device's name back from
 * the device list.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final ShieldPreferences prefs = new ShieldPreferences(RuntimeEnvironment.getApplication());

    /**
     * Returns without waiting; callers poll for finishing or for an error.
     */
    private LoginActivity logIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void seededUserLogsInAndOpensMain() throws Exception {
        LoginActivity login = logIn("tester", "tester-pass");
        Replies.await(login::isFinishing);

        assertTrue(prefs.isLoggedIn());
        assertEquals("tester", prefs.getUsername());
        assertEquals("3fade876d7ad7ce0778cae6f854ac90c", prefs.getAuthToken());
        assertEquals("tester-pass", prefs.getPassword());
        // The stored device id is only checked to be non-empty.
        assertFalse(prefs.getDid().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNameGivenInSetupAfterSignInReachesTheAccount() throws Exception {
        LoginActivity login = logIn("tester", "tester-pass");
        Replies.await(login::isFinishing);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_name)).setText("Kitchen tablet");
        // Four clicks on next walk setup to its end, which finishes the activity.
        for (int i = 0; i < 4; i++) {
            setup.findViewById(R.id.btn_next).performClick();
        }
        Replies.await(setup::isFinishing);

        RecyclerView devices = Robolectric.buildActivity(DeviceActivity.class).setup().get().findViewById(R.id.deviceList);
        // The account then holds three devices, the new one at position 2; the list is laid out in
        // a 1000 by 4000 box so that row exists as a view.
        Replies.await(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() == 3);
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 4000);
        assertEquals("Kitchen tablet", ((TextView) devices.getChildAt(2).findViewById(R.id.deviceName)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysAndShowsTheServersError() throws Exception {
        LoginActivity login = logIn("tester", "wrong");
        EditText password = login.findViewById(R.id.login_password);
        Replies.await(() -> password.getError() != null);

        // The text on the field is the server's message, and the preferences stay logged out.
        assertEquals("Wrong username or password", password.getError().toString());
        assertFalse(login.isFinishing());
        assertFalse(prefs.isLoggedIn());
    }
}
