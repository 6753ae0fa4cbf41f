/*
 * Robolectric tests of the permissions page at ViewPager index 3. install requests CAMERA and
 * READ_CONTACTS, so each package shows those two rows in that order, by short name. The tests deny
 * and grant through the row dialog and check that a reused row does not keep its red colour. They
 * also check that the page lists the same package after recreation.
 */
package app.info;

import static com.gardelor.streamer.addon.knox.Activities.AppScreens.install;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.openDetail;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.passGates;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.pick;
import static com.gardelor.streamer.addon.knox.Activities.AppScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gardelor.streamer.addon.knox.Activities.AppScreens;
import com.gardelor.streamer.addon.knox.Activities.PackageManagerDetail;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionFragmentTest {
    private static final String MAPS = "com.example.maps";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void forget() throws Exception {
        AppScreens.forgetSingletons();
    }

    @Test
    public void deniesAndGrantsTheAppsPermissions() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        AppScreens.fill(ctx);
        install(ctx, MAPS, "Maps", false, false);
        PackageManagerDetail screen = openDetail(ctx, MAPS);
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(3);
        settle();
        ListView rows = screen.findViewById(R.id.permissionListView);
        // Rows show the permission without its "android.permission." prefix.
        assertEquals("CAMERA", ((TextView) rows.getChildAt(0)).getText().toString());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Entry 1 of the dialog on CAMERA; the settle lets the result toast post before it is
        // checked.
        pick(1);
        settle();
        assertEquals(ctx.getString(R.string.klm_action_successful), ShadowToast.getTextOfLatestToast());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Entry 0 of the dialog on READ_CONTACTS.
        pick(0);

        CommandActions device = new CommandActions(ctx);
        // Read back through the same helper the screen uses: CAMERA is expected in the set
        // returned for 2, and READ_CONTACTS in the set returned for 1.
        assertTrue(device.getRuntimePermissions(MAPS, 2).contains("android.permission.CAMERA"));
        assertTrue(device.getRuntimePermissions(MAPS, 1).contains("android.permission.READ_CONTACTS"));
    }

    private static ListView rows(PackageManagerDetail screen) throws InterruptedException {
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(3);
        settle();
        return screen.findViewById(R.id.permissionListView);
    }

    @Test
    public void aDeniedPermissionsRowReusedForAGrantedOneIsNotRed() throws Exception {
        AppScreens.forgetSingletons();
        passGates(ctx);
        AppScreens.fill(ctx);
        install(ctx, MAPS, "Maps", false, false);
        // CAMERA is set before the screen opens, so the first row starts out red.
        new CommandActions(ctx).setRuntimePermission(MAPS, "android.permission.CAMERA", false);
        ListView rows = rows(openDetail(ctx, MAPS));
        TextView camera = (TextView) rows.getChildAt(0);
        assertEquals(ctx.getColor(R.color.enabled_red), camera.getCurrentTextColor());

        // Passing the red CAMERA row as convertView makes the adapter reuse it; the colour must be
        // reset for a granted permission, not only set when denied.
        TextView contacts = (TextView) rows.getAdapter().getView(1, camera, rows);
        assertEquals("READ_CONTACTS", contacts.getText().toString());
        assertNotEquals(ctx.getColor(R.color.enabled_red), contacts.getCurrentTextColor());
    }

    @Test
    public void keepsItsPackageWhenRecreated() throws Exception {
        ActivityController<PackageManagerDetail> screen = AppScreens.detailScreen(ctx, MAPS, "Maps").setup();
        rows(screen.get());

        screen.recreate();
        settle();
        ListView rows = rows(screen.get());
        // The recreated page still reads the same package, so both requested permissions are
        // listed again.
        assertEquals(2, rows.getCount());
        assertEquals("CAMERA", ((TextView) rows.getChildAt(0)).getText().toString());
    }
}
