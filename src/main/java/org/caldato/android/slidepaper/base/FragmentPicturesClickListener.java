/*
 * When the pictures-directory preference is tapped, opens a directory picker over the fragment's
 * activity, starting at the saved slidePicturesDir. An empty saved value makes the picker start at
 * the external storage root, and the confirmed path is saved back through FragmentPathCallback.
 */
package org.caldato.android.slidepaper.base;

import android.content.SharedPreferences;
import android.preference.Preference;

final class FragmentPicturesClickListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment fragment;
	final SharedPreferences preferences;

	FragmentPicturesClickListener(final SettingsFragment fragment, final SharedPreferences preferences)
	{
		this.fragment = fragment;
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference)
	{
		new DirectoryPicker(this.fragment.getActivity(), this.preferences.getString("slidePicturesDir", ""), new FragmentPathCallback(this));

		// Returning true marks the click as handled.
		return true;
	}
}
