/*
 * Supplies the five tabs of the app detail pager. Each position maps to a fragment built for the
 * AppInfo stored by setConfig, and each title to a string resource. setConfig has to be called
 * before pages are created, otherwise the fragments are built with null. With the
 * resume-only-current behaviour, only the visible page is resumed.
 */
package app.info;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gardelor.streamer.addon.knox.R;

import app.data.AppInfo;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class AppTabsAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] tabTitleIds = new int[]{R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3, R.string.tab_text_4, R.string.tab_text_5};
    private final Context context;
    private AppInfo applicationInfo;

    public AppTabsAdapter(Context context, FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 and any position outside 1 to 4 yield the info fragment.
        switch (position) {
            case 1:
                return new AppActionFragment(applicationInfo);
            case 2:
                return new AppListFragment(applicationInfo);
            case 3:
                return new AppPermissionFragment(applicationInfo);
            case 4:
                return new AppExtraFragment(applicationInfo);
            default:
                return new AppInfoFragment(applicationInfo);
        }

    }

    public void setConfig(AppInfo app) {
        applicationInfo = app;
    }

    @Override
    public int getCount() {
        return tabTitleIds.length;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(tabTitleIds[position]);
    }
}
