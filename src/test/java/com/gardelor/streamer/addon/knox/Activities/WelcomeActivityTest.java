/*
 * Checks the first-run path. MainActivity sends a logged-in user to WelcomeActivity, and four Next
 * clicks mark the welcome done, finish it and return to MainActivity. From then on MainActivity
 * goes on to SetupActivity instead.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final ShieldPreferences prefs = new ShieldPreferences(RuntimeEnvironment.getApplication());

    /**
     * Gives the class name of the next activity started; it throws NullPointerException if none
     * was started.
     */
    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserSeesWelcomeThenSetup() {
        prefs.setLoggedIn(true);
        // Only create() runs, and the redirect is already started during onCreate.
        assertEquals(WelcomeActivity.class.getName(), opened(Robolectric.buildActivity(MainActivity.class).create().get()));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Four clicks get past the welcome pages, and the last one completes the welcome.
        for (int page = 0; page < 4; page++) {
            welcome.findViewById(R.id.btn_next).performClick();
        }
        assertTrue(prefs.isWelcomeDone());
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), opened(welcome));

        assertEquals(SetupActivity.class.getName(), opened(Robolectric.buildActivity(MainActivity.class).create().get()));
    }
}
