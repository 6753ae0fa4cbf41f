package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;

/**
 * The Knox and owner state, read and written in the same store and keys as ShieldPreferences.
 */
public class FileStore extends ShieldPreferences {
    public FileStore(Context context) {
        super(context);
    }
}
