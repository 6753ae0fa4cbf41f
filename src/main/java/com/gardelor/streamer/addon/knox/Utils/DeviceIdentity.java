package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.knox.KnoxDevicePolicy;
import app.knox.SimInfoReader;

/**
 * Device details sent to the server.
 */
public class DeviceIdentity {
    private final Context context;
    private final ShieldPreferences prefs;

    public DeviceIdentity(Context context) {
        this.context = context;
        this.prefs = new ShieldPreferences(context);
    }

    /**
     * 1: this device's id, made on the first call and kept in the "did" setting.
     * 8: the Knox device inventory's current SIM details as JSON (absent fields left out).
     * Any other type gives "".
     */
    public String getDeviceInfo(int type) {
        switch (type) {
            case 1:
                if (prefs.getDid().isEmpty()) {
                    prefs.putString(UUID.randomUUID().toString(), "did");
                }
                return prefs.getDid();
            case 8:
                SimInfoReader sim = new KnoxDevicePolicy(context).getSimInfoReader();
                try {
                    return new JSONObject()
                            .put("countryIso", sim.countryIso)
                            .put("operator", sim.operator)
                            .put("operatorName", sim.operatorName)
                            .put("phoneNumber", sim.phoneNumber)
                            .put("serialNumber", sim.serialNumber)
                            .toString();
                } catch (JSONException e) {
                    CrashLog.logException("shieldx_DeviceIdentity", "getDeviceInfo", e);
                    return "";
                }
            default:
                return "";
        }
    }
}
