/*
 * Lists the permissions an app requests under shortened names, colours those the loaded rules
 * report as disabled, and on a tap lets the user enable or disable one. onCreate prepares the
 * package name, the rules, both position-aligned name lists and the adapter that onCreateView
 * attaches. A tap runs onRuleClick, and applyRuleChoice applies the dialog choice and reports it
 * by toast.
 */
package app.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.CrashLog;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;

import app.data.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppPermissionFragment extends Fragment {

    private Context context;
    private ArrayAdapter adapter;
    ListView listView;
    private final AppInfo packageSource;
    /**
     * Full permission names, kept position-for-position with the shortened names the adapter
     * shows, so a row index from a click or getView maps straight to the full name; getPermissions
     * appends one empty entry for the none-found or error row.
     */
    private final List permissionNames = new ArrayList();
    /**
     * Rule set loaded once in onCreate; the adapter passes it to isPermissionDisabled for each
     * row, and it is not reloaded after a choice is applied.
     */
    private List rules;
    private CommandActions ruleManager;

    /**
     * Builds an empty AppInfo; the framework uses this no-argument constructor when it recreates a
     * fragment, and onCreate then takes the package from the arguments.
     */
    public AppPermissionFragment() {
        packageSource = new AppInfo();
    }

    /**
     * Stores the package name in the arguments bundle as well as the field, so a fragment
     * recreated through the no-argument constructor can recover it in onCreate.
     */
    public AppPermissionFragment(AppInfo info) {
        this.packageSource = info;
        Bundle args = new Bundle();
        args.putString("appPackage", info.getAppPackage());
        setArguments(args);
    }

    /**
     * Asks PackageManager for the package's requested permissions and returns their shortened
     * names for display, appending each full name to permissionNames in the same order; when there
     * are none or the lookup throws, both lists get exactly one placeholder entry.
     */
    private ArrayList getPermissions(String packageName) {
        ArrayList permNames = new ArrayList();

        try {
            PackageManager packageManager = requireContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            if (info != null && info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    permNames.add(shortenPermission(permission));
                    permissionNames.add(permission);
                }
            } else {
                permNames.add(getString(R.string.none_found)); // will indicate "none found" message on UI
                permissionNames.add(""); // keeps both lists aligned by position. Do not remove!
            }
        } catch (Exception e) {
            CrashLog.logWarning("shieldx_apppermissionfrag", "getPermissions: " + e.toString());
            permNames.add(getString(R.string.error)); // will indicate "error" message on UI when any error occurs
            permissionNames.add(""); // keeps both lists aligned by position. Do not remove!
        }

        return permNames;
    }

    /**
     * Applies the picked state to the package through setRuntimePermission with the full
     * permission name, then reports the boolean result as a success or failure toast.
     */
    private void applyRuleChoice(String permission, DisplayHelper help, DialogInterface dialog, int which) {
        CrashLog.logDebug("shieldx_apppermissionfrag", "Which: " + which);

        // the first dialog entry enables, any other disables
        boolean granted = which == 0;

        final boolean result = ruleManager.setRuntimePermission(packageSource.getAppPackage(),
                permission,
                granted);

        if (result) {
            help.showToastOnUiThread(getString(R.string.klm_action_successful));
        } else {
            help.showToastOnUiThread(getString(R.string.actionsUnableTitle));
        }
    }

    /**
     * Strips each listed prefix in turn and then folds any remaining permission segment into a
     * dot, so android.permission.CAMERA becomes CAMERA and com.example.permission.READ becomes
     * com.example.READ; the result is for display only, since clicks and colouring use the full
     * names.
     */
    private String shortenPermission(String input) {
        return input.replace("android.permission.", "")
            .replace("com.sec.enterprise.permission.", "")
            .replace("com.samsung.android.knox.permission.", "")
            .replace("sec.", "")
            .replace("com.google.android.providers.gsf.permission.", "")
            .replace("com.google.android.", "")
            .replace("com.samsung.accessory.", "")
            .replace("com.note7alliance.allianceshield3.", "")
            .replace( ".permission.", ".")
            .replace("permission.", ".");
    }

    /**
     * Resolves the row position to its full permission name, then shows the enable or disable
     * dialog only when canRunApp approves the package, otherwise a forbidden toast; any exception
     * is logged and turned into an error toast instead of reaching the list.
     */
    public void onRuleClick(int position) {
        DisplayHelper help = new DisplayHelper(context);

        try {
            final String permission = (String) permissionNames.get(position);

            CrashLog.logDebug("shieldx_apppermissionfrag", "permission restrict: "
                    + packageSource.getAppPackage() + " " + permission);

            final boolean canRun = ruleManager.canRunApp(packageSource.getAppPackage(), 4);

            if (canRun) {
                final String[] options = {getString(R.string.appEnable), getString(R.string.disable)};
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.configure));
                builder.setItems(options, (dialog, which) -> applyRuleChoice(permission, help, dialog, which));
                builder.show();
            } else {
                help.showToastOnUiThread(getString(R.string.forbidden));
            }
        }
        catch (NullPointerException ex) {
            CrashLog.logWarning("shieldx_apppermissionfrag", "ruleCLick: " + ex);
            help.showToastOnUiThread(getString(R.string.error));
        }
        catch (Exception ex) {
            CrashLog.logException("shieldx_apppermissionfrag", "ruleClick", ex);
            help.showToastOnUiThread(getString(R.string.error));
        }
    }

    /**
     * Builds everything the view needs before onCreateView runs, in the order the adapter depends
     * on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        ruleManager = new CommandActions(context);
        if (getArguments() != null) {
            packageSource.setAppPackage(getArguments().getString("appPackage"));
        }
        // Rules are loaded before the adapter is created because getView reads them for each row
        // it draws.
        rules = ruleManager.getRuntimePermissions(packageSource.getAppPackage(), 2);

        ArrayList permissions = getPermissions(packageSource.getAppPackage());

        adapter = new PermissionAdapter(requireContext(),
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            permissions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_permission, container, false);

        listView = view.findViewById(R.id.permissionListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, row, position, id) -> {
            // set click actions
            onRuleClick(position);
        });

        return view;
    }

    /**
     * Colours a row red when its full name is in the disabled rules, and in the colours of a new row
     * otherwise.
     */
    public class PermissionAdapter extends ArrayAdapter {
        private ArrayList items;
        private ColorStateList rowColors;

        public PermissionAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull ArrayList items) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // A null convertView means a fresh row, so its default text colours are saved and
            // later restored on recycled rows that were coloured red before.
            if (convertView == null) {
                rowColors = ((TextView) view).getTextColors();
            }

            try {
                if (permissionNames.size() > 0) {
                    // Red marks a full name that isPermissionDisabled finds in the rules; other
                    // rows get the saved default colours back.
                    if (ruleManager.isPermissionDisabled(rules, (String) permissionNames.get(position))) {
                        ((TextView) view).setTextColor(context.getColor(R.color.enabled_red));
                    } else {
                        ((TextView) view).setTextColor(rowColors);
                    }
                }
            }
            catch (IndexOutOfBoundsException ex) {
                CrashLog.logError("shieldx_apppermissionfrag", "getVew: " + ex);
            }
            catch (Exception ex) {
                CrashLog.logException("shieldx_apppermissionfrag", "getView", ex);
            }

            return view;
        }
    }
}
