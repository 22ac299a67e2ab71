package com.cynozo.fpm.facebookpopularitymeter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.structures.TopPosts;

/**
 * The settings screen. A new day limit or a change of tagged photos stops the running scans it
 * affects and clears their stored lists, so the top screens fetch again under the new setting.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        boolean dayLimit = key.equals(getString(R.string.days_date_limit));
        if (dayLimit || key.equals(getString(R.string.include_tagged))) {
            long days = Long.parseLong(prefs.getString(getString(R.string.days_date_limit), "0"));
            if (dayLimit) {
                ServiceHandlerTopPosts.setDateLimit(days);
                ServiceHandlerTopPosts.stopService();
                TopPosts.clearTopPost(this);
            }
            ServiceHandlerTopPhotos.setDateLimit(days);
            ServiceHandlerTopPhotos.stopService();
            TopPhotos.clearTopPhotos(this);
        }
    }
}
