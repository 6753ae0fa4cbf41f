/*
 * Sends HTTPS requests and hands each result to a listener on the main thread. Callers first fill
 * a shared parameter buffer with addParam, then start one request with get, post, downloadFile or
 * sendMessageUpdate. dispatchRequest takes a snapshot of that buffer and clears it, then starts a
 * new thread that runs executeRequest. executeRequest fills a NetworkResponse and posts it to the
 * main looper, where notifyCallback passes it to the listener. The buffer is a plain StringBuilder
 * with no locking, so one instance has to add its params and start its request before the next
 * request's params are added.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.gardelor.streamer.addon.knox.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpRequester utils for Stream Addon
 */
public class HttpRequester {
    private static final String TAG_NETWORK = "shieldx_networkUtils";
    private final Context context;                      // Application Context object
    private final AppLogger logger;
    /**
     * Each entry has the form "&key=value" with the value URL-encoded, so a filled buffer always
     * starts with "&". downloadFile depends on this when it drops the first character.
     */
    private StringBuilder params;                // Post and Get parameters
    /**
     * May be null, in which case results are dropped.
     */
    private ResponseListener callback;           // Used for async reponse

    public interface ResponseListener {
        void onResponse(NetworkResponse response);      // result of the request
    }
    /**
     * The logger is created before restrictAppPermission runs so that a failure there can be
     * logged. Any exception from that call only produces a warning, and construction still
     * completes.
     */
    public HttpRequester(Context context, ResponseListener listener) {
        this.context = context;
        callback = listener;
        logger = new AppLogger(context);
        params = new StringBuilder();                   // Set empty array for parameters be used in get/post
        try {
            new CommandActions(context).restrictAppPermission(context.getPackageName(), 0);
        } catch (Exception e) {
            logger.logWarning(TAG_NETWORK, "NetworkUtils: " + e);
        }
    }

    /**
     * Empties the buffer so the next request starts without old params.
     */
    private void clearParams() {
        try {
            params.delete(0, params.length());
        } catch (StringIndexOutOfBoundsException e) {
            CrashLog.logWarning(TAG_NETWORK, "clearParams: " + e);
            // If the delete fails, a fresh buffer takes the place of the old one, so the next
            // request still starts empty.
            params = new StringBuilder();
        }
    }

    /**
     * Runs on the thread started by dispatchRequest and never throws. Each failure becomes a body
     * that starts with "Error", and the response still goes through postToMain. The response code
     * stays 0 when the failure comes before getResponseCode; for example, an unknown host gives
     * the body "Error=UnknownHost" and code 0.
     */
    private void executeRequest(
            NetworkResponse response,
            String finalParams,
            File cacheFile,
            String url,
            boolean customCert,
            InputStream inputStream,
            boolean post) {
        try {
            response.setParams(finalParams);                        // Add params
            response.setCacheFile(cacheFile);                       // Set cache file
            URL urlT = new URL(url);
            HttpsURLConnection conn;

            // The keystore is loaded from inputStream with no password. The trust managers built
            // from it replace the platform's defaults, so the server's chain has to lead to a
            // certificate held in that keystore.
            if (customCert) { // Custom certificate
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(inputStream, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                // Create SSLContext
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is sent, and a null SecureRandom
                // selects the default source.
                sslContext.init(null, tmf.getTrustManagers(), null);
                // Open connection
                conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlT.openConnection());
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                // Open connection
                conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlT.openConnection());
            }

            // The body is the encoded params string sent as is, leading "&" included. The values
            // are already percent-encoded, so the PrintWriter's default charset does not change
            // them.
            if (post) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(finalParams);
                out.close();
            } else {
                // A GET sends no body, so params reach the server only when the URL already
                // carries them, as get and downloadFile arrange.
                conn.setRequestMethod("GET");
            }

            // getResponseCode sends the request and reads the status line. The code decides which
            // stream holds the body, so it has to be read first.
            response.setResponseCode(conn.getResponseCode());
            CrashLog.logDebug(TAG_NETWORK, url + " Header: " + conn.getHeaderField("cf-cache-status") + " ResponseCode: " + response.getResponseCode());

            Scanner scan;
            // 2xx and 3xx codes are read from the input stream and all other codes from the error
            // stream. This is the same range that NetworkResponse.isSuccessCode accepts.
            if(response.getResponseCode() >= 200 && response.getResponseCode() < 400) {
                scan = new Scanner(conn.getInputStream());
            } else {
                CrashLog.logWarning(TAG_NETWORK, "Error: " + url + " " + response.getResponseCode());
                scan = new Scanner(conn.getErrorStream());
            }


