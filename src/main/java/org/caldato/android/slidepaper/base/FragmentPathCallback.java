/*
 * Stores the directory confirmed in the picker as slidePicturesDir in the settings fragment's
 * preferences, writing synchronously with commit.
 */
package org.caldato.android.slidepaper.base;

final class FragmentPathCallback implements PathCallback
{
	final FragmentPicturesClickListener parent;

	FragmentPathCallback(final FragmentPicturesClickListener parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onPathSelected(final String path)
	{
		this.parent.preferences.edit().putString("slidePicturesDir", path).commit();
	}
}
