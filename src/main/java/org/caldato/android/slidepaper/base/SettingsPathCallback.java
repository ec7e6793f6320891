/*
 * Stores the directory confirmed in the picker as slidePicturesDir in the preferences held by the
 * activity's click listener, writing synchronously with commit.
 */
package org.caldato.android.slidepaper.base;

final class SettingsPathCallback implements PathCallback
{
	final SettingsPicturesClickListener parent;

	SettingsPathCallback(final SettingsPicturesClickListener parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onPathSelected(final String path)
	{
		this.parent.preferences.edit().putString("slidePicturesDir", path).commit();
	}
}
