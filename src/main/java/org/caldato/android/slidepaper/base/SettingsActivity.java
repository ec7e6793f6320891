/*
 * Shows the wallpaper settings. Above API level 10 it hosts SettingsFragment; otherwise it loads
 * the same preference screen itself. In that path it uses a preferences file named after the
 * package plus '_pref' and disables the timeout entry when the operation mode is 'slide'. It also
 * fills in a 'slide' folder on external storage when no pictures directory is saved, and opens the
 * directory picker when that entry is tapped.
 */
package org.caldato.android.slidepaper.base;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			this.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		else
		{	// older device code


			// Set before the screen is inflated so its preferences bind to this named file, the
			// same one SettingsFragment uses.
			this.getPreferenceManager().setSharedPreferencesName(this.getPackageName() + "_pref");
			this.addPreferencesFromResource(ResourceIds.PREFERENCES_RES);
	
			final SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
	
			for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++)
				if ("slideOperationMode".equals(this.getPreferenceScreen().getPreference(i).getKey()))
				{
					this.getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(this);
					// Calling the listener once with the stored value, default 'both', sets the
					// timeout entry's enabled state at startup, since change listeners only fire
					// on later edits.
					this.onPreferenceChange(this.getPreferenceScreen().getPreference(i), prefs.getString("slideOperationMode", "both"));
				}
				else
					if ("slidePicturesDir".equals(this.getPreferenceScreen().getPreference(i).getKey()))
					{
						// An empty saved directory is replaced with the external storage 'slide'
						// folder, committed before any picker can open at it.
						if ("".equals(prefs.getString("slidePicturesDir", "")))
						{
							final String defaultSlideDir = Environment.getExternalStorageDirectory() + "/slide";
							prefs.edit().putString("slidePicturesDir", defaultSlideDir).commit();
						}
	
						this.getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(new SettingsPicturesClickListener(this, prefs));
					}
		}
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue)
	{
		// Searches only the screen's top-level preferences. The timeout entry is disabled only in
		// 'slide' mode, and returning true lets the new value be saved.
		if ("slideOperationMode".equals(preference.getKey()))
			for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++)
				if ("slideTimeout".equals(this.getPreferenceScreen().getPreference(i).getKey()))
					this.getPreferenceScreen().getPreference(i).setEnabled(!"slide".equals(newValue));

		return true;
	}
}
