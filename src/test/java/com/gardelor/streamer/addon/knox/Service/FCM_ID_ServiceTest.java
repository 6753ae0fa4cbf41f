/*
 * Robolectric tests of FCM_ID_Service, created once per test. A new token is stored at once and
 * sent to the local server, and the "TokenUpdate" flag records whether the server accepted it.
 * Incoming messages are checked for whether they are kept for MainActivity to show.
 */
package com.gardelor.streamer.addon.knox.Service;

import static com.gardelor.streamer.addon.knox.Utils.AdTables.await;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;
import com.google.firebase.messaging.RemoteMessage;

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
public class FCM_ID_ServiceTest {
    /**
     * The URL given to the hand-made replies fed to onResponse.
     */
    private static final String FCM_URL = "https://updates.example/update/fcm.php";
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh service.
     */
    private final FCM_ID_Service service = Robolectric.buildService(FCM_ID_Service.class).create().get();

    @Test
    public void aNewTokenIsSentAndItsAcceptanceRecorded() throws Exception {
        // The token is stored before the request is sent; "TokenUpdate" turns true only once the
        // reply has been handled. A device id is expected to be set by then.
        service.onNewToken("c2f1e0d9b8a7");

        assertEquals("c2f1e0d9b8a7", prefs.getFcmToken());
        await(() -> prefs.getBool("TokenUpdate"));
        assertFalse(prefs.getDid().isEmpty());
    }

    @Test
    public void onlyADoneReplyCountsAsAccepted() {
        // Starting from true, a 200 reply whose body is "error" clears the flag.
        prefs.putBoolean(true, "TokenUpdate");
        service.onResponse(reply(FCM_URL, 200, "error"));
        assertFalse(prefs.getBool("TokenUpdate"));

        service.onResponse(reply(FCM_URL, 200, "done"));
        // After "done" has set the flag, a 500 reply leaves it set.
        service.onResponse(reply(FCM_URL, 500, "Error = IOException 500"));
        assertTrue(prefs.getBool("TokenUpdate"));
    }

    @Test
    public void aNotificationIsKeptForMainToShow() {
        // Only a data key is set, with no notification fields, so nothing is marked to show.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("mID", "7");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertFalse(prefs.isShowFcmMessage());

        Bundle notice = new Bundle();
        // These are the keys RemoteMessage reads a notification's title and body from.
        notice.putString("gcm.n.title", "Maintenance");
        notice.putString("gcm.n.body", "Servers are down tonight");
        service.onMessageReceived(new RemoteMessage(notice));

        assertTrue(prefs.isShowFcmMessage());
        assertEquals("Maintenance", prefs.getFcmTitle());
        assertEquals("Servers are down tonight", prefs.getFcmBody());
    }
}
