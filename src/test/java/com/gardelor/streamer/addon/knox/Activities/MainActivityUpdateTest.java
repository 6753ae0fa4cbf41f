/*
 * Starts a stub server seeded with a copy of the stub data whose latest version is raised by one,
 * logs a user in through the preferences, opens the main activity and waits until an APK has been
 * written under its external files. The server is started once before the class's tests and
 * stopped after them, so every test in the class sees the same seed.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertTrue;

import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.StubServer;

/** The account check answers "update" when the server has a newer build than this one. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityUpdateTest {
    private static StubServer server;

    @BeforeClass
    public static void startServerWithNewerBuild() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // The seed is a temp file that the JVM removes on exit, so the shared stub data file on
        // disk is never changed.
        seed.toFile().deleteOnExit();
        // Only the exact text "latestVersion": 8039 is replaced; if the data file spells it with
        // other spacing or another number, the seed keeps the original version unchanged.
        Files.writeString(seed, Files.readString(Paths.get("stubs/server/data.json")).replace("\"latestVersion\": 8039", "\"latestVersion\": 8040"));
        server = new StubServer(seed);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void updateIsDownloadedIntoTheApkFolder() throws Exception {
        // Every preference is written before buildActivity, so the values are already stored when
        // setup() runs the activity through its lifecycle.
        ShieldPreferences prefs = new ShieldPreferences(RuntimeEnvironment.getApplication());
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
        prefs.setAuthToken("3fade876d7ad7ce0778cae6f854ac90c");
        prefs.putBoolean(true, "welcome");
        prefs.setSetupComplete(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(main.getExternalFilesDir(null), "APK/rebirth.apk");
        // Replies.await polls up to 200 times, each time sleeping 50 ms and moving looper time on
        // by 100 ms, so it gives up after about 10 s of real time; a length above zero means bytes
        // have actually been written, not just an empty file created.
        Replies.await(() -> apk.length() > 0);

        assertTrue(apk.isFile());
    }
}
