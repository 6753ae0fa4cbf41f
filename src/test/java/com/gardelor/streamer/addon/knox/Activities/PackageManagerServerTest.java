/*
 * Runs one round trip against the stub server held by a class rule: FEED and NOTES are disabled,
 * the list screen uploads their list to the account, both apps are enabled again, the list is
 * downloaded back and the test waits until both are disabled. The downloaded list is also written
 * to ShieldDisabledAccount.xml, which is checked for NOTES. The server lives for the whole class,
 * and AppScreens singletons are forgotten both at the start of the test and after it.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.dialogWith;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.message;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.press;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.row;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.ServerRule;

/** Run under the shared lock: flock /tmp/stubserver.lock mvn -B -o test -Dtest=PackageManagerServerTest */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PackageManagerServerTest {
    private static final String FEED = "com.samsung.android.app.spage";
    private static final String NOTES = "com.example.notes";
    /**
     * As a JUnit class rule the server is set up once before the class and torn down after it, not
     * per test.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PackageManager pm = ctx.getPackageManager();

    @After
    public void forget() throws Exception {
        AppScreens.forgetSingletons();
    }

    /**
     * Only an explicit DISABLED state counts as off, so an app in its DEFAULT state reads as
     * enabled.
     */
    private boolean enabled(String pkg) {
        return pm.getApplicationEnabledSetting(pkg) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Flags 0 are passed, so only the enabled state of the package is set.
     */
    private void setEnabled(String pkg, boolean on) {
        pm.setApplicationEnabledSetting(pkg, on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @Test
    public void uploadsTheDisabledListAndDownloadsItAgain() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        install(ctx, FEED, "Samsung Free", true, false);
        install(ctx, NOTES, "Notes", false, false);
        AppScreens.fill(ctx);
        // Both apps are disabled before the screen is built, so the uploaded list holds them.
        setEnabled(FEED, false);
        setEnabled(NOTES, false);
        PackageManagerActivity screen = Robolectric.buildActivity(PackageManagerActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        // Export is started only once the NOTES row shows, so the list has finished loading.
        waitFor(() -> row(list, NOTES) != null);
        Toolbar bar = screen.findViewById(R.id.app_toolbar);

        bar.getMenu().performIdentifierAction(R.id.action_manager_export, 0);
        dialogWith(R.id.btnUpload).findViewById(R.id.btnUpload).performClick();
        // The upload is done only when the savedToProfile message appears; pressing positive then
        // dismisses it.
        waitFor(() -> message().equals(ctx.getString(R.string.savedToProfile)));
        press(DialogInterface.BUTTON_POSITIVE);

        setEnabled(FEED, true);
        setEnabled(NOTES, true);
        bar.getMenu().performIdentifierAction(R.id.action_manager_import, 0);
        // Idling lets the import dialog show before dialogWith looks for the download button.
        shadowOf(Looper.getMainLooper()).idle();
        dialogWith(R.id.btnDownload).findViewById(R.id.btnDownload).performClick();
        // The message formatted with 2 shows that both packages came back from the server before
        // the import is confirmed.
        waitFor(() -> message().equals(ctx.getString(R.string.packageImport, 2)));
        String saved = new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "ShieldDisabledAccount.xml").toPath()));
        assertTrue(saved, saved.contains("<string>" + NOTES + "</string>"));
        press(DialogInterface.BUTTON_POSITIVE);

        // After confirming, the apps are disabled in the background, so the test polls until both
        // are off.
        waitFor(() -> !enabled(FEED) && !enabled(NOTES));
    }
}
