/*
 * Shows an action screen for one app, held in config from construction. onCreateView inflates the
 * layout and registers a broadcast receiver for the "ShieldxActionFragment" action on the hosting
 * activity. When the preferences report owner status, it also gives the enable and disable buttons
 * their texts. onDestroyView unregisters that receiver, so registration and removal follow the
 * view's lifetime rather than the fragment's.
 */
package app.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import app.data.AppInfo;

public class AppActionFragment extends Fragment {

    /**
     * Set once by a constructor; the no-argument constructor gives an empty AppInfo.
     */
    private final AppInfo config;
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from reading the broadcast extras is logged here instead of escaping
            // onReceive.
            try {
                Bundle info = intent.getExtras();
                if (info != null) {
                    String manage = info.getString("manage");
                }
            } catch (Exception e) {
                DebugLog.logException("appActionFragment", "receiverUpdateDownload", e);
            }
        }
    };

    public AppActionFragment() {
        // Required empty public constructor
        config = new AppInfo();
    }

    /**
     * Sets no arguments bundle, so the app is kept only in the config field.
     */
    public AppActionFragment(AppInfo info) {
        config = info;
    }

    public void buttonClicked(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_app_action, container, false);
        IntentFilter filter = new IntentFilter("ShieldxActionFragment");
        if (getActivity() != null) {
            // Registered on each view creation and unregistered in onDestroyView.
            getActivity().registerReceiver(actionReceiver, filter);
        }
        // Any failure here, such as requireActivity throwing on a detached fragment, is swallowed
        // so the inflated view is still returned.
        try {
            ShieldPreferences preferences = new ShieldPreferences(requireActivity().getApplicationContext());
            // Only for an owner are the two buttons given the enable and disable texts; otherwise
            // they keep the labels from the layout.
            if (preferences.isOwner()) {
                Button btnEnable = root.findViewById(R.id.btnEnable);
                Button btnDisable = root.findViewById(R.id.btnDisable);
                btnEnable.setText(getText(R.string.appEnable));
                btnDisable.setText(getText(R.string.appDisable));
            }
        } catch (Exception ignored) {

        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionReceiver != null) {
            if (getActivity() != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; the catch keeps
                    // onDestroyView from failing.
                    getActivity().unregisterReceiver(actionReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
