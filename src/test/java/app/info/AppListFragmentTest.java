/*
 * Robolectric tests of the activities page of the app detail screen. They list a package's
 * activities, disable, enable or open them through the item dialog, filter the list by search, and
 * keep their state across recreation and restart. Helpers move the ViewPager to index 2, where
 * activityList lives, and send the "search" broadcast. Other helpers type into the toolbar's
 * SearchView or read a row's text and colour. Each test resets the shared singletons before it
 * runs and again afterwards.
 */
package app.info;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.openDetail;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.pick;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.gardelor.streamer.addon.knox.Activities.AppScreens;
import com.gardelor.streamer.addon.knox.Activities.PackageManagerDetail;
import com.gardelor.streamer.addon.knox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    private static final String MAPS = "com.example.maps";
    /**
     * The labels that install gives these are the text after the last dot, "MainActivity" and
     * "SettingsActivity", which the row-text assertions rely on.
     */
    private static final String MAIN = MAPS + ".MainActivity";
    private static final String SETTINGS = MAPS + ".SettingsActivity";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * This is the same package manager the shadow installs into, so the component states the
     * screen writes can be read back here.
     */
    private final PackageManager pm = ctx.getPackageManager();

    @After
    public void forget() throws Exception {
        AppScreens.forgetSingletons();
    }

    private static ListView rows(PackageManagerDetail screen) throws InterruptedException {
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Settling lets the page's views be created before activityList is looked up.
        settle();
        return screen.findViewById(R.id.activityList);
    }

    private static void search(PackageManagerDetail screen, String text) throws InterruptedException {
        // The search travels as a broadcast with action "ShieldxActionFragment" and a "search"
        // extra, not through the UI.
        screen.sendBroadcast(new Intent("ShieldxActionFragment").putExtra("search", text));
        settle();
    }

    private int color(ListView rows, int position) {
        // The position is a child index among the visible rows, so it only matches the adapter
        // position while the list is not scrolled.
        return ((TextView) rows.getChildAt(position)).getCurrentTextColor();
    }

    @Test
    public void enablesDisablesAndOpensTheAppsActivities() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        AppScreens.fill(ctx);
        install(ctx, MAPS, "Maps", false, false, MAIN, SETTINGS);
        PackageManagerDetail screen = openDetail(ctx, MAPS);
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        settle();

        search(screen, "Settings");
        ListView rows = rows(screen);
        // Only com.example.maps.SettingsActivity contains "Settings", so one row remains.
        assertEquals(1, rows.getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The asserts show that entry 1 of the row's dialog disables the component; Main is left
        // untouched.
        pick(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(MAPS, SETTINGS)));
        // A negative check, because Main may report COMPONENT_ENABLED_STATE_DEFAULT rather than
        // ENABLED.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(MAPS, MAIN)));

        search(screen, "");
        assertEquals(2, rows.getCount());
        // With the filter cleared, Main is row 0 and Settings is row 1; only the disabled Settings
        // row is red.
        assertEquals(ctx.getColor(R.color.enabled_red), color(rows, 1));
        assertNotEquals(ctx.getColor(R.color.enabled_red), color(rows, 0));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        pick(0);
        // Entry 0 writes the explicit ENABLED state, not DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(MAPS, SETTINGS)));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        pick(2);
        // Entry 2 launches the activity; the shadow application records the started intent in
        // place of a real start.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(MAPS, MAIN), opened.getComponent());
    }

    /** The search box whose query listener the page set. */
    private static void type(ListView rows, String text) throws InterruptedException {
        // Takes the toolbar to be the first child of the list's parent, and gets the search item
        // from its menu.
        Menu menu = ((Toolbar) ((ViewGroup) rows.getParent()).getChildAt(0)).getMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(text, false);
        settle();
    }

    private static String text(ListView rows, int position) {
        return ((TextView) rows.getChildAt(position)).getText().toString();
    }

    @Test
    public void thePagesSearchBoxFiltersTheList() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        AppScreens.fill(ctx);
        install(ctx, MAPS, "Maps", false, false, MAIN, SETTINGS);
        PackageManagerDetail screen = openDetail(ctx, MAPS);
        ListView rows = rows(screen);
        // The broadcast filter is set first, so the typed query below is shown to replace it.
        search(screen, "Settings");

        type(rows, "Main");
        assertEquals(1, rows.getCount());
        // Row text is the label, a newline, then the full class name.
        assertEquals("MainActivity\n" + MAIN, text(rows, 0));
        type(rows, "");
        // Clearing the typed query shows both rows, even though the "Settings" broadcast search
        // was sent earlier.
        assertEquals(2, rows.getCount());
    }

    @Test
    public void keepsItsListAndSearchAcrossRecreationAndRestart() throws Exception {
        ActivityController<PackageManagerDetail> screen = AppScreens.detailScreen(ctx, MAPS, "Maps", MAIN, SETTINGS).setup();
        // Called once so the page exists before recreate.
        rows(screen.get());

        screen.recreate();
        settle();
        ListView rows = rows(screen.get());
        // After recreation the reloaded list still holds both activities, Main first.
        assertEquals(2, rows.getCount());
        assertEquals("MainActivity\n" + MAIN, text(rows, 0));

        screen.pause().stop().restart().resume();
        settle();
        search(screen.get(), "Settings");
        // The ListView read before the restart is still used, since a pause, stop, restart and
        // resume cycle keeps the same activity and views.
        assertEquals(1, rows.getCount());
    }
}
