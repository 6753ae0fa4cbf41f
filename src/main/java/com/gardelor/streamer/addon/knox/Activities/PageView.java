/*
 * Signs the user into a website inside a WebView and opens a page there. onCreate sets up the
 * WebView, empties the shared postData buffer, and then calls addParam for the stored username,
 * the stored password and the page to open. It then POSTs the collected form body to a login
 * script. addParam only works after that reset, because postData is static and starts out null.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.CrashLog;

import java.net.URLEncoder;

public class PageView extends BaseActivity {

    /**
     * Static, so it is shared by every instance, and it is replaced in each onCreate; it holds the
     * form body being built.
     */
    private static StringBuilder postData;

    /**
     * Adds one "&key=value" pair with the value URL-encoded, so "a b&c" becomes "&key=a+b%26c".
     * Keys are not encoded. A null value adds nothing and logs a warning, and an encoding failure
     * is logged and also adds nothing.
     */
    public void addParam(String key, String value) {
        try {
            if (value != null) {
                postData.append(String.format("&%s=%s", key, URLEncoder.encode(value, "UTF-8")));
            }
            else {
                CrashLog.logWarning("shieldx_PageView", "addParam " + key + " was empty");
            }
        } catch(Exception e) {
            logger.logException("shieldx_PageView", "addPrams", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        final WebView webView = findViewById(R.id.web_screen);
        webView.setWebViewClient(new WebViewClient());
        postData = new StringBuilder();
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.clearCache(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        addParam("uname", prefs.getUsername());
        addParam("pword", prefs.getPassword());
        addParam("url", "https://www.forum.example/ucp.php?i=ucp_profile&mode=avatar");

        // Each pair adds a leading "&", so the body starts with "&uname=...". The encoded values
        // and the literal keys are ASCII, so the default charset of getBytes() does not change
        // them.
        webView.postUrl("https://www.forum.example/auth/shieldx_loginv3.php", postData.toString().getBytes());
    }
}
