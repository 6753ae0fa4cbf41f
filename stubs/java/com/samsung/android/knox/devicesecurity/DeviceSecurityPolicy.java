// Stand-in for the Samsung Knox SDK's DeviceSecurityPolicy: clipboard text goes to the platform's ClipboardManager,
// which keeps it.
package com.samsung.android.knox.devicesecurity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class DeviceSecurityPolicy {
    private final Context context;

    public DeviceSecurityPolicy(Context context) {
        this.context = context;
    }

    public boolean addClipboardTextData(String text) {
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}
