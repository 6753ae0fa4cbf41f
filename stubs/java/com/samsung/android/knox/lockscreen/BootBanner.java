// Stand-in for the Samsung Knox SDK's BootBanner: keeps the reboot banner's on/off state and text in PolicyStore.
package com.samsung.android.knox.lockscreen;

import com.samsung.android.knox.PolicyStore;

public class BootBanner {
    private final PolicyStore store;

    public BootBanner(PolicyStore store) {
        this.store = store;
    }

    public boolean enableRebootBanner(boolean enable) {
        store.rebootBanner = enable;
        return true;
    }

    public boolean enableRebootBanner(boolean enable, String text) {
        store.rebootBannerText = text;
        return enableRebootBanner(enable);
    }
}
