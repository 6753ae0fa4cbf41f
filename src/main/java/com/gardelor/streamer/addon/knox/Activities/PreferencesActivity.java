/*
 * Sets up the toolbar and the language spinner, then hosts SettingsFragment. The framework writes
 * that fragment's entries to the default preferences as the user changes them.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.gardelor.streamer.addon.knox.R;

/**
 * The language spinner and the settings the app reads (R.xml.preferences), stored in the default
 * SharedPreferences that ShieldPreferences reads.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        setSupportActionBar(findViewById(R.id.preferences_toolbar));
        Spinner language = findViewById(R.id.spn_language);
        setLanguageSpinner(language);
        // Every selection calls switchLanguage with the chosen position, including the one the
        // spinner reports when it is first laid out.
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switchLanguage(position, PreferencesActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // On recreation the fragment manager restores the fragment itself. Replacing it again
        // would swap the restored one for a fresh instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.preferences_container, new SettingsFragment()).commit();
        }
    }

    /**
     * The class is static so the framework can re-create it without an enclosing activity
     * instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the list from the XML resource, and the framework persists each change to the
            // default SharedPreferences.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
