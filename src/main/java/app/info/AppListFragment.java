/*
 * Lists the activities of one app package and lets the user enable, disable or open each one.
 * onCreate restores the package from the arguments, loads the activity labels and builds an
 * AppListAdapter over a copy of them. onCreateView attaches the adapter, creates the
 * CommandActions object and wires row clicks to an action dialog, whose choice onActionChosen
 * carries out through CommandActions. The search view's text listener and a broadcast receiver
 * both narrow the adapter's rows. policy is created in onCreateView, and the dialog,
 * applyComponent and row drawing use it.
 */
package app.info;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.gardelor.streamer.addon.knox.Activities.PackageManagerDetail;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.AppManager;
import com.gardelor.streamer.addon.knox.Utils.CommandActions;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.util.ArrayList;

import app.data.AppInfo;

public class AppListFragment extends Fragment {

    private static final String TAG_ACTIVITIES = "shieldx_appFgmActivity";

    private final AppInfo config;
    /**
     * Class names of the loaded activities, appended by loadActivities in the same order as the
     * labels; while empty, row clicks are not wired.
     */
    private final ArrayList activityNames = new ArrayList();
    /**
     * The full label list; the search listener filters from it, while the adapter works on its own
     * copy.
     */
    private ArrayList labels = new ArrayList();
    private AppListAdapter adapter;
    private ShieldPreferences helper;
    private CommandActions policy;
    private Context context;
    private AppLogger logger;
    /**
     * Each label is "<label>\n<class name>". With no activity array, the result is a single "none
     * found" entry and activityNames stays empty.
     */
    private ArrayList loadActivities() {
        ArrayList labels = new ArrayList();
        try {
            PackageManager packageManager = context.getPackageManager();
            // AppManager supplies the ActivityInfo array for the configured package; a null array
            // is treated as no activities.
            ActivityInfo[] activityList = AppManager.getInstance().getActivities(config.getAppPackage());
            if (activityList != null) {
                for (ActivityInfo activity : activityList) {
                    // Example: an activity labelled Settings with class a.b.Main gives the row
                    // "Settings\na.b.Main"; click handling and getView use the part after the last
                    // newline.
                    labels.add(activity.loadLabel(packageManager).toString() + "\n" + activity.name);
                    activityNames.add(activity.name);
                }
            } else {
                labels.add(getString(R.string.none_found));
            }
            return labels;
        } catch (Exception e) {
            // Labels collected before the failure are kept and an error row is appended, and
            // activityNames keeps any names added so far.
            logger.logWarning(TAG_ACTIVITIES, "getActivities: " + e);
            labels.add("There was an error");
            if (labels.size() < 1) {
                labels.add(getString(R.string.none_found));
            }
            return labels;
        }
    }

    private void onActionChosen(String activityName, DialogInterface dialog, int which) {
        DisplayHelper toast = new DisplayHelper(context);

        // which is the index into the dialog items: 0 enable, 1 disable, 2 open. Choosing Disable
        // gives which 1, enable false and the string "false" passed to setComponentStateByName,
        // with a toast reporting the returned result.
        if (which == 2) {
            ComponentName comp = new ComponentName(config.getAppPackage(), activityName);
            applyComponent(comp);
            logger.logDebug(TAG_ACTIVITIES, "1: " + config.getAppPackage() + " 2: " + activityName);
        } else {
            boolean enable = which != 1;
            if (policy.setComponentStateByName(config.getAppPackage(), activityName, enable ? "true" : "false")) {
                toast.showToastOnUiThread(getString(R.string.klm_action_successful));
            } else {
                toast.showToastOnUiThread(getString(R.string.actionsUnableTitle));
            }
        }
    }

