/*
 * Reports Knox license activation details by building ActivationInfo objects, but only when
 * hasApiLevel(33) holds, which also requires the device admin to be active. Each method returns a
 * fallback instead of throwing: a fixed date, or the localized error string, with exceptions sent
 * to CrashLog.
 */
package app.knox;

import android.content.Context;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.CrashLog;
import com.samsung.android.knox.license.ActivationInfo;

import java.util.Arrays;
import java.util.Date;

public class KnoxLicense extends KnoxBase {
    /**
     * Returns the fixed fallback date when the API level is below 33, the admin is inactive or the
     * lookup throws. Otherwise it returns whatever ActivationInfo gives.
     */
    public Date getActivationDate2() {
        long activationDate = 1477958400000L;
        try {
            if (hasApiLevel(33)) {
                return new ActivationInfo().getActivationDate();
            }
        } catch (Exception e) {
            CrashLog.logException("shieldx_knox_license", "getActivationDate" ,e);
        }
        return new Date(activationDate);
    }

    public String getActivationState() {
        try {
            if (hasApiLevel(33)) {
                ActivationInfo info = new ActivationInfo();
                logger.logDebug("shieldx_knox_license","Package: " + info.getPackageName());
                ActivationInfo.State state = info.getState();
                // States are compared one at a time, with null checked before each equals call. A
                // null or unlisted state falls through to the log line below and then to the error
                // string.
                if (state != null && state.equals(ActivationInfo.State.ACTIVE)) {
                    logger.logDebug("shieldx_knox_license","State Active");
                    return this.context.getString(R.string.knox_active);
                }
                if (state != null && state.equals(ActivationInfo.State.EXPIRED)) {
                    logger.logDebug("shieldx_knox_license","State Expired");
                    return this.context.getString(R.string.knox_expired);
                }
                if (state != null && state.equals(ActivationInfo.State.TERMINATED)){
                    logger.logDebug("shieldx_knox_license","State TERMINATED");
                    return this.context.getString(R.string.knox_terminated);
                }
                // Logs every enum value of State, not the state that was actually read.
                logger.logDebug("shieldx_knox_license","Activation State Not listed: " + Arrays.toString(ActivationInfo.State.values()));
            }
        } catch (Exception e) {
            CrashLog.logException("shieldx_knox_license", "getState" ,e);
        }
        return this.context.getString(R.string.error);
    }

    public KnoxLicense(Context context) {
        super(context);
    }
}
