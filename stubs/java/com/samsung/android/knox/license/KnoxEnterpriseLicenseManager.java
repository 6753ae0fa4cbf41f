// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager and the Knox licence server behind it, which
// refuses every key: each request is answered with a KNOX_LICENSE_STATUS broadcast to this app carrying an error
// code (101 without a key, else 201, invalid licence). Nothing is kept; no licence is ever active.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA = "com.samsung.android.knox.intent.extra.";
    private static final int ERROR_NULL_PARAMS = 101;
    private static final int ERROR_INVALID_LICENSE = 201;
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int RESULT_TYPE_DEACTIVATION = 802;
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String key) {
        refuse(key, RESULT_TYPE_ACTIVATION);
    }

    public void deActivateLicense(String key) {
        refuse(key, RESULT_TYPE_DEACTIVATION);
    }

    private void refuse(String key, int resultType) {
        Intent status = new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName())
                .putExtra(EXTRA + "KNOX_LICENSE_ERROR_CODE", key == null || key.isEmpty() ? ERROR_NULL_PARAMS : ERROR_INVALID_LICENSE)
                .putExtra(EXTRA + "KNOX_LICENSE_RESULT_TYPE", resultType)
                .putExtra(EXTRA + "KNOX_LICENSE_STATUS", "fail");
        context.sendBroadcast(status);
    }
}
