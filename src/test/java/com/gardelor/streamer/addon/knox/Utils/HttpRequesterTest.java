/*
 * Sends HttpRequester's GET, POST and download requests to the test server held by ServerRule and
 * checks what reaches the listener: URL, params, status and decoded body. It also covers an
 * unknown-host error, stored file bytes, and the table update that ends in the app database.
 * Replies come through a listener, so each test collects them in a Reply and waits by idling the
 * main looper between short sleeps. Conscrypt is off, so TLS runs on the JDK's providers, whose
 * default trust the last test replaces.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.ServerRule;

/** Requests against the server replacement (run under flock /tmp/stubserver.lock). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpRequesterTest {
    /**
     * As a ClassRule it wraps the whole class, so one ServerRule serves every test here.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Collects the one reply a poster hands its listener. */
    private static class Reply implements HttpRequester.ResponseListener {
        NetworkResponse response;

        @Override
        public void onResponse(NetworkResponse response) {
            this.response = response;
        }

        /**
         * Up to 500 rounds of idling the main looper, so posted callbacks run, then sleeping 20
         * ms: about 10 seconds of sleep before it fails with "no reply".
         */
        NetworkResponse await() throws InterruptedException {
            for (int i = 0; i < 500 && response == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no reply", response);
            return response;
        }
    }

    @Test
    public void eachPosterGetsItsOwnReplyAndParams() throws Exception {
        Reply first = new Reply();
        Reply second = new Reply();
        HttpRequester table = new HttpRequester(ctx, first);
        // Only table gets the username param; the assertions on ads show params stay with their
        // own requester even with both requests in flight.
        table.addParam("username", "tester");
        HttpRequester ads = new HttpRequester(ctx, second);
        table.get(table.getBaseUrl() + "/update/table.php", true);
        ads.get(ads.getBaseUrl() + "/update/adUpdate.php", true);

        NetworkResponse tableReply = first.await();
        NetworkResponse adsReply = second.await();
        assertTrue(tableReply.getUrl().contains("table.php"));
        assertTrue(tableReply.decodeBody().contains("\"packages\""));
        assertTrue(tableReply.getParams().contains("username=tester"));
        assertTrue(adsReply.getUrl().contains("adUpdate.php"));
        assertTrue(adsReply.decodeBody().contains("\"ADS\""));
        assertFalse(adsReply.getParams().contains("username"));
    }

    @Test
    public void errorReplyAndUnreachableHost() throws Exception {
        Reply missing = new Reply();
        HttpRequester poster = new HttpRequester(ctx, missing);
        poster.post(poster.getBaseUrl() + "/update/none.php", true);
        NetworkResponse error = missing.await();
        // A 404 still reaches the listener as a NetworkResponse, with isSuccessCode false and the
        // server's body decoded.
        assertEquals(404, error.getResponseCode());
        assertFalse(error.isSuccessCode());
        assertEquals("Not Found", error.decodeBody());

        Reply nowhere = new Reply();
        new HttpRequester(ctx, nowhere).get("https://unreachable.example/update/table.php", false);
        // An unknown host gives the listener a body of "Error=UnknownHost" instead of a server
        // reply.
        assertEquals("Error=UnknownHost", nowhere.await().decodeBody());
    }

    /** MainActivity's part: it passes itself to initDatabase and stores a table.php reply. */
    private static class Screen extends ContextWrapper implements HttpRequester.ResponseListener {
        final Reply reply = new Reply();

        Screen(Context base) {
            super(base);
        }

        @Override
        public void onResponse(NetworkResponse response) {
            if (response.getUrl().contains("table.php")) {
                new CommandActions(this).updateAppDescriptionsAsync(response.decodeBody());
            }
            reply.onResponse(response);
        }
    }

    @Test
    public void tableUpdateStoresTheDescriptions() throws Exception {
        new ShieldPreferences(ctx).putString("tester", "username");
        Screen main = new Screen(ctx);
        try {
            new CommandActions(ctx).initDatabase(main, true);
            assertTrue(main.reply.await().isSuccessCode());
            AppDescription stored = null;
            // The descriptions may be stored after the reply is handed over, so the lookup is
            // retried up to 250 times, 20 ms apart, until the row appears.
            for (int i = 0; i < 250 && stored == null; i++) {
                Thread.sleep(20);
                stored = AdTables.offMain(() -> AppDatabaseProvider.getInstance(ctx).getDatabase()
                        .appDescriptionDao().getByComName("com.wssyncmldm"));
            }
            assertNotNull(stored);
            assertEquals("Software update", stored.getAppName());
            assertEquals("Samsung", stored.getDeveloper());
        } finally {
            // In finally, so the database is forgotten even when an assertion fails.
            AdTables.forgetDatabase(ctx);
        }
    }

    /** Main.downloadAvatar's request; the avatar script sends no length. */
    @Test
    public void aDownloadOfUnknownLengthStoresTheBytes() throws Exception {
        File file = new File(ctx.getCacheDir(), "avatar");
        Reply reply = new Reply();
        new HttpRequester(ctx, reply).downloadFile("https://vendor.example/download/file.php?avatar=1_1714640000.png", file, false);
        reply.await();

        // A PNG file has "PNG" at bytes 1 to 3 and ends with the IEND chunk's type and 4-byte CRC.
        // These two reads show the whole file was written although no length was sent.
        byte[] png = Files.readAllBytes(file.toPath());
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals("IEND", new String(png, png.length - 8, 4, StandardCharsets.US_ASCII));
    }

    /** A download with the bundled store's trust, on a device whose own store lacks the server. */
    @Test
    public void aCustomCertDownloadNeedsNoDefaultTrust() throws Exception {
        // Trust built only from the JDK's cacerts becomes the HttpsURLConnection default. The test
        // server is not in it, so the download passes only if the true flag brings other trust.
        KeyStore systemCas = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(systemCas);
        SSLContext system = SSLContext.getInstance("TLS");
        system.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(system.getSocketFactory());
        try {
            File file = new File(ctx.getCacheDir(), "rebirth.apk");
            Reply reply = new Reply();
            new HttpRequester(ctx, reply).downloadFile("https://vendor.example/rebirth/shield-rebirth.apk", file, true);
            reply.await();

            assertTrue(file.exists());
            // An APK is a ZIP archive, and ZIP files start with "PK".
            assertEquals("PK", new String(Files.readAllBytes(file.toPath()), 0, 2, StandardCharsets.US_ASCII));
        } finally {
            // The default factory is process-wide, so it is put back for later tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
    }
}
