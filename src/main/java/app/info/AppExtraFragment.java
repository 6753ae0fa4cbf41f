/*
 * Supplies the Extra tab's view by inflating the fragment_app_extra layout, and holds the AppInfo
 * the tab was created for.
 */
package app.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gardelor.streamer.addon.knox.R;

import app.data.AppInfo;

/**
 * Extra tab. Shows the text of its layout for the app passed in.
 */
public class AppExtraFragment extends Fragment {

    private final AppInfo config;

    /**
     * Android recreates fragments through this public no-argument constructor, which gives the tab
     * a new AppInfo.
     */
    public AppExtraFragment() {
        config = new AppInfo();
    }

    public AppExtraFragment(AppInfo info) {
        config = info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the container attach the view itself.
        return inflater.inflate(R.layout.fragment_app_extra, container, false);
    }
}
