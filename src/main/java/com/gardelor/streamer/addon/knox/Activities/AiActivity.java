package com.gardelor.streamer.addon.knox.Activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;

/**
 * A titled screen; nothing in the app says more about it.
 */
public class AiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled);
        setSupportActionBar(findViewById(R.id.titled_toolbar));
        ((TextView) findViewById(R.id.titled_title)).setText(getString(R.string.title_ai));
    }
}
