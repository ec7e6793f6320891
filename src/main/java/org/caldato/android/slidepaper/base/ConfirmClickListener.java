/*
 * Handles the dialog's positive button by passing the picker's current path to its callback, so OK
 * confirms whichever directory was browsed to last.
 */
package org.caldato.android.slidepaper.base;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final DirectoryPicker picker;

	ConfirmClickListener(final DirectoryPicker picker)
	{
		this.picker = picker;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.picker.callback.onPathSelected(this.picker.currentPath);
	}
}
