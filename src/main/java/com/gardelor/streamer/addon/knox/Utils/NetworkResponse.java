/*
 * Holds the result of one request: executeRequest fills it on a worker thread, and the listener
 * reads it on the main thread. Failures arrive as a body beginning with "Error", not as
 * exceptions. decodeBody removes non-ASCII characters and then percent-decodes the body, and
 * isValidResponse combines a minimum body length with the status range.
 */
package com.gardelor.streamer.addon.knox.Utils;

import java.io.File;

import codec.StringCodec;

public class NetworkResponse {
    private String body;
    private String contentEncoding;
    private String cacheStatus;
    private String params;
    private int responseCode;
    private int length;
    private String url;
    private String responseMessage;
    private File cacheFile;

    /**
     * Removes every character outside 0 to 127, so "café" becomes "caf". This runs before
     * decoding, so an escaped "%C3%A9" is kept and still decodes to é.
     */
    public static String stripNonAscii(String text) {
        return text.replaceAll("[^\\x00-\\x7F]", "");
    }

    /**
     * A malformed escape gives "-" and logs the request's URL, params, code, length and cache
     * header.
     */
    public String decodeBody() {
        try {
            String stripped = stripNonAscii( body );

            return StringCodec.decode( stripped );
        } catch (IllegalArgumentException e) {
           CrashLog.logError(  "shieldx_networkReply",
                      "NON-ASCII in: " +this.getUrl() +
                                " Params: " + this.getParams() +
                                        "Code: " +this.getResponseCode() +
                                " Length: " +this.getLength() +
                                " CF-Cache: " +this.getCacheStatus() +
                        "ResponseMessage: " +this.getResponseMessage() );

            return "-";
        }
    }
    public String getUrl() {
        // null is replaced by "-" and stored, so log lines never show null.
        if ( this.url == null ) {
            this.url = "-";
        }
        return this.url;
    }

    public boolean isSuccessCode() {
        CrashLog.logDebug("shieldx_networkReply", "Response Code: " +this.responseCode);
        // 200 to 399 inclusive, so redirects count as success.
        return this.responseCode >= 200 && this.responseCode < 400;
    }

    public boolean isValidResponse(int minRSLength) {
        CrashLog.logDebug("shieldx_networkReply", "Response Length: " +this.body.length());
        // A body of length 3 with a minimum of 5 fails without checking the status. A body of
        // length 10 with code 302 passes.
        if ( this.body.length() < minRSLength ) {
            return false;
        } else {
            return isSuccessCode();
        }
    }

    public String getCacheStatus() {return this.cacheStatus; }
    public int getLength() {
        return this.length;
    }
    public File getCacheFile() { return this.cacheFile; }
    public String getParams() {
        return this.params;
    }
    public int getResponseCode() {
        return this.responseCode;
    }
    public String getResponseMessage() {
        return this.responseMessage;
    }

    public void setCacheStatus(String cacheStatus) { this.cacheStatus = cacheStatus; }
    public void setContentEncoding(String encoding) {this.contentEncoding = encoding; }
    public void setLength(int length) { this.length = length; }
    public void setCacheFile(File cacheFile) {this.cacheFile = cacheFile; }
    public void setParams(String params) { this.params = params; }
    public void setBody(String body) { this.body = body; }
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    public void setResponseMessage(String msg) { this.responseMessage = msg; }
    public void setUrl(String url) { this.url = url; }
}
