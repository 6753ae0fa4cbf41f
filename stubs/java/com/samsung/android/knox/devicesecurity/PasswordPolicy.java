// Stand-in for the Samsung Knox SDK's PasswordPolicy: a reboot goes to the platform's PowerManager; nothing is kept.
package com.samsung.android.knox.devicesecurity;

import android.content.Context;
import android.os.PowerManager;

public class PasswordPolicy {
    private final Context context;

    public PasswordPolicy(Context context) {
        this.context = context;
    }

    public void reboot(String reason) {
        context.getSystemService(PowerManager.class).reboot(reason);
    }
}
