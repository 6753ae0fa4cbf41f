/*
 * Runs a paged first-run setup. onCreate picks the page layouts in order: name, admin, Knox or
 * no-Knox, root only on rooted devices, then device. The pager adapter wires each page's text
 * field or switch to preferences as the page is built. onCreate also requests the account's device
 * list, and every HttpRequester reply comes back through onResponse, which dispatches on the URL.
 * The device list fills the spinner entries, while a package list is saved as XML, parsed off the
 * UI thread and offered for disabling. Leaving setup posts the device name first, and the activity
 * finishes only when the reply to that post arrives.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DeviceListItem;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SetupActivity extends BaseActivity implements HttpRequester.ResponseListener{

	/**
	 * Spinner entries. Index 0 is always the "---" placeholder, so spinner position p maps to
	 * devices.get(p - 1).
	 */
	private List<String> deviceNames;
	/**
	 * Devices parsed from the device-list reply; set only by buildDeviceNames, alongside
	 * deviceNames.
	 */
	private ArrayList<DeviceListItem> devices;
	/**
	 * Layout ids in page order; the adapter count, the last-page check and the next-button bounds
	 * all read this list.
	 */
	private ArrayList<Integer> pageLayouts;
	private Spinner deviceSpinner;
	/**
	 * Built in onCreate with a SetupHandler so admin status changes reach onAdminStatusChanged.
	 */
	private AdminReceiver adminReceiver;
	private Button skipButton;
	private Button nextButton;
	private ViewPager pager;

	/**
	 * The system-bar flag is what lets setStatusBarColor take effect; together with the fullscreen
	 * layout flags set in onCreate, the pages draw under a see-through status bar.
	 */
	private void makeStatusBarTransparent(){
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * Called from launchHomeScreen, hence its log tag. The reply to this URL is what makes
	 * onResponse call finish().
	 */
	private void sendDeviceInformation() {
		try {
		HttpRequester httpPost = new HttpRequester(this, this);

		httpPost.addParam("dname", prefs.getDeviceName());
		httpPost.addParam("did", prefs.getDid());

		httpPost.post(httpPost.getBaseUrl() + "/update/dname.php", true);
		} catch (Exception e) {
			logger.exception("shieldx_SetupActivity", "launchHomeScreen", e);
		}
	}

	/**
	 * Fired once from onCreate; the reply is handled by the "deviceList" branch of onResponse, but
	 * only when its status is a success code.
	 */
	private void requestDeviceList() {
		//Send request to get available devices
		try {
			HttpRequester httpPost = new HttpRequester(getApplicationContext(), this);

			httpPost.addParam("username", prefs.getUsername());
			httpPost.addParam("token", prefs.getAuthToken());
			httpPost.addParam("did", prefs.getDid());

			httpPost.post(httpPost.getBaseUrl() + "/device/deviceList.php", true);
		} catch (Exception e) {
			logger.exception("shieldx_SetupActivity", "deviceList", e);
		}
	}

	/**
	 * Tries to disable every package on a worker thread, counting only the calls that return true,
	 * then reports on the UI thread and leaves setup. The method itself returns right after
	 * start(), so its debug line is logged before the work ends.
	 */
	private void disablePackages(final ArrayList<String> packages) {
		try { //Disable the packages in the background
			Thread t = new Thread() {
				public void run() {
					int count = 0;
					for (String item : packages) {
						if (appLock.setPackageStateByValue(item, "0")){
							count++;
						}
					}
					// count is copied into a final local so that the lambda below can capture it.
					int packagesDisabled = count;
					SetupActivity.this.runOnUiThread(() -> disableDone(packagesDisabled,packages));
				}
				private void disableDone(int packagesDisabled, final ArrayList<String> packages){
					showProgress(false, findViewById(R.id.importScreen));
					int totalPackages = packages.size();
					// The count cannot exceed the list size, so this holds only when every call
					// succeeded. For example, 5 of 7 shows notAllDisabled with 5 and 7. Both paths
					// then go home.
					if (packagesDisabled >= totalPackages) {
						notifier.showMessage(getString(R.string.disableComplete, packagesDisabled));
						logger.debug("shieldx_SetupActivity", "We are good, all disabled");
					} else {
						notifier.showMessage(getResources().getString(R.string.notAllDisabled, packagesDisabled, totalPackages));
						logger.debug("shieldx_SetupActivity", "We are NOT good, Not everyone is disabled");
					}
					launchHomeScreen();
				}
			};
			t.start();
			logger.debug("shieldx_SetupActivity", "Finished disable");
		} catch (Exception e) {
			showProgress(false, findViewById(R.id.importScreen));
			logger.exception("shieldx_SetupActivity", "DisablePackages", e);
			notifier.showAlert(getString(R.string.error), getString(R.string.error));
			showProgress(false, findViewById(R.id.importScreen));
		}
	}

	/**
	 * deviceId is the chosen account device's id from the spinner, not this device's own did. The
	 * reply is saved and imported by the xmlLoadPackages branch of onResponse.
	 */
	private void requestPackageList(String deviceId){
		HttpRequester httpPost = new HttpRequester(this, this);

		//Add Parameters
		httpPost.addParam("token", prefs.getAuthToken());
		httpPost.addParam("did", deviceId);
		httpPost.addParam("username", prefs.getUsername());

		//Post HttpRequest
		httpPost.post(httpPost.getBaseUrl() + "/device/xmlLoadPackages.php", true);
	}

	/**
	 * Parses the saved file on a worker thread, then shows the confirm dialog on the UI thread. On
	 * a parse or IO error the list keeps whatever was read before the failure, and the dialog step
	 * still runs.
	 */
	private void importPackageList(final File xml){
		Thread t = new Thread() {
			public void run() {
				ArrayList<String> packageList = new ArrayList<>();
				try (FileInputStream fis = new FileInputStream(xml)) {
					logger.debug("shieldx_SetupActivity", "Start Import");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();

					xpp.setInput(new InputStreamReader(fis));

					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							// With namespace awareness on, getName is the local name, so any
							// element named "string" counts. For example,
							// <string>a</string><string>b</string> yields two packages.
							if (xpp.getName().equals("string")) {
								// nextText leaves the parser on the END_TAG, so the next() below
								// moves past the element.
								String item = xpp.nextText();
								packageList.add(item);
								logger.debug("shieldx_SetupActivity", "Package: " + item);
							}
						}
						eventType = xpp.next();
					}
					logger.debug("shieldx_SetupActivity", "Finished Import, disable packages");

				} catch (XmlPullParserException | IOException e) {
					logger.error("shieldx_SetupActivity", "XmlPullParserException" + e.toString());
				}
				SetupActivity.this.runOnUiThread(() -> showImportDialog(packageList));
			}
			private void showImportDialog(final ArrayList<String> packages) {
				showProgress(false, findViewById(R.id.importScreen));
				logger.debug("shieldx_SetupActivity", "Start Disable");
				AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
				// Only "yes" leads on to disablePackages and then home. "No" or an empty list
				// leaves the user on the last page.
				if (packages.size() > 0) {
					builder
							.setTitle(getString(R.string.packageImportTitle))
							.setMessage(getString(R.string.packageImport, packages.size()))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.yes), (dialog, which) -> onImportConfirmed(packages, dialog, which))
							.setNegativeButton(getString(R.string.no),(dialog, which) -> onImportCancelled(dialog, which))
							.show();
				} else {
					notifier.showAlert(getString(R.string.actionsUnableTitle),getString(R.string.noPackagesFound));
				}
			}
			private void onImportConfirmed(final ArrayList<String> packages, DialogInterface dialog, int which){
				disablePackages(packages);
			}
			private void onImportCancelled(DialogInterface dialog, int which) {
			}
		};
		t.start();
	}

	/**
	 * On the first page prev is -1, so back leaves setup through launchHomeScreen instead of
	 * paging.
	 */
	private void onBackClicked(View view) {
		int prev = getRelativePage(-1);
		if (prev < 0) {
			launchHomeScreen();
		} else {
			pager.setCurrentItem(prev);
		}
	}

	/**
	 * Pages forward until the last page. There, position 0 ("---") or -1 (nothing selected) goes
	 * straight home; any other position p requests packages for devices.get(p - 1). If the spinner
	 * was never built, nothing happens, and any exception also falls back to home.
	 */
	private void onNextClicked(View view) {
		try {
			int next = getRelativePage(1);
			if (next < pageLayouts.size()) {
				pager.setCurrentItem(next);
			} else if (deviceSpinner != null && deviceSpinner.getSelectedItemPosition() < 1) {
				launchHomeScreen();
			} else if (deviceSpinner != null) {
				showProgress(true, findViewById(R.id.importScreen));
				logger.debug("shieldx_SetupActivity", "Selected Device: " + devices.get(deviceSpinner.getSelectedItemPosition() - 1).getName());
				requestPackageList(devices.get(deviceSpinner.getSelectedItemPosition() - 1).getDeviceId());
			}
		} catch (Exception e) {
			logger.exception("shieldx_SetupActivity", "btnNext", e);
			launchHomeScreen();
		}
	}

	private int getRelativePage(int offset) {
		return pager.getCurrentItem() + offset;
	}

	/**
	 * The last page relabels next as "begin"; every other page restores "next" and shows the back
	 * button.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (position == pageLayouts.size() - 1) {
				nextButton.setText(getString(R.string.begin));
			} else {
				nextButton.setText(getString(R.string.next));
				skipButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

	};

	/**
	 * Each page is inflated from pageLayouts by position, and its controls are wired according to
	 * which layout it is.
	 */
	public class SetupPagerAdapter extends PagerAdapter {

		SetupPagerAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Objects.requireNonNull(inflater);
			View view = inflater.inflate(pageLayouts.get(position), container, false);
			// The lookups below go through the activity's hierarchy, so the page must be added
			// first for its control to be found.
			container.addView(view);

			// A page that is destroyed and built again re-reads its preference and attaches a
			// fresh listener.
			if (pageLayouts.get(position) == R.layout.setup_name) {
				EditText deviceName = findViewById(R.id.setup_name);
				deviceName.setText(prefs.getDeviceName());
				deviceName.selectAll();
				deviceName.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable editable) {
						prefs.setDeviceName(editable.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				appUtils.showKeyboard(getApplicationContext(), view);
			} else if (pageLayouts.get(position) == R.layout.setup_admin) {
				SwitchCompat admin = findViewById(R.id.setup_admin);
				// The checked state is set before the listener is attached, so loading the current
				// state does not trigger a toggle.
				admin.setChecked(appUtils.isAdminActive(getApplicationContext(), SetupActivity.this));
				admin.setOnCheckedChangeListener((buttonView, isChecked) -> onAdminToggled(buttonView,isChecked));
			} else if (pageLayouts.get(position) == R.layout.setup_knox) {
                SwitchCompat knox = findViewById(R.id.setup_knox);
				knox.setChecked(appUtils.isKnoxEnabled());
				knox.setOnCheckedChangeListener((buttonView, isChecked) -> onKnoxToggled(buttonView,isChecked));
			} else if (pageLayouts.get(position) == R.layout.setup_root) {
                SwitchCompat root = findViewById(R.id.setup_root);
				root.setChecked(prefs.isRoot());
				root.setOnCheckedChangeListener((buttonView, isChecked) -> onRootToggled(buttonView,isChecked));
			} else if (pageLayouts.get(position) == R.layout.setup_device) {
				logger.debug("shieldx_SetupActivity", "PopulateListCalled");
				// ViewPager builds neighbouring pages ahead of time, so this usually runs when the
				// page before it is shown.
				populateDeviceSpinner();
			}
			return view;
		}
		private void onAdminToggled(final CompoundButton buttonView, final boolean isChecked){
			toggleAdmin();
		}

		private void onKnoxToggled(final CompoundButton buttonView, final boolean isChecked){
			toggleKnox();
		}
		private void onRootToggled(final CompoundButton buttonView, final boolean isChecked){
			toggleRoot();
		}
		@Override
		public int getCount() {
			return pageLayouts.size();
		}

		/**
		 * instantiateItem returns the page view itself as its key, so identity comparison is
		 * enough.
		 */
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Order: post the name, mark setup done, then open MainActivity. This activity stays alive
	 * until the post's reply reaches onResponse and calls finish().
	 */
	private void launchHomeScreen() {
		sendDeviceInformation();
		prefs.setSetupComplete(true);
		startActivity(new Intent(this, MainActivity.class));
	}

	/**
	 * The adapter keeps the list object it is given here. A later reassignment of deviceNames
	 * reaches the spinner only when this page is built again; if the list has not arrived, the
	 * adapter holds an empty list.
	 */
	private void populateDeviceSpinner() {
		try {
			if (deviceNames == null) {
				deviceNames = new ArrayList<>();
			}
			deviceSpinner = findViewById(R.id.spn_devices);

			ArrayAdapter<String> deviceNamesAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, deviceNames);

			deviceNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			deviceSpinner.setAdapter(deviceNamesAdapter);
		} catch (Exception e) {
			logger.exception("shieldx_SetupActivity", "populatelist", e);
		}
	}

	/**
	 * Any JSON error keeps the devices parsed so far. If none were parsed, one item named with the
	 * error string is added, so the spinner always has at least one row after the placeholder.
	 */
	private ArrayList<DeviceListItem> parseDevices(String response) {
		ArrayList<DeviceListItem> tmpDeviceList = new ArrayList<>();
		try {
			logger.debug("shieldx_SetupActivity", "Starting Update");
			JSONObject json = appUtils.parseJson(response);
			JSONArray jsonArray = Objects.requireNonNull(json).getJSONArray("devices");

			// Reaching this line means getJSONArray succeeded, and the null check is re-run on
			// each pass.
			for (int i = 0; i < Objects.requireNonNull(jsonArray).length(); i++) {
				//Create new list item
				DeviceListItem device = new DeviceListItem();

				//Get JSON data
				JSONObject jsonChildNode = jsonArray.getJSONObject(i);

				//Set Values
				device.setModel(appUtils.getJsonValue(jsonChildNode, "model"));
				// A server-side "(No Name)" is replaced by the localized deviceNoName string.
				if (!appUtils.getJsonValue(jsonChildNode, "name").equals("(No Name)")) {
					device.setName(appUtils.getJsonValue(jsonChildNode, "name"));
				} else {
					device.setName(getString(R.string.deviceNoName));
				}
				device.setPackageDisableCount(appUtils.getJsonValue(jsonChildNode, "packageDisableCount"));
				device.setKey(appUtils.getJsonValue(jsonChildNode, "key"));
				device.setDeviceId(appUtils.getJsonValue(jsonChildNode, "did"));
				device.setLastLogin(appUtils.getJsonValue(jsonChildNode, "lastLogin"));
				device.setLastUpdate(appUtils.getJsonValue(jsonChildNode, "lastUpdate"));

				//Add to ArrayList
				tmpDeviceList.add(device);
			}

			logger.debug("shieldx_SetupActivity", "Update Done size: " + tmpDeviceList.size());

		} catch (Exception e) {
			logger.logError("shieldx_SetupActivity", "processResult: " + e);
		}
		if (tmpDeviceList.size() < 1){
			DeviceListItem error = new DeviceListItem();
			error.setName(getString(R.string.error));
			tmpDeviceList.add(error);
		}
		return tmpDeviceList;
	}
	/**
	 * Builds a list of device descriptions for the spinner
	 *
	 * @return list of device descriptions, starting with a placeholder entry
	 */
	private List<String> buildDeviceNames(String response) {
		// The placeholder comes first so that spinner positions are offset by one from devices.
		List<String> names = new ArrayList<>();
		names.add("---");

		logger.debug("shieldx_SetupActivity", "Starting processResult");

		try {
			devices = parseDevices(response);
			for (DeviceListItem item : devices) {
				if (!item.getName().equals("(No Name)")) {
					// Row format is "name | model | count" plus the packagesDisabled label. For
					// example, name "Tab", model "A1" and count "12" give "Tab | A1 | 12 "
					// followed by the label.
					names.add(item.getName() + " | " + item.getModel() + " | "
							+ item.getPackageDisableCount() + " " + getString(R.string.packagesDisabled));
				} else {
					names.add(getString(R.string.deviceNoName) + " | " + item.getModel() + " | "
							+ item.getPackageDisableCount() + " " + getString(R.string.packagesDisabled));
				}
			}
		} catch (Exception e) {
			logger.exception("shieldx_SetupActivity", "processResult", e);
		}
		return names;
	}

	/**
	 * Writes the reply body with the platform default charset. An existing file is deleted and
	 * recreated, and only a freshly created file gets the saved-path message. An IO failure hides
	 * the import progress.
	 */
	private void saveXmlFile( File xml, String response ){
		try {
			if( xml.createNewFile() ){
				FileOutputStream fOut = new FileOutputStream( xml );
				fOut.write( (response).getBytes() );
				fOut.close();
				notifier.showMessage(getString(R.string.export_save) + xml.toString());
			} else {
				if ( xml.delete() ){
					if ( xml.createNewFile() ){
						FileOutputStream fos = new FileOutputStream( xml );
						fos.write( (response).getBytes() );
						fos.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("shieldx_SetupActivity","can't create FileOutputStream" + e );
			showProgress( false, findViewById(R.id.importScreen) );
		} catch (IOException e) {
			logger.error("shieldx_SetupActivity", "exception in createNewFile() method" + e);
			showProgress( false, findViewById(R.id.importScreen) );
		}
	}

	/**
	 * Shows progress spinner with a slight fade effect
	 * Uses android.R.integer.config_shortAnimTime as fade duration
	 *
	 * @param show boolean for show/hide spinner
	 * @param screen screen to show/hide, or null for the knox switch
	 */
	private void showProgress(final boolean show, LinearLayout screen) {
		// A null screen swaps the Knox switch with its progress view; otherwise the given screen
		// and the setup progress bar are toggled. Visibility changes at once, and only alpha is
		// animated.
		try {
			appUtils.hideKeyboardForActivity(this);
			int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

			if ( screen == null ) {
				SwitchCompat knox = findViewById( R.id.setup_knox );
				View knoxProgress = findViewById( R.id.knox_progress );
                if (knox != null) {
                    knox.setVisibility( show ? View.GONE : View.VISIBLE );
                    knox.animate().setDuration( shortAnimTime ).alpha( show ? 0 : 1 );
                }
				if (knoxProgress != null) {
					knoxProgress.setVisibility( show ? View.VISIBLE : View.GONE );
					knoxProgress.animate().setDuration( shortAnimTime ).alpha( show ? 1 : 0 );
				}
			} else {
				screen.setVisibility( show ? View.VISIBLE : View.GONE );
				View progressBar = findViewById( R.id.setup_progress );
				progressBar.setVisibility( show ? View.VISIBLE : View.GONE );
				progressBar.animate().setDuration( shortAnimTime ).alpha( show ? 1 : 0 );
			}
		} catch ( Exception e ) {
			logger.exception("shieldx_SetupActivity", "showProgress", e );
		}
	}

	/**
	 * Toggles admin Status
	 */
	private void toggleAdmin(){
		logger.debug("shieldx_SetupActivity", "switchToggle: case: Admin" );
		// Acts on the switch's current state, read back from the view rather than from the
		// listener's argument.
		SwitchCompat admin = findViewById(R.id.setup_admin);

		if (admin.isChecked()) {
			appUtils.activateAdmin(this);
			logger.debug("shieldx_SetupActivity", "switchToggle: ActivateAdmin" );
		} else {
			appUtils.deactivateAdmin();
			logger.debug("shieldx_SetupActivity", "switchToggle: DeactivateAdmin" );
		}
	}

	/**
	 * Toggles Knox Status
	 */
	private void toggleKnox(){
		// Knox is changed only while admin is active; if Knox is already activated, the call only
		// marks it verified.
		if (appUtils.isAdminActive(this, SetupActivity.this)) {
			if (!prefs.isKnoxActivated()) {
				logger.debug("shieldx_SetupActivity", "switchToggle: case: Knox" );

				SwitchCompat knox = findViewById(R.id.setup_knox);

				// Each call adds another listener. Any preference change, not just a Knox key,
				// hides the progress and resyncs the switch.
				PreferenceManager.getDefaultSharedPreferences(SetupActivity.this)
						.registerOnSharedPreferenceChangeListener((sharedPreferences, key) -> onKnoxPreferenceChanged(knox,sharedPreferences, key));
				if ( knox.isChecked() ){
					showProgress( true, null );

					// When enabling fails at once, the progress is hidden now; otherwise it stays
					// until the preference listener fires.
					if ( !appUtils.setKnoxEnabled( true, this) ){
						showProgress (false, null);
					}
				} else {
					if ( appUtils.setKnoxEnabled(false, this) ){
						showProgress( false, null );
					}
				}
			} else {
				prefs.setKnoxVerified(true);
			}
		}  else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getResources().getString( R.string.not_admin );
			builder
					.setTitle(R.string.app_name)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.start), (dialog, which) -> ignoreDialogClick(dialog,which))
					.show();
			// btn_skip is the back button, so from the Knox page (index 2) this returns to the
			// admin page (index 1).
			findViewById(R.id.btn_skip).performClick();
		}
	}

	private void onKnoxPreferenceChanged(SwitchCompat knox, SharedPreferences sharedPreferences, String key){
		showProgress( false, null );
		// The switch is set from the stored state, so it reflects the outcome rather than the
		// user's tap.
		knox.setChecked(prefs.isKnoxEnabled());
	}

	/**
	 * Toggles root status on/off
	 */
	private void toggleRoot(){
		SwitchCompat root = findViewById(R.id.setup_root);
		// Stored under the "root" key from the switch's current state.
		prefs.putBoolean( root.isChecked(), "root");
	}

	/**
	 * Confirmation dialog onClick event; the dialog closes by itself
	 */
	private static void ignoreDialogClick(DialogInterface dialog, final int i) {
	}

	/**
	 * A weak reference lets a pending message avoid keeping a destroyed activity alive; messages
	 * arriving after it is collected are dropped, and unlisted codes are ignored.
	 */
	private static class SetupHandler extends Handler {

		private final WeakReference<SetupActivity> activityRef;

		SetupHandler(SetupActivity activity) {
			activityRef = new WeakReference<>( activity );
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage( msg );

			SetupActivity activity = activityRef.get();
			if ( activity != null ) {
				// 1 = admin enabled, 2 = admin disabled
				switch ( msg.what ) {
					case 1:
						activity.onAdminStatusChanged( 1 );
						break;
					case 2:
						activity.onAdminStatusChanged( 2 );
						break;
				}
			}
		}
	}

	/**
	 * Codes 1 and 2 each show a toast and store the admin flag; other values do nothing.
	 */
	public void onAdminStatusChanged(int status){
		switch (status){
			case 1:
				logger.info("shieldx_SetupActivity", "Admin Enabled");
				Toast.makeText(getApplicationContext(), getString(R.string.admin_enabled),
						Toast.LENGTH_LONG).show();
				prefs.setAdmin(true);
				break;
			case 2:
				logger.info("shieldx_SetupActivity", "Admin Disbled");
				Toast.makeText(getApplicationContext(), getString(R.string.admin_diabled),
						Toast.LENGTH_LONG).show();
				prefs.setAdmin(false);
				break;
		}
	}


	@Override
	public void onResponse(NetworkResponse httpResponse) {
		try {
			logger.debug("shieldx_SetupActivity", "sendData" );
			// Only the device-list branch checks the status code. The other branches match on URL
			// substrings and run for any status.
			if ( httpResponse.isSuccessCode() && httpResponse.getUrl().contains("deviceList") ) {
				logger.debug( "shieldx_SetupActivity", "sendData deviceList" );
				deviceNames = buildDeviceNames(httpResponse.decodeBody());
			} else if (httpResponse.getUrl().contains("/update/dname.php")) {
				finish();
			} else if (httpResponse.getUrl().contains("/device/xmlLoadPackages.php")) {
				// The file sits in the app-specific external files directory and is overwritten on
				// each import.
				File xml = new File(getExternalFilesDir(null), "/ShieldDisabledAccount.xml");
				saveXmlFile(xml, httpResponse.decodeBody());
				showProgress(false, findViewById(R.id.importScreen));
				importPackageList(xml);
			}
		} catch ( NullPointerException e ) {
			logger.warn("shieldx_SetupActivity", "sendData Null Pointer: " + e );
		} catch ( Exception e ) {
			logger.exception("shieldx_SetupActivity", "sendData", e );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Admin events go back to the receiver itself once setup is gone.
		new AdminReceiver(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		setContentView(R.layout.activity_welcome);

		pager = findViewById(R.id.view_pager);
        LinearLayout bottomDots = findViewById(R.id.layoutDots);

		bottomDots.setVisibility(View.GONE);
		skipButton = findViewById(R.id.btn_skip);
		nextButton = findViewById(R.id.btn_next);

		// layouts of all welcome sliders
		pageLayouts = new ArrayList<>();
		pageLayouts.add(R.layout.setup_name);
		pageLayouts.add(R.layout.setup_admin);
		if( appUtils.isKnoxSupported() ){
			pageLayouts.add(R.layout.setup_knox);
		} else {
			pageLayouts.add(R.layout.setup_no_knox);
		}
		if( appUtils.isRootedDevice() ){
			pageLayouts.add(R.layout.setup_root);
		}
		pageLayouts.add(R.layout.setup_device);
		makeStatusBarTransparent();

		PagerAdapter adapter = new SetupPagerAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(pageChangeListener);
		skipButton.setText(getString(R.string.back));
		skipButton.setOnClickListener(this::onBackClicked );
		nextButton.setOnClickListener(this::onNextClicked);
		Handler setupHandler = new SetupHandler(this);
		// On a freshly created activity this is always null, so a receiver is built each time.
		if (adminReceiver == null){
			adminReceiver = new AdminReceiver(setupHandler);
		}

		logger.debug("shieldx_SetupActivity", "calling Device List");
		// Sent before any page can need it, so the reply can arrive before the device page is
		// built.
		requestDeviceList();

		// Store the current device owner status
		try {
			// A failed owner check is logged at debug level, and setup carries on.
			prefs.setOwner(appLock.isDeviceOwnerActivity(this));
		} catch (Exception e) {
			logger.debug("shieldx_SetupActivity", "Check com.gardelor.streamer.addon.knox.Owner: " + e);
		}
	}
}
