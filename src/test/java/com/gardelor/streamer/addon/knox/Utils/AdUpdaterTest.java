/*
 * Robolectric tests of AdUpdater against a local server and its Room tables. A foreground fetch
 * stores the chosen channel's list in that channel's table. Replies that are short, failed, not
 * JSON or hold a bad entry leave the stored list as it was. Each test checks that the
 * "adUpdateInProgress" guard is released when a reply has been handled.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static com.gardelor.streamer.addon.knox.Utils.AdTables.BETA;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.STABLE;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.await;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.domains;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.drainBackground;
import static com.gardelor.streamer.addon.knox.Utils.AdTables.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdUpdaterTest {
    private static final String AD_URL = "https://updates.example/update/adUpdate.php";
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(context);

    /**
     * Closes the database and clears its per-process singleton so each test starts with an empty
     * database.
     */
    @After
    public void closeDatabase() throws Exception {
        AdTables.forgetDatabase(context);
    }

    /**
     * A foreground update must set the guard right away; the helper then waits until handling the
     * reply clears it.
     */
    private void fetch(AdUpdater updater) throws InterruptedException {
        updater.updateAdsForeground();
        assertTrue(prefs.getBool("adUpdateInProgress"));
        await(() -> !prefs.getBool("adUpdateInProgress"));
    }

    @Test
    public void eachChannelsListIsStoredInItsOwnTable() throws Exception {
        AdUpdater updater = new AdUpdater(context);

        // The first fetch uses the default channel and fills table 0.
        fetch(updater);
        // The firewall screen's beta choice
        prefs.setAdList(1);
        // With list 1 and the beta URL chosen, the second fetch fills table 1 and leaves table 0
        // alone.
        prefs.setAdUrl("/update/adUpdate.php?b=y");
        fetch(updater);

        assertEquals(STABLE, domains(context, 0));
        assertEquals(BETA, domains(context, 1));
    }

    @Test
    public void aShortOrFailedReplyLeavesTheStoredList() throws Exception {
        AdUpdater updater = new AdUpdater(context);
        fetch(updater);

        // An empty ADS array, a 500 reply that carries a full list, and a plain error body are all
        // refused.
        updater.onResponse(reply(AD_URL, 200, "{\"ADS\":[]}"));
        updater.onResponse(reply(AD_URL, 500, "{\"ADS\":[{\"id\":\"9\",\"domain\":\"new.example\",\"system\":\"1\"}]}"));
        updater.onResponse(reply(AD_URL, 200, "Error=UnknownHost"));
        // Any writes queued on AsyncTask have finished before the table is read, so a wrong write
        // would show up here.
        drainBackground();

        assertEquals(STABLE, domains(context, 0));
    }

    @Test
    public void aBadEntryLeavesTheStoredListAndReleasesTheGuard() throws Exception {
        AdUpdater updater = new AdUpdater(context);
        fetch(updater);
        // The guard is set again by hand after the fetch has cleared it, so the test can see this
        // reply release it.
        prefs.putBoolean(true, "adUpdateInProgress");

        // The second entry's id "ten" is not a number, and the whole list is refused, the valid
        // first entry included.
        updater.onResponse(reply(AD_URL, 200, "{\"ADS\":[{\"id\":\"9\",\"domain\":\"new.example\",\"system\":\"1\"},{\"id\":\"ten\",\"domain\":\"bad.example\",\"system\":\"1\"}]}"));
        drainBackground();

        assertEquals(STABLE, domains(context, 0));
        assertFalse(prefs.getBool("adUpdateInProgress"));
    }

    @Test
    public void aNonJsonReplyReleasesTheGuard() throws Exception {
        AdUpdater updater = new AdUpdater(context);
        // A foreground fetch is pending
        prefs.putBoolean(true, "adUpdateInProgress");

        // The body is HTML rather than JSON, and the guard must still be cleared.
        updater.onResponse(reply(AD_URL, 200, "<html>Service Unavailable</html>"));
        drainBackground();

        assertFalse(prefs.getBool("adUpdateInProgress"));
    }
}
