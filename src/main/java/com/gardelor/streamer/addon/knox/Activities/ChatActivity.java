/*
 * Shows the chat layout only; it extends AppCompatActivity directly, so none of BaseActivity's
 * login, signature, theme or lock checks run.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gardelor.streamer.addon.knox.R;

public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_chat );

    }
}
