/*
 * Builds and shows a modal directory browser: a title with the current path sits above a list of
 * readable, non-hidden subdirectories. Tapping an entry changes currentPath and rebuilds the list
 * through refreshList while the dialog stays open. OK hands the path to the callback, and Cancel
 * just closes the dialog. The entries list, currentPath, context, callback and adapter are
 * package-visible so the adapter and click listeners can read and change them directly.
 */
package org.caldato.android.slidepaper.base;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/** Picker for directory paths */
public final class DirectoryPicker
{
	/**
	 * Backing list of the adapter, cleared and refilled by refreshList; it holds '..' whenever the
	 * current path is not the root.
	 */
	final List<String> entries = new LinkedList<String>();

	/** Comparator for case insensitivity */
	private final Comparator<String> sorter = new CaseInsensitiveComparator();

	final Context context;

	/** Current path being browsed */
	String currentPath;

	/** Callback for final path */
	final PathCallback callback;

	/** Header display */
	private final TextView pathView;

	final ArrayAdapter<String> adapter;

	/**
	 * Public constructor for directory picker object. Shows itself immediately
	 */
	public DirectoryPicker(final Context ctx, final String path, final PathCallback cb)
	{
		this.context = ctx;
		// A null or empty starting path falls back to the external storage root.
		this.currentPath = (path == null || "".equals(path)) ? Environment.getExternalStorageDirectory().getAbsolutePath() : path;
		this.callback = cb;

		this.pathView = new TextView(ctx);
		this.adapter = new DirectoryAdapter(this);

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);

		final LinearLayout custom = new LinearLayout(ctx);
		custom.setOrientation(LinearLayout.VERTICAL);

		this.pathView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		this.pathView.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
		this.pathView.setTextColor(ctx.getResources().getColor(android.R.color.white));
		this.pathView.setGravity(Gravity.CENTER);
		// The starting text color is kept in the tag so refreshList can restore it after a missing
		// path has been shown in red.
		this.pathView.setTag(Integer.valueOf(this.pathView.getTextColors().getDefaultColor()));
		custom.addView(this.pathView);

		alertBuilder.setCustomTitle(custom);
		// With -1 no item starts checked; tapping an item navigates instead of choosing a result.
		alertBuilder.setSingleChoiceItems(this.adapter, -1, new ItemClickListener(this));
		// Back and outside touches cannot close the dialog, so only OK or Cancel do. Cancel has no
		// listener, so the callback is not called on cancel.
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this));
		alertBuilder.setNegativeButton(android.R.string.cancel, null);

		// Fills the list before showing the dialog so it opens with content.
		this.refreshList();
		alertBuilder.create().show();
	}

	/** Refresh list of subdirectories and header pieces */
	final void refreshList()
	{
		this.entries.clear();

		// '..' is offered everywhere except the filesystem root; ItemClickListener turns it into
		// the parent path.
		if (!"/".equals(this.currentPath))
			this.entries.add(0, "..");

		final File current = new File(this.currentPath);

		// A missing or unreadable path leaves only '..' in the list, or nothing at the root, so
		// the user can still climb back out.
		if (current.exists() && current.isDirectory() && current.canRead())
		{
			final File[] subdirs = current.listFiles();

			// listFiles returns null on an I/O error, which leaves the list without
			// subdirectories.
			if (subdirs != null)
			{
				for (final File subdir : subdirs)
				{
					// Skips files, unreadable directories and hidden ones whose names start with a
					// dot.
					if (subdir.isDirectory() && subdir.canRead() && subdir.getName().charAt(0) != '.')
						this.entries.add(subdir.getName());
				}

				// Sorts case-insensitively with '..' in the same sort, so it is placed by its
				// characters like any other name.
				Collections.sort(this.entries, this.sorter);
			}
		}

		this.pathView.setText(this.currentPath);

		// A path that exists keeps the stored color; one that does not exist is shown in red.
		this.pathView.setTextColor(current.exists() ? ((Integer) this.pathView.getTag()).intValue() : Color.RED);

		this.adapter.notifyDataSetChanged();
	}
}
