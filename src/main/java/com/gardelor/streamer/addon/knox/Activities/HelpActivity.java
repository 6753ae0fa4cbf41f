package com.gardelor.streamer.addon.knox.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;

/**
 * Opens the help page whose address the server sent with the account data. Without an address, or
 * without an app to open it, the titled screen stays.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled);
        setSupportActionBar(findViewById(R.id.titled_toolbar));
        ((TextView) findViewById(R.id.titled_title)).setText(getString(R.string.title_help));
        String url = prefs.getHelpUrl();
        if (!url.equals("")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            } catch (Exception ex) {
                logger.logException("shieldx_help", "openHelp", ex);
            }
        }
    }
}
