package com.gardelor.streamer.addon.knox.Utils;

/**
 * The reply type HttpPoster hands to its listener; the same thing as HttpResponse.
 */
public class NetworkResponse extends HttpResponse {
}
