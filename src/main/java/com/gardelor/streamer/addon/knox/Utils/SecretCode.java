/*
 * Immutable value holding a code, a label and a Uri. toString shows the code and the label but not
 * the Uri.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.net.Uri;

public class SecretCode {
    private final String code;
    private final String label;
    private final Uri uri;

    public SecretCode(String code, Uri uri, String label) {
        this.code = code;
        this.uri = uri;
        this.label = label;
    }

    @Override
    public String toString() {
        return "SecretCode{" +
                "code='" + code + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
