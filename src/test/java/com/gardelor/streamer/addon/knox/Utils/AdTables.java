package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.gardelor.streamer.addon.knox.DB.AppDatabase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.data.AdDao;
import app.data.AppDatabaseProvider;

/**
 * Test help for the ad list jobs: waiting for replies and background work, and reading the ad
 * tables the way the app does (off the main thread); and for the database and AppManager, which
 * the app keeps one of per process.
 */
public final class AdTables {
    public static final List<String> STABLE = List.of("ads.adnetwork.example", "metrics.tracker.example", "banner.adserver.example",
            "popup.adclick.example", "beacon.stats.example", "promo.adsync.example");
    public static final List<String> BETA = List.of("ads.adnetwork.example", "metrics.tracker.example", "banner.adserver.example",
            "pixel.analytics.example", "popup.adclick.example", "beacon.stats.example", "promo.adsync.example");

    private AdTables() {
    }

    /** Lets replies reach the main thread until done holds (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the work already queued with AsyncTask.execute (a serial queue). */
    public static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue("background work timed out", done.await(10, TimeUnit.SECONDS));
    }

    /** The domains of one table: 0 Ads, 1 Ads_Beta, 2 Ads_Alpha. */
    public static List<String> domains(Context context, int table) throws Exception {
        AppDatabase db = AppDatabaseProvider.getInstance(context).getDatabase();
        AdDao dao = table == 1 ? db.betaAdDao() : table == 2 ? db.alphaAdDao() : db.adDao();
        return offMain(dao::getAll);
    }

    /** Room refuses the main thread; the app runs database work on its own threads. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    /** The database is one per process: close it and let the next test open its own. */
    public static void forgetDatabase(Context context) throws Exception {
        AppDatabaseProvider.getInstance(context).getDatabase().close();
        Field instance = AppDatabaseProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** AppManager is one per process; each test has its own application. */
    public static void forgetAppManager() throws Exception {
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A reply as HttpRequester hands it to its listener. */
    public static NetworkResponse reply(String url, int code, String body) {
        NetworkResponse reply = new NetworkResponse();
        reply.setUrl(url);
        reply.setResponseCode(code);
        reply.setBody(body);
        return reply;
    }
}
