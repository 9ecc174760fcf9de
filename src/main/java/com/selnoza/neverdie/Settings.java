package com.selnoza.neverdie;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * The settings screen, opened by MainActivity's "Settings" button. It edits the default shared
 * preferences that NeverDieService and PowerConnectionReceiver read: interval,
 * notificationSounds and notificationMode.
 */
public class Settings extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
