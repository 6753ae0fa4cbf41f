/*
 * Wraps Knox access behind device-admin and validity checks that the Knox helper subclasses share.
 * The constructor builds the logger, the persisted state store and the display helper. It then
 * computes knoxAvailable once through isKnoxActive, which requires the app's AdminReceiver to be
 * an active device admin and then defers to canKnox. canKnox also needs the stored Knox-valid flag
 * and a Knox API level of at least 1. Subclasses read knoxAvailable, knoxState, logger and context
 * directly.
 */
package app.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardelor.streamer.addon.knox.Utils.AppLogger;
import com.gardelor.streamer.addon.knox.Utils.DeviceSecurityUtils;
import com.gardelor.streamer.addon.knox.Utils.DisplayHelper;
import com.gardelor.streamer.addon.knox.Utils.FileStore;
import com.gardelor.streamer.addon.knox.receivers.AdminReceiver;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class KnoxBase {
    /**
     * Set to the application context, which every later call in this class and its subclasses
     * uses.
     */
    Context context;
    FileStore knoxState;
    DisplayHelper displayHelper;
    /**
     * Computed only in the constructor, so it does not follow later changes to admin status or the
     * stored flag.
     */
    public boolean knoxAvailable;
    AppLogger logger;

    public KnoxBase(Context context) {
        try {
            this.context = context.getApplicationContext();
            logger = new AppLogger(this.context);
            knoxState = new FileStore(this.context);
            displayHelper = new DisplayHelper(this.context);
            // Must run after logger and knoxState are assigned, since isKnoxActive and canKnox use
            // both.
            knoxAvailable = isKnoxActive();
            if (knoxAvailable) {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this.context);
                edm.getBootBanner();
            }
        } catch (Exception e) {
            // A failure before knoxAvailable is assigned leaves it false. A failure in the boot
            // banner call leaves it as computed.
            logger.logException("shieldx_knox_base", "FwBase: " , e);
        }
    }

    /**
     * Returns true only when the admin is active, the stored Knox-valid flag is set and the Knox
     * API level is at least 1. When the first two hold but the API check fails, it clears the
     * stored flag and calls DeviceSecurityUtils.isEnabledFor(true, context) before returning
     * false. Later checks then fail until the flag is set again. Missing Knox classes or methods
     * are logged as warnings and other exceptions as errors.
     */
    boolean canKnox() {
        try {
            if (isAdminActive(context) && knoxState.isKnoxValid()) {
                if (hasApiLevel(1)) return true;
                DeviceSecurityUtils deviceSecurityUtils = new DeviceSecurityUtils(context);
                knoxState.setKnoxValid(false);
                deviceSecurityUtils.isEnabledFor(true, context);
            }
        } catch (ExceptionInInitializerError | NoClassDefFoundError | NoSuchMethodError e) {
            logger.logWarning("shieldx_knox_base","canKnox: " + e);
        } catch (Exception e) {
            logger.logError("shieldx_knox_base","canKnox: " + e);
        }
        return false;
    }

    /**
     * False when the admin is inactive, the Knox classes are missing, or getAPILevel throws.
     * Exceptions from isAdminActive itself propagate.
     */
    public boolean hasApiLevel(int api) {
        try {
            if (isAdminActive(context)) {
                try{
                    return EnterpriseDeviceManager.getAPILevel() >= api;
                } catch(Exception e){
                    logger.logError("shieldx_knox_base","CheckApiLevel: " + e);
                }
            }
        } catch (ExceptionInInitializerError | NoClassDefFoundError | NoSuchMethodError e) {
            logger.logWarning("shieldx_knox_base","canKnox: " +  e);
        }
        return false;
    }

    /**
     * Returns the literal "error" instead of a signature when Knox was unavailable at
     * construction, and callers such as createAppIdentity pass it on unchanged.
     */
    String getPackageSignature(String packageName){
        if (knoxAvailable) {
            AppIdentity appIdentity = new AppIdentity();
            appIdentity.setPackageName(packageName);
            return appIdentity.getSignature();
        }
        return "error";
    }

    /**
     * Asks DevicePolicyManager about this app's AdminReceiver component in the given context;
     * there is no try block, so its exceptions reach the caller.
     */
    public boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
        return dpm.isAdminActive(adminReceiver);
    }

    /**
     * The admin check is repeated inside canKnox, and any exception from either step is logged and
     * yields false.
     */
    public boolean isKnoxActive(){
        try{
            if(isAdminActive(context)){
                return canKnox();
            }
        } catch (Exception e){
            logger.logError("shieldx_knox_base","isKnox: " + e);
        }
        return false;
    }

    AppIdentity createAppIdentity(String appPackage){
        return new AppIdentity(appPackage, getPackageSignature(appPackage));
    }
}
