/*
 * Robolectric tests of the app list screen: each test starts from four named apps plus the apps
 * AppScreens.fill adds, opens the activity, then drives it through toolbar menu items, the filter
 * popup, the search view, row presses and dialogs. Results are read back from the PackageManager
 * enabled state, the heading text and the rows present. AppScreens singletons are forgotten before
 * and after each test so one test's state does not reach the next. Any app a test disables for its
 * starting state is disabled before open(), because the list is read when the screen is built.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.dialogWith;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.message;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.press;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.row;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.settle;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.touch;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerActivityTest {
    private static final String MAPS = "com.example.maps";
    private static final String NOTES = "com.example.notes";
    private static final String FEED = "com.samsung.android.app.spage";
    private static final String UPDATER = "com.wssyncmldm";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PackageManager pm = ctx.getPackageManager();
    private ShieldPreferences prefs;
    private ActivityController<PackageManagerActivity> controller;
    private PackageManagerActivity screen;
    private RecyclerView list;

    @Before
    public void device() throws Exception {
        AppScreens.forgetSingletons();
        // The returned preferences are kept so a test can change a flag, as the intro test does,
        // before open() builds the screen.
        prefs = passGates(ctx);
        install(ctx, MAPS, "Maps", false, false);
        install(ctx, NOTES, "Notes", false, false);
        install(ctx, FEED, "Samsung Free", true, false);
        install(ctx, UPDATER, "Software update", true, false);
        AppScreens.fill(ctx);
    }

    @After
    public void forget() throws Exception {
        AppScreens.forgetSingletons();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(PackageManagerActivity.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycleView);
        // The wait needs exactly 18 items, the count this setup yields, and a bound MAPS row;
        // adding or removing an install or fill call here changes that count and every heading
        // checked below.
        waitFor(() -> list.getAdapter().getItemCount() == 18 && row(list, MAPS) != null);
    }

    /**
     * Runs the toolbar item as a tap would, then idles the main looper so the work it posts is
     * finished before the caller checks anything.
     */
    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.app_toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The filter button's popup, entry at position (the filter menu's order). */
    private void filter(int position) {
        // The popup only exists after the filter item runs; the latest popup window is then the
        // filter menu.
        menu(R.id.app_filter);
        ListView entries = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // In these tests position 0 brings back the full list, position 2 leaves the two apps
        // installed with a true third argument, position 3 leaves the set that the "tool 1" search
        // narrows to 4, and position 5 leaves only disabled apps.
        entries.performItemClick(entries.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null when the tree has
     * none; the loop condition ends at once for a view that is not a group.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The heading counts shown rows as "N apps", so the tests compare the exact text, including "1
     * apps".
     */
    private String heading() {
        return ((TextView) screen.findViewById(R.id.shield_text_heading)).getText().toString();
    }

    /**
     * Only an explicit DISABLED state counts as off, so an app still in its DEFAULT state reads as
     * enabled.
     */
    private boolean enabled(String pkg) {
        int state = pm.getApplicationEnabledSetting(pkg);
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void loadsFiltersAndSearchesTheApps() throws Exception {
        open();
        assertEquals("18 apps", heading());
        // An enabled app that is not running shows the red badge
        View badge = row(list, MAPS).findViewById(R.id.app_running);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge must be built from the red rounded drawable, not just be visible.
        assertEquals(R.drawable.rounded_textview_red, shadowOf(badge.getBackground()).getCreatedFromResId());

        filter(2);
        assertEquals("2 apps", heading());
        assertNotNull(row(list, FEED));
        assertNotNull(row(list, UPDATER));

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.app_toolbar)).getMenu()
                .findItem(R.id.app_search).getActionView();
        // The filter at position 2 had left only FEED and UPDATER, yet the uppercase query "MAP"
        // yields the Maps row, so the search is not limited to those two rows and ignores case.
        search.setQuery("MAP", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 apps", heading());
        assertNotNull(row(list, MAPS));
    }

    @Test
    public void longPressDisablesAndEnablesAnApp() throws Exception {
        open();

        // A long press toggles the app: the first one disables NOTES, the second one below enables
        // it again.
        touch(list, NOTES, true);
        assertFalse(enabled(NOTES));
        // Settling first lets the list take in the new state before the disabled-only filter is
        // applied.
        settle();
        filter(5);
        assertEquals("1 apps", heading());
        assertNotNull(row(list, NOTES));

        // NOTES must be back in the shown rows before it can be long-pressed again.
        filter(0);
        touch(list, NOTES, true);
        assertTrue(enabled(NOTES));
    }

    @Test
    public void enableAllEnablesEveryDisabledApp() throws Exception {
        // Both apps are disabled before open() so the screen starts out with two disabled apps.
        pm.setApplicationEnabledSetting(MAPS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setApplicationEnabledSetting(FEED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        open();

        menu(R.id.enableAllApps);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(enabled(MAPS) && enabled(FEED));
        // Once every disabled app is enabled the heading reads "0 apps".
        assertEquals("0 apps", heading());
    }

    @Test
    public void disableShownDisablesTheFilteredAppsAndReloads() throws Exception {
        open();
        // Only FEED and UPDATER are shown, so disable-shown must touch those two and leave MAPS
        // alone.
        filter(2);

        menu(R.id.disableAppShown);
        waitFor(() -> !enabled(FEED) && !enabled(UPDATER));
        assertTrue(enabled(MAPS));

        // After the disabling the list reloads back to all 18 apps; the disabled-only filter then
        // shows exactly the two apps just disabled.
        waitFor(() -> list.getAdapter().getItemCount() == 18);
        filter(5);
        assertEquals("2 apps", heading());
    }

    @Test
    public void disableShownAfterASearchDisablesOnlyTheFoundApps() throws Exception {
        open();
        // Filter 3 followed by the query "tool 1" leaves 4 rows; disable-shown then turns off
        // tool1 and tool12, while tool2, MAPS and this app's own package stay enabled.
        filter(3);
        ((SearchView) ((Toolbar) screen.findViewById(R.id.app_toolbar)).getMenu()
                .findItem(R.id.app_search).getActionView()).setQuery("tool 1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 apps", heading());

        menu(R.id.disableAppShown);
        waitFor(() -> !enabled("com.example.tool1") && !enabled("com.example.tool12"));
        settle();
        assertTrue(enabled("com.example.tool2") && enabled(MAPS) && enabled(ctx.getPackageName()));
    }

    @Test
    public void exportsSharesAndImportsTheDisabledList() throws Exception {
        // FEED and NOTES are the only disabled apps, so the export must list exactly these two.
        pm.setApplicationEnabledSetting(FEED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setApplicationEnabledSetting(NOTES, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        open();

        menu(R.id.action_manager_export);
        File export = new File(ctx.getExternalFilesDir(null), "ShieldDisabled.xml");
        assertEquals(ctx.getString(R.string.txtExported, export.toString()),
                ((TextView) dialogWith(R.id.txtExported).findViewById(R.id.txtExported)).getText().toString());
        // The file is written on Save; only afterwards is it read, and it must hold each disabled
        // package as a <string> element and not mention MAPS.
        dialogWith(R.id.btnSave).findViewById(R.id.btnSave).performClick();
        String xml = new String(Files.readAllBytes(export.toPath()));
        assertTrue(xml, xml.contains("<string>" + FEED + "</string>") && xml.contains("<string>" + NOTES + "</string>"));
        assertFalse(xml.contains(MAPS));

        dialogWith(R.id.btnShare).findViewById(R.id.btnShare).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent carrying the exported file
        // as its stream.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("ShieldDisabled.xml"));

        // Both apps are enabled again so the import has something to change.
        pm.setApplicationEnabledSetting(FEED, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        pm.setApplicationEnabledSetting(NOTES, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        menu(R.id.action_manager_import);
        dialogWith(R.id.btnImportFile).findViewById(R.id.btnImportFile).performClick();
        // The import message is formatted with 2, the number of packages read back from the file,
        // before the confirmation is pressed.
        waitFor(() -> message().equals(ctx.getString(R.string.packageImport, 2)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !enabled(FEED) && !enabled(NOTES));
        assertTrue(enabled(MAPS));
    }

    @Test
    public void anAppOpenedAndUninstalledFromItsDetailLeavesTheList() throws Exception {
        open();

        // A short press opens the detail screen instead of toggling the app.
        touch(list, MAPS, false);

        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PackageManagerDetail.class.getName(), detail.getComponent().getClassName());
        PackageManagerDetail shown = Robolectric.buildActivity(PackageManagerDetail.class, detail).setup().get();
        settle();
        assertEquals(MAPS, ((TextView) shown.findViewById(R.id.list_app_ComName)).getText().toString());

        // Knox removes packages with the platform's own right, which Robolectric looks for here
        shadowOf(pm).getInternalMutablePackageInfo(ctx.getPackageName()).requestedPermissions =
                new String[]{"android.permission.DELETE_PACKAGES"};
        shown.findViewById(R.id.btnUninstall).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The shadow package manager holds the uninstall until its pending callbacks are run.
        shadowOf(pm).doPendingUninstallCallbacks();
        // Pausing and resuming the list screen, as when the detail closes, makes it reload; the
        // count drops from 18 to 17 and MAPS has no row.
        controller.pause().resume();
        settle();
        assertEquals("17 apps", heading());
        assertNull(row(list, MAPS));
    }

    @Test
    public void aReloadListsTheAppsFound() throws Exception {
        open();
        // The camera app is installed after the list was loaded, so only the refresh item can
        // bring it in, raising the count from 18 to 19.
        install(ctx, "com.example.camera", "Camera", false, false);

        menu(R.id.refreshApps);

        waitFor(() -> row(list, "com.example.camera") != null);
        assertEquals("19 apps", heading());
    }

    @Test
    public void theIntroShowsUntilToldNotTo() throws Exception {
        // The flag is cleared before open() so the intro dialog shows; ticking the box and closing
        // must store true.
        prefs.putBoolean(false, "dontShowAppIntro");
        open();

        Dialog intro = dialogWith(R.id.app_introClose);
        assertNotNull(intro);
        ((CheckBox) intro.findViewById(R.id.app_introDontShowCheckBox)).setChecked(true);
        intro.findViewById(R.id.app_introClose).performClick();

        assertFalse(intro.isShowing());
        assertTrue(prefs.getBool("dontShowAppIntro"));
    }
}
