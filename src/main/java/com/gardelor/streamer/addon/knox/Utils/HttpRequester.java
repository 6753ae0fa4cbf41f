package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;

/**
 * The name most callers use for HttpPoster.
 */
public class HttpRequester extends HttpPoster {
    public HttpRequester(Context context, ResponseListener listener) {
        super(context, listener);
    }
}
