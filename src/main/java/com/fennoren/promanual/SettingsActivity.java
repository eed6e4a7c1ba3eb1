package com.fennoren.promanual;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the stored preferences that no popup sets. The camera screen reads them
 * again when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
