/*
 * Fragment form of the settings screen, shown by SettingsActivity above API level 10. It sets up
 * the same named preferences file, the timeout entry toggled by operation mode, the default
 * 'slide' pictures folder and the directory picker on tap.
 */
package org.caldato.android.slidepaper.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.getPreferenceManager().setSharedPreferencesName(this.getActivity().getPackageName() + "_pref");
		this.addPreferencesFromResource(ResourceIds.PREFERENCES_RES);

		final SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();

		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++)
		{
			if ("slideOperationMode".equals(this.getPreferenceScreen().getPreference(i).getKey()))
			{
				this.getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(this);
				// Applies the stored mode once at creation, default 'both', so the timeout entry
				// starts in the right enabled state.
				this.onPreferenceChange(this.getPreferenceScreen().getPreference(i), prefs.getString("slideOperationMode", "both"));
			}

			if ("slidePicturesDir".equals(this.getPreferenceScreen().getPreference(i).getKey()))
			{
				// An empty saved directory is replaced with the external storage 'slide' folder,
				// committed so a picker opened later starts there.
				if ("".equals(prefs.getString("slidePicturesDir", "")))
				{
					final String defaultSlideDir = Environment.getExternalStorageDirectory() + "/slide";
					prefs.edit().putString("slidePicturesDir", defaultSlideDir).commit();
				}

				this.getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(new FragmentPicturesClickListener(this, prefs));
			}
		}
	}

	@Override
	public final boolean onPreferenceChange(final Preference preference, final Object newValue)
	{
		if ("slideOperationMode".equals(preference.getKey()))
			for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++)
				if ("slideTimeout".equals(this.getPreferenceScreen().getPreference(i).getKey()))
					this.getPreferenceScreen().getPreference(i).setEnabled(!"slide".equals(newValue));

		// Returning true accepts the change so it is persisted.
		return true;
	}
}
