package com.pelravia.torrentsearch.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelravia.torrentsearch.R;
import com.pelravia.torrentsearch.Utils;

/**
 * The settings screen over the keys that Settings and Utils read. With the extra
 * "switch_search_provider" it opens the provider choice at once.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // searchprovider is the first preference of the screen.
        if (savedInstanceState == null && getIntent().getBooleanExtra("switch_search_provider", false))
            getPreferenceScreen().onItemClick(null, null, 0, 0);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // MainActivity restarts in the other theme when it resumes.
        if ("darktheme".equals(key))
            prefs.edit().putBoolean("themechanged", true).apply();
    }
}
