/*
 * Posts the typed credentials with the stored device id, and handles the reply in the listener
 * callback. A non-success status or an "error" result puts a message on the password field and
 * keeps the screen open. Exceptions in either step are only logged.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.DeviceIdentity;
import com.gardelor.streamer.addon.knox.Utils.HttpRequester;
import com.gardelor.streamer.addon.knox.Utils.NetworkResponse;
import com.gardelor.streamer.addon.knox.Utils.UserData;

/**
 * Signs in with name and password at /auth/login.php. The reply is the account data that
 * loadUserData stores; on success the password is kept, the user is marked logged in and Main opens.
 */
public class LoginActivity extends BaseActivity implements HttpRequester.ResponseListener {
    private EditText nameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        // The device id is made and stored before the first request that sends it.
        new DeviceIdentity(getApplicationContext()).getDeviceInfo(1);
        nameView = findViewById(R.id.login_name);
        passwordView = findViewById(R.id.login_password);
        // The request is sent only on a button click; nothing is posted when the screen opens.
        findViewById(R.id.login_button).setOnClickListener(this::onLoginClicked);
    }

    private void onLoginClicked(View view) {
        try {
            HttpRequester httpPost = new HttpRequester(getApplicationContext(), this);
            httpPost.addParam("username", nameView.getText().toString());
            httpPost.addParam("password", passwordView.getText().toString());
            httpPost.addParam("did", prefs.getDid());
            httpPost.post(httpPost.getBaseUrl() + "/auth/login.php", true);
        } catch (Exception e) {
            logger.exception("shieldx_LoginActivity", "login", e);
        }
    }

    @Override
    public void onResponse(NetworkResponse httpResponse) {
        try {
            // An HTTP failure status shows the generic error string, and the body is not parsed.
            if (!httpResponse.isSuccessCode()) {
                passwordView.setError(getString(R.string.error));
                return;
            }
            UserData userData = loadUserData(httpResponse.decodeBody(), prefs);
            // Only the exact result "error" counts as failure; any other value goes on to the
            // success path.
            if (userData.getResult().equals("error")) {
                passwordView.setError(userData.getError());
                return;
            }
            // The value comes first and the key second in this call. The password is stored only
            // after a successful reply, so a failed attempt leaves any saved one unchanged.
            prefs.putString(passwordView.getText().toString(), "password");
            prefs.setLoggedIn(true);
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes login from the back stack, so Back from Main does not return here.
            finish();
        } catch (Exception e) {
            logger.exception("shieldx_LoginActivity", "onResponse", e);
        }
    }
}