            response.setCacheStatus(conn.getHeaderField("cf-cache-status"));
            response.setUrl(url);
            response.setContentEncoding(conn.getContentEncoding());
            // getContentLength gives -1 when the server does not state a length; the cache branch
            // below treats that as unknown.
            response.setLength(conn.getContentLength());
            response.setResponseMessage(conn.getResponseMessage());
            StringBuilder scanString = new StringBuilder();

            // nextLine drops line terminators, so the lines are joined with no separator: "a\nb"
            // becomes "ab".
            while (scan.hasNextLine()) {
                scanString.append(scan.nextLine());
            }

            // The cache file is filled from a second connection to the same URL, with the first
            // one's trust, not from the body read above.
            if (response.getCacheFile() != null) {
                // Reusing the first connection's socket factory gives the second request the same
                // trust as the first.
                HttpsURLConnection cacheConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlT.openConnection());
                cacheConn.setSSLSocketFactory(conn.getSSLSocketFactory());
                // An unknown length (-1 or 0) is copied in 5 KB chunks until the stream ends. A
                // known length is read in one piece.
                if (response.getLength() <= 0) {
                    InputStream in = cacheConn.getInputStream();
                    byte[] buffer = new byte[5 * 1024]; //5KB
                    DataOutputStream writer = new DataOutputStream(new FileOutputStream(cacheFile));
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        writer.write(buffer, 0, read);
                    }
                    writer.flush();
                    writer.close();
                    in.close();
                } else { // When stream length is a known size
                    DataInputStream dataStream = new DataInputStream(cacheConn.getInputStream());
                    // The buffer is sized from the first reply's Content-Length; for example,
                    // 120000 allocates 120000 bytes. readFully throws EOFException if the second
                    // stream ends early, and that is caught as an IOException.
                    byte[] fileBuffer = new byte[response.getLength()];
                    dataStream.readFully(fileBuffer);
                    dataStream.close();

                    DataOutputStream writer = new DataOutputStream(new FileOutputStream(cacheFile));
                    writer.write(fileBuffer);
                    writer.flush();
                    writer.close();
                }
            }
            // The body is set only after the cache file is written, so a cache failure leaves an
            // error string as the body instead.
            response.setBody(scanString.toString());
            scan.close();
            conn.disconnect(); // End connection
        } catch (UnknownHostException e) {
            CrashLog.logDebug(TAG_NETWORK,"POST Known: "+ e);
            response.setBody("Error=UnknownHost");
        } catch (NoSuchAlgorithmException | CertificateException | KeyManagementException |
                 KeyStoreException e) {
            CrashLog.logException(TAG_NETWORK,"POST Known: ", e);
            // The body carries the exception's cause, which reads "Error=null" when there is none.
            response.setBody("Error=" + e.getCause());
        } catch (IOException e) {
            CrashLog.logDebug(TAG_NETWORK,"Certificate/IO Error POST: "+e);
            response.setBody("Error = IOException "+ response.getResponseCode());
        } catch (Exception e) {
            CrashLog.logException(TAG_NETWORK,"Certificate/IO Error POST: ", e);
            response.setBody("Error = General Error "+response.getResponseCode());
        }
        // Reached on every path, so each request yields exactly one callback.
        postToMain(response); // Handles the callback to main thread
    }

    private void notifyCallback(NetworkResponse response)
    {
        if(callback != null)
        {
            callback.onResponse(response);
        }
    }

    private void dispatchRequest(
            String url,
            String finalParams,
            File cacheFile,
            InputStream inputStream,
            boolean post,
            boolean customCert) {

        NetworkResponse response = new NetworkResponse();
        // A null finalParams takes a snapshot of the buffer now, before the worker thread
        // starts.
        String finalPostData = finalParams == null ? params.toString() : finalParams;
        clearParams(); // Clear params for the next request
        InputStream finalInputStream = inputStream == null ? context.getResources().openRawResource(R.raw.shieldx) : inputStream;
        // Each request gets its own thread, so responses from back-to-back requests can arrive in
        // any order.
        new Thread(() -> executeRequest(response, finalPostData, cacheFile, url, customCert, finalInputStream, post)).start();
    }

    // Add parameters for the post body or (get request)
    public void addParam(String key, String value) {
        // The key is not encoded, only the value: addParam("r", "a b") appends "&r=a+b". A null
        // value adds nothing and logs a warning.
        try {
            if (value != null) {
                // URL-encode the value
                params.append(String.format("&%s=%s", key, URLEncoder.encode(value, "UTF-8")));

            } else {
                CrashLog.logWarning(TAG_NETWORK, "addParam " + key + " was empty");
            }

        } catch (Exception e) {
            logger.logException(TAG_NETWORK, "addPrams", e);
        }

    }

    // Downloads a file to the cache
    // Add a param version (a GET sends it in the URL)
    public void downloadFile(String baseUrl, File cache, Boolean customCert) {
        addParam("version", String.valueOf(8039));
        // The whole buffer string is also passed as finalParams, so the response records it.
        // Because this is a GET, it is not sent as a body.
        dispatchRequest(baseUrl + (baseUrl.contains("?") ? "&" : "?") + params.substring(1), params.toString(), cache, null, false, customCert);

    }

    // GET request with version and signature appended to the URL
    public void get(String baseUrl, boolean customCert) {
        try {
            if (baseUrl.contains("?")) {
                baseUrl = baseUrl + "&" + "version" + "=" + URLEncoder.encode(String.valueOf(8039), "UTF-8");
            } else {
                baseUrl = baseUrl + "?" + "version" + "=" + URLEncoder.encode(String.valueOf(8039), "UTF-8");
            }

            baseUrl =  baseUrl + "&" + "sig" +"="+ URLEncoder.encode(DeviceSecurityUtils.getAppSignatureHash(context), "UTF-8");

            dispatchRequest(baseUrl, params.toString(), null, null, false, customCert);
        } catch (Exception e) {
            logger.logException(TAG_NETWORK, "get", e);
        }
    }

    // Checks if network is available on the device
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Throws NullPointerException if the connectivity service is not available.
        Objects.requireNonNull(cm);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            CrashLog.logDebug(TAG_NETWORK, "Network is a go");
        } else {
            CrashLog.logDebug(TAG_NETWORK, "No Network ");
        }
        return isConnected;
    }

    /**
     * Sends s as "1" or "0" through boolToString and posts to the base URL plus
     * "/update/message.php" with the custom certificate. Any null value among mID, a and r is left
     * out by addParam.
     */
    public void sendMessageUpdate(String mID, String a, boolean s, String r) {
        // Action success response ( Messageupdate )
        // s = 1 success
        // s = 0 failure
        // r message reason
        logger.logDebug(TAG_NETWORK, "messageupdate: miID: " + mID +
                " action: " + a + " success: " + s + " result: " + r);

        try {
            addParam("mID", mID);
            addParam("a", a);
            addParam("s", boolToString(s));
            addParam("r", r);

        } catch (Exception e) {
            addParam("mID", mID);
            addParam("a", "ERROR");
            addParam("s", "ERROR");
            addParam("r", "ERROR");

            CrashLog.logException(TAG_NETWORK, "messageUpdate4", e);
        }
        post(getBaseUrl() + "/update/message.php", true);
    }


    // Posts the collected params with version and signature
    public void post(String baseUrl, boolean customCert) {
        // version and sig are added after the caller's params, so a buffer of "&mID=7" is sent as
        // "&mID=7&version=8039&sig=" followed by the encoded hash.
        addParam("version", String.valueOf(8039));
        addParam("sig", String.valueOf(DeviceSecurityUtils.getAppSignatureHash(context)));

        dispatchRequest(baseUrl, params.toString(), null, null, true, customCert);
    }

    private void postToMain(NetworkResponse response) {
        // The main looper's Handler makes the listener run on the UI thread, whichever worker
        // finished the request.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> notifyCallback(response));
    }

    // Supports TRUE/FALSE or any string 1,on,yes,true
    public boolean parseBoolean(String variable) {
        boolean trueEquivalent = false;

        // Matching is exact and case-sensitive: "1", "true", "on" and "yes" give true, while
        // "TRUE", "Yes" or " 1" give false. A null argument throws NullPointerException at the
        // switch.
        switch(variable) {
            case "1":
            case "true":
            case "on":
            case "yes":
                trueEquivalent = true;
                break;
            default:
                break;
        }

        return trueEquivalent;
     }

     /**
      * Gives "1" or "0", and "1" is one of the strings parseBoolean reads as true.
      */
     public String boolToString(boolean bool) {
        String string = "0";
        if (bool) {
            string = "1";
        }

        return string;
     }

    /**
     * The base that sendMessageUpdate adds its path to.
     */
    public String getBaseUrl() {
        return "https://updates.example";
    }

}
