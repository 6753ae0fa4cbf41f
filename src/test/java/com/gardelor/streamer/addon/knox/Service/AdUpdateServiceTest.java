/*
 * Robolectric tests of AdUpdateService against a local server. They check that a start with "ad"
 * stores the stable list in table 0 and that an "init" start fills each table in turn. Some tests
 * feed hand-made replies to onResponse to check what an empty list or a reply that is not JSON
 * does. The "adUpdateInProgress" flag acts as the guard: it must be set while a fetch is pending
 * and cleared once the reply has been handled. After each test the database is closed and its
 * singleton cleared.
 */
package com.gardelor.streamer.addon.knox.Service;

import static android.os.Looper.getMainLooper;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.BETA;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.STABLE;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.await;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.domains;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.drainBackground;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.gardelor.streamer.addon.knox.Utils.AdTables;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.time.Duration;

import org.junit.After;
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
public class AdUpdateServiceTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    /**
     * The database provider keeps one instance per process, so it is dropped after each test and
     * the next test's application opens its own.
     */
    @After
    public void closeDatabase() throws Exception {
        AdTables.forgetDatabase(context);
    }

    /** The start AdUpdater.startAdService makes when the update runs in the background. */
    private AdUpdateService startAdUpdate() throws InterruptedException {
        // Flags 0 and startId 1; the "ad" extra set to "yes" selects the single ad-list update.
        AdUpdateService service = Robolectric.buildService(AdUpdateService.class,
                new Intent(context, AdUpdateService.class).putExtra("ad", "yes")).create().startCommand(0, 1).get();
        // The guard is set by the time startCommand returns. The test then waits for it to clear
        // and drains the AsyncTask queue so the database writes have finished.
        assertTrue(prefs.getBool("adUpdateInProgress"));
        await(() -> !prefs.getBool("adUpdateInProgress"));
        drainBackground();
        return service;
    }

    @Test
    public void anAdStartStoresTheListAndReleasesTheGuard() throws Exception {
        AdUpdateService service = startAdUpdate();

        assertEquals(STABLE, domains(context, 0));
        // The service has to stop itself once its work is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aShortReplyLeavesTheListAndStillStopsTheService() throws Exception {
        startAdUpdate();
        // A second instance with startId 2 and no extras takes a reply directly, without a fetch
        // of its own.
        AdUpdateService service = Robolectric.buildService(AdUpdateService.class).create().startCommand(0, 2).get();

        // An empty ADS array must neither replace the stored list nor keep the service running.
        service.onResponse(reply("https://updates.example/update/adUpdate.php", 200, "{\"ADS\":[]}"));
        drainBackground();

        assertEquals(STABLE, domains(context, 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNonJsonReplyReleasesTheGuard() throws Exception {
        // An "ad" start's fetch is pending
        prefs.putBoolean(true, "adUpdateInProgress");
        AdUpdateService service = Robolectric.buildService(AdUpdateService.class).create().startCommand(0, 1).get();

        // An HTML body cannot be parsed as JSON, yet the guard still has to be released.
        service.onResponse(reply("https://updates.example/update/adUpdate.php", 200, "<html>Service Unavailable</html>"));
        drainBackground();

        assertFalse(prefs.getBool("adUpdateInProgress"));
    }

    /** Waits until a table holds a list. */
    private void awaitStored(int table) throws InterruptedException {
        // A BooleanSupplier cannot throw checked exceptions, so domains' exceptions are wrapped in
        // a RuntimeException.
        await(() -> {
            try {
                return !domains(context, table).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void anInitStartKeepsEachListInItsOwnTable() throws Exception {
        // An "init" start fetches all three lists; table 0 is filled first.
        Robolectric.buildService(AdUpdateService.class,
                new Intent(context, AdUpdateService.class).putExtra("init", "yes")).create().startCommand(0, 1);
        awaitStored(0);
        // The A list after 1555 ms, then the B list
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1555));
        awaitStored(2);
        // A further 5000 ms lets the next delayed request run, which fills table 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        awaitStored(1);
        drainBackground();

        assertEquals(STABLE, domains(context, 0));
        // Table 2 is only awaited, not compared with a list.
        assertEquals(BETA, domains(context, 1));
    }
}
