/*
 * Sets up the toolbar, then fills the name label from resources and the version label from the
 * package manager's record of this package.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;

/**
 * Shows the app's name and installed version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar(findViewById(R.id.about_toolbar));
        ((TextView) findViewById(R.id.about_name)).setText(getString(R.string.app_name));
        try {
            // If the package lookup throws, the version label keeps whatever its layout holds and
            // the failure is only logged.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.label_version) + " " + version);
        } catch (Exception ex) {
            logger.logException("shieldx_about", "version", ex);
        }
    }
}