    public void showActionDialog(String activityName) {
        // The order of this array fixes the which indexes that onActionChosen tests.
        String[] actionlist = {getString(R.string.appEnable), getString(R.string.disable), getString(R.string.appOpen)};
        AlertDialog.Builder actionDialog = new AlertDialog.Builder(context);
        actionDialog.setTitle(getString(R.string.configure));
        actionDialog.setItems(actionlist, (dialog, which) -> onActionChosen(activityName, dialog, which));
        actionDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the framework call onCreateOptionsMenu so the search view gets installed.
        setHasOptionsMenu(true);

        // Prefers the fragment's context and falls back to the activity's application context; if
        // both are null, context stays null for the objects built below.
        if (getContext() != null) {
            context = getContext();
        } else if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        logger = new AppLogger(context);
        helper = new ShieldPreferences(context);
        // A fragment the framework recreated gets its package back from the arguments.
        if (getArguments() != null) {
            config.setAppPackage(getArguments().getString("appPackage"));
        }
        // Must run after the package is restored from the arguments, because loadActivities
        // queries by config's package.
        labels = loadActivities();
        // Built over a copy of the full label list, which the search listener filters from.
        adapter = new AppListAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList(labels));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_search, menu);
        setHasOptionsMenu(true);
        logger.logInfo(TAG_ACTIVITIES, "Created Menu");

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        // The searchable info comes from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting only marks the event handled; filtering already happens as the text
                // changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Case-sensitive substring test on the whole label, so both the visible label and
                // the class name are searched; an empty query matches every label and restores the
                // full list.
                ArrayList filteredAppls = new ArrayList();
                for (Object o : labels) {
                    String label = (String) o;
                    if (label.contains(newText)) {
                        filteredAppls.add(label);
                    }
                }
                adapter.updateItems(filteredAppls);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View root = inflater.inflate(R.layout.fragment_app_activity, container, false);
            ListView activityLView = root.findViewById(R.id.activityList);
            setHasOptionsMenu(true);
            final Toolbar toolbar = root.findViewById(R.id.app_toolbar);

            // Only a NullPointerException is logged here; any other exception reaches the outer
            // catch, which returns a freshly inflated view with no adapter or listeners.
            try {
                ((PackageManagerDetail) requireActivity()).setSupportActionBar(toolbar);
            } catch (NullPointerException e) {
                logger.logError(TAG_ACTIVITIES, e.toString());
            }
            IntentFilter searchFilter = new IntentFilter("ShieldxActionFragment");
            if (getActivity() != null) {
                // Uses the same action string as AppActionFragment's receiver, so a broadcast with
                // this action reaches both while both views exist.
                getActivity().registerReceiver(searchReceiver, searchFilter);
            }

            activityLView.setAdapter(adapter);
            // Made here before rows are drawn or clicked, since getView and onActionChosen call
            // it.
            policy = new CommandActions(context);
            // With no class names loaded, such as in the none-found case, rows stay unclickable so
            // a placeholder label is not taken as a class name.
            if (activityNames.size() >= 1) {
                activityLView.setOnItemClickListener(this::onItemClick);
            }
            return root;
        } catch (Exception e) {
            logger.logWarning(TAG_ACTIVITIES, "onCreate: " + e);
        }
        return inflater.inflate(R.layout.fragment_app_activity, container, false);
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        String item = (String) parent.getItemAtPosition(position);
        // Takes the text after the last newline; for a label without one, lastIndexOf gives -1 and
        // the whole text is used.
        showActionDialog(item.substring(item.lastIndexOf('\n') + 1));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Returning false leaves the search item unconsumed so normal handling continues;
            // other items go to the superclass.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the search view listener, this narrows rows through ArrayAdapter's own filter, which
     * runs asynchronously and follows that filter's prefix matching instead of substring matching.
     */
    BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle info = intent.getExtras();
                if (info != null) {
                    if (info.containsKey("search")) {
                        // A null value under the search key throws here, and the catch logs it.
                        String search = info.getString("search").toLowerCase();
                        // Both branches filter by the given text; the empty string clears any
                        // filter.
                        if (search.equals("")) {
                            adapter.getFilter().filter("");
                        } else {
                            adapter.getFilter().filter(search);
                        }
                        adapter.notifyDataSetChanged();
                        logger.logDebug("shieldx_appFgmActivity", "Search: " + search);
                    }
                }
            } catch (Exception e) {
                logger.logException("shieldx_appFgmActivity", "BroadcastReceiver", e);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchReceiver != null) {
            if (getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(searchReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment; onCreate then
     * takes the package from the arguments.
     */
    public AppListFragment() {
        config = new AppInfo();
    }

    /**
     * The package placed in the arguments is what survives recreation, because the no-argument
     * constructor starts from an empty AppInfo.
     */
    public AppListFragment(AppInfo info) {
        config = info;
        Bundle args = new Bundle();
        args.putString("appPackage", info.getAppPackage());
        setArguments(args);
    }

    /**
     * Splits the component into package and class and asks CommandActions to start that activity,
     * so policy must already exist.
     */
    public void applyComponent(ComponentName component) {
        String packageName = component.getPackageName();
        String activityName = component.getClassName();
        policy.startAppComponent(packageName, activityName);
    }

    /**
     * Row adapter that colours each row by its component's enabled state; items holds the last
     * list given to updateItems.
     */
    public class AppListAdapter extends ArrayAdapter {

        private ArrayList items;
        /**
         * Text colours taken from a freshly inflated row, used to restore normal colouring on
         * recycled rows.
         */
        private ColorStateList rowColors;

        public AppListAdapter(Context context, int resid, int rid, ArrayList items) {
            super(context, resid, rid, items);
            this.items = items;
        }

        /**
         * Stores a copy, so later changes to result do not reach this adapter, and shows it. The
         * empty filter shows it also where the broadcast search had filtered the list.
         */
        public void updateItems(ArrayList result) {
            items = new ArrayList();
            items.addAll(result);
            clear();
            addAll(items);
            getFilter().filter("");
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows whose component reports disabled are drawn red, the others in the colours of a
            // new row. Errors are logged and the default row is returned.
            View view = super.getView(position, convertView, parent);
            // Captured only when a new row is inflated, because a recycled row may still carry the
            // red colour.
            if (convertView == null) {
                rowColors = ((TextView) view).getTextColors();
            }
            try {
                String item = ((TextView) view).getText().toString();
                // The enabled state is queried for the class name after the last newline each time
                // a row is drawn.
                boolean state = policy.isComponentEnabled(config.getAppPackage(), item.substring(item.lastIndexOf('\n') + 1));
                if (!state) {
                    ((TextView) view).setTextColor(context.getColor(R.color.enabled_red));
                } else {
                    ((TextView) view).setTextColor(rowColors);
                }
            } catch (Exception e) {
                logger.logException(TAG_ACTIVITIES, "getView", e);

            }
            return view;
        }
    }
}
