/*
 * Navigates the picker when an entry is tapped: '..' moves to the parent path, and any other entry
 * appends its name. The list is then rebuilt while the dialog stays open.
 */
package org.caldato.android.slidepaper.base;

import android.content.DialogInterface;

final class ItemClickListener implements DialogInterface.OnClickListener
{
	final DirectoryPicker picker;

	ItemClickListener(final DirectoryPicker picker)
	{
		this.picker = picker;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final String item = this.picker.adapter.getItem(which);

		if ("..".equals(item))
		{
			// '/sdcard/DCIM' becomes '/sdcard', while '/sdcard' (last slash at index 0) becomes
			// '/'.
			final int lastSlash = this.picker.currentPath.lastIndexOf('/');
			this.picker.currentPath = (lastSlash > 1) ? this.picker.currentPath.substring(0, lastSlash)
				: "/";
		}
		else
			this.picker.currentPath = (this.picker.currentPath.length() == 1 ? "" : this.picker.currentPath) + "/" + item;

		this.picker.refreshList();
	}
}
