/*
 * Builds the screen from R.xml.settings and listens to its shared preferences from onCreate until
 * onDestroy. Only keys that start with WATCH_ are forwarded, as a /save-pref message, and only
 * while app.mainActivity is set. Otherwise the change is stored on the phone alone.
 */
package com.zallezo.roku_remote_wear.acts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zallezo.roku_remote_wear.App;
import com.zallezo.roku_remote_wear.R;

/**
 * Phone and watch settings. The watch settings go to the watch through MainAct, which keeps the
 * watch link open while this screen shows.
 */
public class SettingsAct extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		App app = (App)getApplication();
		// The data is the key, a bar and the boolean, such as WATCH_VIBRATE_TOUCH|false, so every
		// WATCH_ key must hold a boolean.
		if (key.startsWith("WATCH_") && app.mainActivity != null) app.mainActivity.sendMessage("/save-pref", key + "|" + prefs.getBoolean(key, false));
	}
}
