/*
 * Lists the user's devices from the server and lets the user rename, message, delete or lock one
 * of them. onCreate builds the list and asks for the device list after one second; every request
 * is posted with this activity as the HttpRequester listener, so onResponse decides what a reply
 * is by a substring of its URL. Tapping a row stores selectedIndex (and for rename pendingName)
 * before the follow-up dialog sends a request, and onResponse later uses those fields to change
 * the matching list entry, so a later tap overwrites them. A long press copies the last eight
 * characters of a row's text to the clipboard.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DeviceListAdapter;
import com.gardelor.streamer.addon.knox.Utils.DeviceListItem;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceActivity extends BaseActivity implements HttpRequester.ResponseListener {
    /**
     * Row chosen in the last option dialog; read by the remove and rename branches of onResponse.
     */
    private int selectedIndex;
    /**
     * Replaced with a new list on each device-list reply, which is what tap positions index into.
     */
    private ArrayList<DeviceListItem> devices;
    private RecyclerView.Adapter adapter;
    private RecyclerView deviceList;
    /**
     * Holds the old name when rename is chosen, then the typed name once updateDeviceName sends
     * it; applied to the row when the server answers "done".
     */
    private String pendingName;
    private AdView adView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        Toolbar toolbar = findViewById(R.id.devices_toolbar);
        setSupportActionBar(toolbar);
        try {
            // requireNonNull turns a missing action bar into a NullPointerException that is caught
            // and logged, so the screen still opens without the up button.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ex) {
            logger.logException("shieldx_deviceActiity","onCreate",ex);
        }
        initAds();
        devices = new ArrayList<>();
        deviceList = findViewById(R.id.deviceList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        deviceList.setLayoutManager(layoutManager);
        // The list request is posted to the main thread's handler one second after creation rather
        // than sent at once.
        new Handler().postDelayed(this::fetchDeviceList, 1000);
        deviceList.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(), deviceList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                onDeviceClick(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip;
                // The text is read from the row's disabledApps view; e.g. "12345678901" (11 chars)
                // copies "45678901", while text of exactly 8 characters or fewer copies the error
                // string instead.
                TextView text = view.findViewById(R.id.disabledApps);
                String code = text.getText().toString();
                if (code.length() > 8) {
                    clip = ClipData.newPlainText (getString(R.string.deviceCode), code.substring(code.length() - 8));
                } else {
                    clip = ClipData.newPlainText (getString(R.string.deviceCode), getString(R.string.error));
                }
                clipboard.setPrimaryClip(clip);
                prefs.vibrate(50);
            }
        }));
    }

    /**
     * If pos is outside the list, the lookup throws, the exception is logged and the dialog still
     * opens with an empty id and name. The values are copied into final locals because the lambda
     * cannot capture id and name, which are reassigned.
     */
    public void onDeviceClick(final int pos) {
        String id = "";
        String name = "";
        final String deviceId;
        final String deviceName;
        try {
            id = devices.get(pos).getDeviceId();
            name = devices.get(pos).getName();
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deviceClick", ex);
        }
        deviceId = id;
        deviceName = name;
        // The item order (rename, message, delete, lock) must match cases 0 to 3 in
        // onDeviceOptionSelected.
        final String[] items = {getString(R.string.deviceRename), getString(R.string.deviceMessage), getString(R.string.deviceDelete), getString(R.string.lockDevice)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.blank));
        builder.setItems(items, (dialog, which) -> onDeviceOptionSelected(deviceId,pos,deviceName,dialog,which));
        builder.show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; only Yes sends the lock request.
     */
    private void showLockConfirm(final String did) {
        new AlertDialog.Builder ( this )
                .setTitle( getString ( R.string.lockDevice ) )
                .setMessage( getString ( R.string.lockDeviceMessage ) )
                .setCancelable( false )
                .setPositiveButton( getString ( R.string.yes ), (dialog, which) -> lockDevice(did,dialog,which))
                .setNegativeButton( getString ( R.string.no ), (dialog, which) -> ignoreLockClick(dialog,which)).show();
    }

    /**
     * Same shape as the lock dialog; Yes posts the removal, whose reply is handled by the
     * deviceRemove branch of onResponse.
     */
    private void showRemoveConfirm(final String did) {
        new AlertDialog.Builder ( this )
                .setTitle( getString ( R.string.deviceRemoveConfirm ) )
                .setMessage( getString ( R.string.deviceCantUno ) )
                .setCancelable( false )
                .setPositiveButton( getString ( R.string.yes ), (dialog, which) -> deleteDevice(did,dialog,which))
                .setNegativeButton( getString ( R.string.no ), (dialog, which) -> ignoreRemoveClick(dialog,which)).show();
    }

    /**
     * Single-line text input; Send passes whatever was typed, including an empty string.
     */
    private void showSendMessageDialog(final String did) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.messageGet));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.messageSend), (dialog, which) -> onSendMessageClicked(did,input,dialog,which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> cancelMessageDialog(dialog,which));
        builder.show();
    }

    /**
     * The typed text becomes the new name only after the server confirms it in onResponse.
     */
    private void showRenameDialog(final String did) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.messageName));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.messageUpdate), (dialog, which) -> onRenameClicked(did,input,dialog,which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> cancelRenameDialog(dialog,which));
        builder.show();
    }

    public void initAds() {
        try {
            // Ads are set up only when showing ads is enabled and ad blocking is off; the banner
            // is made visible and loaded in the SDK's initialization callback.
            if (prefs.isShowAd() && !prefs.isAdBlock()) {
                logger.logDebug("shieldx_deviceActiity", "Showing ad");
                MobileAds.initialize(this, this::showBanner);
            }
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "loadAD", ex);
        }
    }

    private void showBanner(InitializationStatus initializationStatus) {
        adView = findViewById(R.id.adView);
        adView.setVisibility( View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onResponse(NetworkResponse response) {
        logger.logDebug("shieldx_deviceActiity", "Enter sendData");
        try {
            // Only this list branch checks isSuccessCode; the other branches go by the reply body
            // text alone.
            if ( response.isSuccessCode() && response.getUrl().contains("deviceList.php") ) {
                // A "Test" body appends an error placeholder row to the current list instead of
                // replacing it; parseDeviceList itself always returns at least one row.
                if (!response.decodeBody().equals("Test")) {
                    devices = parseDeviceList( response.decodeBody() );
                } else {
                    DeviceListItem device = new DeviceListItem();
                    device.setName(getString(R.string.error));
                    devices.add(device);
                }
                // A new adapter is attached for every list reply, and the heading shows the
                // adapter's row count.
                adapter = new DeviceListAdapter(getApplicationContext(), devices);
                deviceList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                setDeviceCountHeading(adapter.getItemCount());
            } else if (response.getUrl().contains("deviceRemove")) {
                logger.logDebug("shieldx_deviceActiity", "sendData Result: " + response.decodeBody());
                if (response.decodeBody().equals("done")) {
                    // With several rows only the chosen one is removed; with one row (or none) the
                    // list is cleared. For example, 3 rows with selectedIndex 1 removes the second
                    // row and the heading reads "2" followed by the devices text.
                    if (devices.size() > 1)
                        devices.remove(selectedIndex);
                    else
                        devices.clear();
                    adapter.notifyItemRemoved(selectedIndex);
                    setDeviceCountHeading(devices.size());
                    notifier.showToastOnUiThread(getString(R.string.deviceRemoved));
                }
                else if (response.decodeBody().contains("Delete Check Error:")) {
                    notifier.showToastOnUiThread(getString(R.string.deviceAuthError));
                } else if (response.decodeBody().equals("Auth Error")) {
                    notifier.showToastOnUiThread(getString(R.string.mainUpdatePassword));
                } else {
                    notifier.showToastOnUiThread(getString(R.string.error));
                }
            } else if (response.getUrl().contains("updateName.php")) {
                // "done" applies pendingName to the stored row and redraws only that row.
                if (response.decodeBody().equals("done")) {
                    devices.get(selectedIndex).setName(pendingName);
                    adapter.notifyItemChanged(selectedIndex);
                }
                else if (response.decodeBody().contains("Delete Check Error:")) {
                    notifier.showToastOnUiThread(getString(R.string.deviceAuthError));
                }
            } else if (response.getUrl().contains ( "sendMessage.php" ) ) {
                // "Sent" confirms with a toast; any other body except the auth-check error shows
                // nothing.
                if (response.decodeBody().equals("Sent"))
                    notifier.showToastOnUiThread(getString(R.string.messageSent));
                else if (response.decodeBody().contains("Delete Check Error:")) {
                    notifier.showToastOnUiThread(getString(R.string.deviceAuthError));
                }
            }
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "sendData", ex);
        }
        logger.logDebug("shieldx_deviceActiity", "Exit sendData");
    }

    /**
     * parseJson returning null becomes a NullPointerException through requireNonNull and is caught
     * like any parse error. Each array element fills one DeviceListItem, and "(No Name)" is
     * swapped for the localized no-name text. An exception stops the loop but keeps the rows
     * already added, and an empty result becomes one row named with the error string; e.g.
     * {"devices":[]} yields a single error row.
     */
    private ArrayList<DeviceListItem> parseDeviceList(String result) {
        ArrayList<DeviceListItem> devList = new ArrayList<>();
        JSONArray jsonArray;
        try {
            logger.logDebug("shieldx_deviceActiity", "Starting Update");
            JSONObject jsonObj = appUtils.parseJson(result);
            jsonArray = Objects.requireNonNull(jsonObj).getJSONArray("devices");
            for (int i = 0; i < Objects.requireNonNull(jsonArray).length(); i++) {
                DeviceListItem device = new DeviceListItem();
                JSONObject c = jsonArray.getJSONObject(i);
                device.setModel(appUtils.getJsonValue(c, "model"));
                if (!appUtils.getJsonValue(c, "name").equals("(No Name)")) {
                    device.setName(appUtils.getJsonValue(c, "name"));
                } else {
                    device.setName(getString(R.string.deviceNoName));
                }
                device.setPackageDisableCount(appUtils.getJsonValue(c, "packageDisableCount"));
                device.setKey(appUtils.getJsonValue(c, "key"));
                device.setDeviceId(appUtils.getJsonValue(c, "did"));
                device.setLastLogin(appUtils.getJsonValue(c, "lastLogin"));
                device.setLastUpdate(appUtils.getJsonValue(c, "lastUpdate"));
                devList.add(device);
            }
            logger.logDebug("shieldx_deviceActiity", "Update Done size: " + devList.size());
        } catch (Exception ex) {
            logger.logWarning("shieldx_deviceActiity", "processResult: " + ex);
        }
        if (devList.size() < 1) {
            DeviceListItem errorDevice = new DeviceListItem();
            errorDevice.setName(getString(R.string.error));
            devList.add(errorDevice);
        }
        return devList;
    }

    /**
     * The dialog's own button handling closes it, so No needs no action.
     */
    private static void ignoreRemoveClick(DialogInterface d,int i) {
        //do nothing
    }

    private static void ignoreLockClick(DialogInterface d,int i) {
        //do nothing
    }

    /**
     * Sends the username, the auth token as "token" and the device id as "delete"; the reply comes
     * back through onResponse.
     */
    private void deleteDevice(String did, DialogInterface d,int i) {
        logger.logDebug("shieldx_deviceActiity", "Click: Yes Delete");
        try {
            HttpRequester uploadAsync = new HttpRequester( getApplicationContext(), this );
            uploadAsync.addParam( "username", prefs.getUsername() );
            uploadAsync.addParam( "token", prefs.getAuthToken() );
            uploadAsync.addParam( "delete",did);
            uploadAsync.post ( (uploadAsync.getBaseUrl() + "/device/deviceRemove.php"), true );
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deleteDevice", ex);
        }
    }

    /**
     * Sends the auth token as "atoken" and the id as "did"; onResponse has no branch for this URL,
     * so the reply only passes through its debug logs.
     */
    private void lockDevice(String did, DialogInterface d,int i) {
        logger.logDebug("shieldx_deviceActiity", "Click: Yes Lock");
        try {
            HttpRequester uploadAsync = new HttpRequester( getApplicationContext(), this );
            uploadAsync.addParam( "username", prefs.getUsername() );
            uploadAsync.addParam( "atoken", prefs.getAuthToken() );
            uploadAsync.addParam( "did",did);
            uploadAsync.post ( (uploadAsync.getBaseUrl() + "/device/deviceLock.php"), true );
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "lockDevice", ex);
        }
    }

    private void sendMessage(String did, String message) {
        try {
            HttpRequester uploadAsync = new HttpRequester( getApplicationContext(), this );
            uploadAsync.addParam( "username", prefs.getUsername() );
            uploadAsync.addParam( "atoken", prefs.getAuthToken() );
            uploadAsync.addParam( "did",did);
            // The title is the messageTitle text, a space and the username; e.g. a title text of
            // "From" with username "user1" gives "From user1".
            uploadAsync.addParam( "title",String.format(Locale.getDefault(),"%s %s",getString(R.string.messageTitle),prefs.getUsername()));
            uploadAsync.addParam( "body",message);
            uploadAsync.post ( (uploadAsync.getBaseUrl() + "/device/sendMessage.php"), true );
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "sendMessage", ex);
        }
    }

    private void updateDeviceName(String did, String name) {
        try {
            HttpRequester uploadAsync = new HttpRequester( getApplicationContext(), this );
            uploadAsync.addParam( "username", prefs.getUsername() );
            uploadAsync.addParam( "atoken", prefs.getAuthToken() );
            uploadAsync.addParam( "did",did);
            uploadAsync.addParam( "name",name);
            // Set before post so that onResponse can apply the new name when the reply arrives.
            pendingName = name;
            uploadAsync.post ( (uploadAsync.getBaseUrl() + "/device/updateName.php"), true );
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "updateName", ex);
        }
    }

    private void fetchDeviceList() {
        try {
            HttpRequester uploadAsync = new HttpRequester( getApplicationContext(), this );
            uploadAsync.addParam( "username", prefs.getUsername() );
            uploadAsync.addParam( "token", prefs.getAuthToken() );
            // Sends this phone's own device id along with the credentials.
            uploadAsync.addParam( "did", prefs.getDid() );
            uploadAsync.post ( (uploadAsync.getBaseUrl() + "/device/deviceList.php"), true );
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deviceList", ex);
        }
    }

    private void setDeviceCountHeading (int count) {
        ((TextView)findViewById(R.id.device_text_heading)).setText(String.format(Locale.US, "%d %s", count, getString(R.string.devices) ));
    }


    /**
     * selectedIndex is stored for every option, although only the remove and rename replies read
     * it; for rename, pendingName first holds the current name until the user confirms a new one.
     */
    private void onDeviceOptionSelected(String did,int pos, String name,DialogInterface d,int which ) {
        logger.logDebug("shieldx_deviceActiity", "Click: "+did);
        selectedIndex = pos;
        switch ( which ) {
            case 0:
                pendingName = name;
                showRenameDialog( did );
                break;
            case 1:
                showSendMessageDialog( did );
                break;
            case 2:
                showRemoveConfirm( did );
                break;
            case 3:
                showLockConfirm( did );
                break;
        }
    }
    
    /**
     * Sends the text as typed; the message reply is handled by the sendMessage branch of
     * onResponse.
     */
    private void onSendMessageClicked(String did,EditText inp,DialogInterface d,int i ) {
        sendMessage( did, inp.getText().toString() );
    }

    private static void cancelMessageDialog(DialogInterface d,int i ) {
        d.cancel();
    }

    /**
     * The new name reaches the row only through updateDeviceName and the server's "done" reply.
     */
    private void onRenameClicked(String did,EditText inp,DialogInterface d,int i ) {
        updateDeviceName( did, inp.getText().toString() );
    }

    private static void cancelRenameDialog(DialogInterface d,int i ) {
        d.cancel();
    }
}
