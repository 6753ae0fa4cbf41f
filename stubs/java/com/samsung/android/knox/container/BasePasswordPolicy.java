// Stand-in for the Samsung Knox SDK's BasePasswordPolicy, a wrapper of DevicePolicyManager: the reset-password token
// goes to the platform's DevicePolicyManager, which keeps it.
package com.samsung.android.knox.container;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class BasePasswordPolicy {
    private final Context context;

    public BasePasswordPolicy(Context context) {
        this.context = context;
    }

    public boolean setResetPasswordToken(ComponentName admin, byte[] token) {
        return context.getSystemService(DevicePolicyManager.class).setResetPasswordToken(admin, token);
    }
}
