/*
 * Downloads ad lists from the update server and stores them by list type, as a started service. An
 * "ad" start fetches the stored ad URL once, guarded by the adUpdateInProgress preference, and an
 * "init" start schedules three adUpdate.php requests: plain, a=y and b=y. Every reply enters
 * through onResponse, which hands it to processResponse on a background thread. processResponse
 * checks the reply, parses the JSON and picks a list type from the query. storeAds then turns the
 * ADS array into AdEntry rows and passes them to AdUpdater. The settings field, created in
 * onStartCommand, is read by every later step.
 */
package com.gardelor.streamer.addon.knox.Service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.gardelor.streamer.addon.knox.Utils.AdUpdater;
import com.gardelor.streamer.addon.knox.Utils.DebugLog;
import com.gardelor.streamer.addon.knox.Utils.DeviceSecurityUtils;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AdEntry;

public class AdUpdateService extends Service implements HttpRequester.ResponseListener {
    /**
     * Assigned at the start of each onStartCommand, before any request is sent; processResponse
     * and storeAds read it on worker threads, so a reply must not arrive before a start.
     */
    ShieldPreferences settings;

    /**
     * Only a reply whose URL contains adUpdate.php and that passes isValidResponse(20) is parsed;
     * every other case is logged by reason. Exceptions are caught inside the method, so the flag
     * reset and stopSelf at its end still run.
     */
    private void processResponse(NetworkResponse reply) {
        // Stays 0 (the plain list) for any URL that has neither query flag.
        int adType = 0;

        try {
            if (reply != null && reply.getUrl() != null) {
                if (reply.getUrl().contains("adUpdate.php") && reply.isValidResponse(20)) {
                    DeviceSecurityUtils deviceSecurityUtils = new DeviceSecurityUtils(getApplicationContext());
                    DebugLog.logDebug("shieldx_adUpdateService", "Starting Ads Update");

                    //Strip the non ASCII
                    String body = NetworkResponse.stripNonAscii(reply.decodeBody());

                    //Try to parse the JSON
                    JSONObject adsJson = deviceSecurityUtils.parseJson(body);

                    if (adsJson != null) {
                        //Pick the ad list type from the request query
                        if (reply.getUrl().contains("b=y")) {
                            // "b=y" is tested first, so a URL with both flags counts as type 1;
                            // for example "...adUpdate.php?b=y" gives 1, "...?a=y" gives 2 and
                            // "...adUpdate.php" gives 0.
                            adType = 1;
                        } else if (reply.getUrl().contains("a=y")) {
                            adType = 2;
                        }

                        //Store all the ads for this batch
                        DebugLog.logDebug("shieldx_adUpdateService","Before Store Ads");
                        this.storeAds(adsJson, deviceSecurityUtils, adType);
                    } else {
                        DebugLog.logDebug("shieldx_adUpdateService", "sendData: obj was null: " + reply.getParams());
                    }
                } else {
                    DebugLog.logDebug("shieldx_adUpdateService", "Malformed response: " + reply.getParams());
                }
            } else {
                DebugLog.logDebug("shieldx_adUpdateService", "Reply was null");
            }
        } catch (Exception e) {
            DebugLog.logException("shieldx_adUpdateService", "sendData error: ", e);
        }
        // A reply that never reaches storeAds still releases the guard set in onStartCommand.
        settings.putBoolean(false,"adUpdateInProgress");
        // stopSelf with no start id stops the service however many starts came before it.
        stopSelf();
    }

    /**
     * Builds the whole list before touching storage, so an exception while reading any entry skips
     * clearAds and insertAds and the stored ads stay as they were. Causes include a missing ADS
     * array, a bad entry object or an id that is not a number.
     */
    private void storeAds(JSONObject adsJson, DeviceSecurityUtils deviceSecurityUtils, int adType) {
        try {
            List<AdEntry> adTableList = new ArrayList<>();
            JSONArray json = adsJson.getJSONArray("ADS");

            //Load the JSON entries into a list
            for (int x = 0; (x < json.length()); x++) {
                AdEntry adEntry = new AdEntry();

                //Get json object
                JSONObject jsonObject = json.getJSONObject(x);

                //Turn this into an object and put in the list...
                adEntry.id = Integer.parseInt(deviceSecurityUtils.getJsonValue(jsonObject, "id"));
                adEntry.domain = deviceSecurityUtils.getJsonValue(jsonObject, "domain");
                adEntry.system = deviceSecurityUtils.isTruthyString(deviceSecurityUtils.getJsonValue(jsonObject, "system"));

                //Add the entry
                adTableList.add(adEntry);
            }

            AdUpdater adUpdater = new AdUpdater(getApplicationContext());
            // clearAds gets only this batch's type and runs before insertAds, so a type 1 reply
            // leaves the lists of types 0 and 2 alone.
            adUpdater.clearAds(adType); //Clear the Ads of this type

            DebugLog.logDebug("shieldx_adUpdateService", "Insert Ad Table Size: " + adTableList.size());

            //Insert this list
            adUpdater.insertAds(adTableList, adType);

            adUpdater.refreshAdTables();

            adUpdater.refreshAdTables();

        } catch (JSONException e) {
            DebugLog.logDebug("shieldx_adUpdateService", "storeAds error with the JSON: " + e);
        } catch (Exception e) {
            DebugLog.logError("shieldx_adUpdateService", "storeAds: " + e);
        }

        DebugLog.logDebug("shieldx_adUpdateService","Store Ads complete");
        // Both catch blocks fall through to here, so the guard is released even when storing
        // failed.
        settings.putBoolean(false,"adUpdateInProgress");
    }

