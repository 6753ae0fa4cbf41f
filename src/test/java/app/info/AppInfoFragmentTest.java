/*
 * Robolectric tests of the app detail screen, run against the stub server that the class rule
 * provides. One test opens the detail page for a package the server knows and for one it does not.
 * It checks the developer and info texts, and checks that the known description is saved to the
 * Room database. Another test tears the page down while the monitors that its loaders need are
 * held, and expects no thread to die with an uncaught exception. The third checks that a
 * "disabled" broadcast sent after a restart turns the state text red.
 */
package app.info;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.openDetail;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.Activities.AppScreens;
import com.gardelor.streamer.addon.knox.Activities.PackageManagerDetail;
import com.gardelor.streamer.addon.knox.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import app.data.AppDatabaseProvider;
import app.data.AppDescription;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPackageManager;

import server.ServerRule;

/** Run under the shared lock: flock /tmp/stubserver.lock mvn -B -o test -Dtest=AppInfoFragmentTest */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppInfoFragmentTest {
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String MAPS = "com.example.maps";
    /**
     * Built once for the whole class and shared by every test in it; the "Meta" developer and the
     * description text asserted below come from what it serves.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void forget() throws Exception {
        // Closes the shared database, clears FileProvider's root cache and drops the app manager,
        // so the next test in the same JVM starts without them.
        AppScreens.forgetSingletons();
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has that id.
     */
    private static String text(PackageManagerDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersDescriptionOrNotFound() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        // Installs 13 extra packages, so the app list has enough rows to load before the tapped
        // package is found.
        AppScreens.fill(ctx);
        install(ctx, FACEBOOK, "Facebook", false, false);
        install(ctx, MAPS, "Maps", false, false);

        PackageManagerDetail known = openDetail(ctx, FACEBOOK);
        // The description arrives off the main thread, so the loop idles the looper up to 200
        // times with a 25 ms sleep each, about five seconds, before failing; the info text is
        // asserted only after the developer has shown.
        waitFor(() -> text(known, R.id.txtDeveloper).equals("Meta"));
        assertEquals("Social network app, often preinstalled.", text(known, R.id.txtInfo));
        // The database write is asynchronous too, so it is polled for its own result instead of
        // being read at once.
        waitFor(() -> stored(FACEBOOK) != null);
        assertEquals("Meta", stored(FACEBOOK).getDeveloper());

        PackageManagerDetail unknown = openDetail(ctx, MAPS);
        // A package the server does not describe shows the notfound string in both the info and
        // developer fields.
        waitFor(() -> text(unknown, R.id.txtInfo).equals(ctx.getString(R.string.notfound)));
        assertEquals(ctx.getString(R.string.notfound), text(unknown, R.id.txtDeveloper));
    }

    /** The user leaves the page while its loaders still read the usage figures and install info. */
    @Test
    public void leavingThePageWhileItLoadsCrashesNothing() throws Exception {
        // The controller comes back not yet set up, so the whole lifecycle below runs while the
        // locks are held.
        ActivityController<PackageManagerDetail> screen = AppScreens.detailScreen(ctx, MAPS, "Maps");
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Every background thread that dies now is recorded instead of ending the run; the
        // previous handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The loaders wait for the database and the package manager until the page is gone.
        Field packages = ShadowPackageManager.class.getDeclaredField("lock");
        // "lock" is a static field, which is why get(null) reads it below.
        packages.setAccessible(true);
        try {
            // Both monitors are held across setup through destroy, so any loader that synchronizes
            // on either one can only proceed after the page is gone.
            synchronized (AppDatabaseProvider.class) {
                synchronized (packages.get(null)) {
                    screen.setup().pause().stop().destroy();
                }
            }
            // Runs after the monitors are released: the blocked loaders now finish against the
            // destroyed activity, and any throw lands in crashes.
            AppScreens.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // List.equals compares elements, so the empty list matches the synchronized list only when
        // nothing was recorded.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void showsADisableSentAfterTheScreenRestarted() throws Exception {
        ActivityController<PackageManagerDetail> screen = AppScreens.detailScreen(ctx, MAPS, "Maps").setup();
        // Lets the first loads finish before the pause, stop, restart and resume cycle.
        AppScreens.settle();

        screen.pause().stop().restart().resume();
        // Uses the same action that the search tests use, with a "manage" extra; after the restart
        // the receiver must still react and colour txtState red.
        screen.get().sendBroadcast(new Intent("ShieldxActionFragment").putExtra("manage", "disabled"));
        AppScreens.settle();
        assertEquals(ctx.getColor(R.color.enabled_red), ((TextView) screen.get().findViewById(R.id.txtState)).getCurrentTextColor());
    }

    /** The stored description (Room refuses the main thread). */
    private AppDescription stored(String pkg) {
        try {
            // Each call makes a new single-thread executor and blocks on get(); any failure,
            // including an ExecutionException from the query, becomes an AssertionError that fails
            // the test.
            return Executors.newSingleThreadExecutor().submit(() -> AppDatabaseProvider.getInstance(ctx)
                    .getDatabase().appDescriptionDao().getByComName(pkg)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
