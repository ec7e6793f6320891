/*
 * Feeds the picker's entries list to the dialog with the platform single-item row layout, and lets
 * each row grow to fit long directory names instead of cutting them off.
 */
package org.caldato.android.slidepaper.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class DirectoryAdapter extends ArrayAdapter<String>
{
	final DirectoryPicker picker;

	DirectoryAdapter(final DirectoryPicker picker)
	{
		// The adapter works on the picker's own entries list, so refreshList can refill that list
		// in place and then call notifyDataSetChanged.
		super(picker.context, android.R.layout.select_dialog_item, android.R.id.text1, picker.entries);

		this.picker = picker;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View ret = super.getView(position, convertView, parent);

		if (ret instanceof TextView)
		{
			final TextView textView = (TextView) ret;
			// Height and ellipsizing are set on every call because super.getView may hand back a
			// recycled row; together they let a long name wrap onto several lines.
			textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			textView.setEllipsize(null);
		}

		return ret;
	}
}