    /**
     * The URL is the requester's base URL plus the stored ad path. The GET runs on an AsyncTask
     * thread and its reply comes back through onResponse. The catch only covers building the
     * request, not failures inside get.
     */
    private void fetchAds() {
        try {
            HttpRequester requester = new HttpRequester(this, this);
            String requestUrl = requester.getBaseUrl() + settings.getAdUrl();
            DebugLog.logDebug("shieldx_adUpdateService", "Ad URL: " + requestUrl);
            AsyncTask.execute(() -> requester.get(requestUrl, true));
        } catch (Exception e) {
            DebugLog.logException("shieldx_adUpdateService", "updateAds", e);
        }
    }

    //Requests the plain list now and the A and B lists after a delay
    public void scheduleUpdates() {
        try {
            this.requestPlainAdUpdate();
            // Delays count from this call, so A at 1555 ms goes out before B at 5000 ms even
            // though B is posted first. new Handler() uses the calling thread's Looper, which the
            // main thread running onStartCommand has. This path never sets adUpdateInProgress, but
            // each of its replies clears it in processResponse.
            new Handler().postDelayed(this::requestAdUpdateB, 5000);
            //Request the ad update
            new Handler().postDelayed(this::requestAdUpdateA, 1555);
        } catch (Exception e) {
            DebugLog.logException("shieldx_adUpdateService", "updateAds", e);
        }
    }

    /**
     * Each call makes its own requester with this service as listener and runs the get on a new
     * thread; the a=y query makes processResponse store the reply as type 2.
     */
    public void requestAdUpdateA() {
        HttpRequester requester = new HttpRequester(this, this);

        new Thread() {
            @Override
            public void run() {
                requester.get(requester.getBaseUrl() + "/update/adUpdate.php?a=y", true);
            }
        }.start();
    }

    /**
     * Same as requestAdUpdateA, but the b=y query makes the reply type 1.
     */
    public void requestAdUpdateB() {
        HttpRequester requester = new HttpRequester(this, this);

        //Spawn a new thread for the request
        new Thread() {
            @Override
            public void run() {
                requester.get(requester.getBaseUrl() + "/update/adUpdate.php?b=y", true);
            }
        }.start();
    }

    /**
     * With no query flag, processResponse stores this reply as type 0.
     */
    public void requestPlainAdUpdate() {
        HttpRequester requester = new HttpRequester(this, this);

        //Spawn a new thread for the request
        new Thread() {
            @Override
            public void run() {
                requester.get(requester.getBaseUrl() + "/update/adUpdate.php", true);
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Only an intent carrying an "ad" or "init" string extra starts any work; any other intent,
     * including null, just recreates settings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            //initialize settings
            settings = new ShieldPreferences(getApplicationContext());

            //Determine which update to run

            if (intent != null && intent.getStringExtra("ad") != null) {

                // The "ad" extra wins over "init". While a fetch is in progress this start does
                // nothing; its reply clears the flag.
                if (!settings.getBool("adUpdateInProgress")) {
                    //Set the update status
                    settings.putBoolean(true,"adUpdateInProgress");

                    DebugLog.logDebug("shieldx_adUpdateService","running onBind for Ad update");
                    //fetch the ads
                    fetchAds();
                }
            }else if(intent != null && intent.getStringExtra("init") != null){
                DebugLog.logDebug("shieldx_adUpdateService","running onBind: Init");
                //Call the initialization
                this.scheduleUpdates();
            }
        } catch (NullPointerException e) {
            DebugLog.logDebug("shieldx_adUpdateService", "onStart we were null");

        } catch (Exception e) {
            DebugLog.logException("shieldx_adUpdateService", "onStartCommand", e);
        }
        // With START_STICKY the system may recreate the service after its process is killed and
        // call this again with a null intent, which takes neither branch.
        return Service.START_STICKY;
    }

    /**
     * Called once per reply, so the init path yields up to three calls. AsyncTask.execute queues
     * each on the serial executor, so their processResponse runs happen one after another.
     */
    @Override
    public void onResponse(NetworkResponse reply) {
        //Process the response off the calling thread
        AsyncTask.execute(() -> processResponse(reply));
    }
}
