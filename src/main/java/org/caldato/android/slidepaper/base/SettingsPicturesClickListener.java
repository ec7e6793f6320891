/*
 * In the activity-based settings path, opens a directory picker over the activity when the
 * pictures-directory entry is tapped. The picker starts at the saved path, and the confirmed
 * choice is saved through SettingsPathCallback; returning true marks the click handled.
 */
package org.caldato.android.slidepaper.base;

import android.content.SharedPreferences;
import android.preference.Preference;

final class SettingsPicturesClickListener implements Preference.OnPreferenceClickListener
{
	final SettingsActivity activity;
	final SharedPreferences preferences;

	SettingsPicturesClickListener(final SettingsActivity activity, final SharedPreferences preferences)
	{
		this.activity = activity;
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference)
	{
		new DirectoryPicker(this.activity, this.preferences.getString("slidePicturesDir", ""), new SettingsPathCallback(this));
		return true;
	}
}
