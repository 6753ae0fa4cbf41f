/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is posted with the device
 * ID to the server's fcm.php and saved in preferences, and the server's reply sets the TokenUpdate
 * flag. Incoming notification messages are not shown here; their title and body are stored with a
 * show flag for later display.
 */
package com.gardelor.streamer.addon.knox.Service;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.DeviceIdentity;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

public class FCM_ID_Service extends FirebaseMessagingService implements HttpRequester.ResponseListener {

    /**
     * The token is saved locally as soon as post is called, whatever the server replies;
     * TokenUpdate records whether it was accepted. An exception at any step skips the steps after
     * it and is logged through AppLogger.
     */
    private void sendTokenToServer(String token){
        AppLogger logger = new AppLogger(getApplicationContext());

        try {
            //Send server the token
            HttpRequester requester = new HttpRequester(getApplicationContext(),this);
            DeviceIdentity deviceIdentity = new DeviceIdentity(getApplicationContext());

            // Device ID and token go as request parameters, so they must be added before post
            // sends.
            requester.addParam("did",deviceIdentity.getDeviceInfo(1));
            requester.addParam("token",token);
            String requestUrl = requester.getBaseUrl() + "/update/fcm.php";
            requester.post(requestUrl,true);

            ShieldPreferences sharedPreferences = new ShieldPreferences(getApplicationContext());

            // Value comes first and key second, as in every putString and putBoolean call in these
            // files.
            sharedPreferences.putString(token,"FCM_Token");

            //Set the user ID
            FirebaseCrashlytics.getInstance().setUserId(sharedPreferences.getUsername());

        } catch (Exception e)
        {
            logger.logException("shieldx_IDService","sendRegToServer",e);
        }
    }

    @Override
    public void onResponse(NetworkResponse networkResponse) {
        AppLogger logger = new AppLogger(getApplicationContext());

        try {
            ShieldPreferences sharedPreferences = new ShieldPreferences(getApplicationContext());

            if(networkResponse.isSuccessCode())
            {
                if(networkResponse.decodeBody().equals("done")){
                    sharedPreferences.putBoolean(true,"TokenUpdate");
                }else
                { //Update Failed
                    sharedPreferences.putBoolean(false,"TokenUpdate");
                    logger.logError("shieldx_IDService","Token Update Response Error");
                }
            }
        } catch (Exception e)
        {
            logger.logException("shieldx_IDService","sendData",e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("Refreshed token:", token);

        //Send the token to the server
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // MainActivity shows the stored message once and clears fcmShow.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification payload, so they leave the stored title, body
        // and show flag untouched.
        if (notification != null) {
            ShieldPreferences sharedPreferences = new ShieldPreferences(getApplicationContext());
            sharedPreferences.putString(notification.getTitle(), "fcmTitle");
            sharedPreferences.putString(notification.getBody(), "fcmBody");
            sharedPreferences.setShowFcmMessage(true);
        }
    }
}
