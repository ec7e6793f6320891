/*
 * Supplies the next slideshow image. It scans a directory, recursively if asked, for jpeg, png and
 * gif files, adds bundled .jpg assets when the scan finds nothing or assets are forced, shuffles
 * the list and loads the first file that is neither banned nor recently consumed. Files that fail
 * to load are banned until a rescan, clearBanned or setCropToFit clears the bans. Paths given to
 * markConsumed go into a bounded history so recent images are not repeated. Changing the
 * directory, recursion or asset settings clears the file list, and getImage then rescans; it also
 * rescans after a day or when the directory's availability changes.
 */
package org.caldato.android.slidepaper.base;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

final class ImageProvider
{
	// All candidate image paths
	private final ArrayList<String> files = new ArrayList<String>();
	/**
	 * Paths that failed to load; findImage skips them until the set is cleared.
	 */
	private final Set<String> banned = new HashSet<String>();
	/**
	 * Recently shown paths, oldest first; trimConsumed keeps this shorter than the number of
	 * unbanned files.
	 */
	private final LinkedList<String> consumed = new LinkedList<String>();

	private AssetManager assets;

	private String directory;
	private boolean recursive;
	private boolean forceAssets;
	private boolean directoryAvailable;
	/**
	 * elapsedRealtime of the last rescan, which getImage checks against a one-day limit.
	 */
	private long lastScan;
	private boolean cropToFit;
	private String orientation;

	private void collectFilenames(final File dir)
	{
		// A hidden (dot-prefixed) directory is not scanned, including the starting directory
		// itself.
		if (dir.exists() && !dir.getName().startsWith(".") && dir.isDirectory() && dir.canRead())
		{
			final File[] list = dir.listFiles();

			if (list != null)
			{
				for (final File item : list)
				{
					final String lc = item.getName().toLowerCase();

					// Takes only readable, non-hidden files whose lower-cased name ends in .jpeg,
					// .jpg, .png or .gif, so 'IMG.JPG' qualifies.
					if (item.isFile() && item.canRead() && lc.charAt(0) != '.' && (lc.endsWith(".jpeg") || lc.endsWith(".jpg")
						|| lc.endsWith(".png") || lc.endsWith(".gif")))
						this.files.add(item.getAbsolutePath());

					// Subdirectories are scanned only when recursive is set; otherwise only the
					// top directory's own files are collected.
					if (item.isDirectory() && this.recursive)
						this.collectFilenames(item);
				}
			}
		}
	}

	/**
	 * Walks the already shuffled list and returns the first candidate that loads. Each failure is
	 * banned and the history trimmed again, because the number of usable files has just dropped.
	 * Returns null when every remaining candidate fails or is excluded.
	 */
	private SlideImage findImage(final int wallWidth, final int wallHeight, final boolean alt)
	{
		this.trimConsumed();

		SlideImage image = null;

		for (final String filename : this.files)

			if (!this.banned.contains(filename) && !this.consumed.contains(filename))
			{
				image = new SlideImage(filename).load(this.assets, wallWidth, wallHeight, this.cropToFit, this.orientation, alt);

				if (image != null)
					break;

				this.banned.add(filename);
				this.trimConsumed();
			}

		return image;
	}

	/**
	 * Drops the oldest history entries until there are fewer of them than unbanned files. With 5
	 * files, 1 banned and 4 consumed, one entry is removed, leaving 3, so one unbanned file is
	 * outside the history.
	 */
	private void trimConsumed()
	{
		if (!this.consumed.isEmpty())
		{
			while (!this.consumed.isEmpty() && this.consumed.size() >= this.files.size() - this.banned.size())
			{
				this.consumed.removeFirst();
			}
		}
	}

	/**
	 * Rebuilds the candidate list from scratch and also resets the bans and the history.
	 */
	private void reloadFilenames()
	{
		this.banned.clear();
		this.consumed.clear();
		this.files.clear();
		this.collectFilenames(new File(this.directory));

		if (this.files.isEmpty() || this.forceAssets)
		{
			try
			{
				for (final String filename : this.assets.list(""))
				{
					if (filename.endsWith(".jpg"))
						this.files.add("asset://" + filename);
				}
			}
			catch (final IOException listFailed)
			{
				// Continue without asset images
			}
		}

		this.lastScan = SystemClock.elapsedRealtime();
	}

	public final SlideImage getImage(final int width, final int height, final boolean alt)
	{
		// Old scan could mean that images were removed.
		if (this.lastScan + DateUtils.DAY_IN_MILLIS < SystemClock.elapsedRealtime())
			this.files.clear();

		final File dirFile = new File(this.directory);
		final boolean directoryAvailable = dirFile.exists() && dirFile.canRead();
		// Triggers a rescan when the directory switches between available and unavailable since
		// the previous call.
		final boolean unchanged = directoryAvailable == this.directoryAvailable;
		this.directoryAvailable = directoryAvailable;

		if (this.files.isEmpty() || !unchanged)
			this.reloadFilenames();

		SlideImage ret = null;

		if (!this.files.isEmpty())
		{
			// Shuffling before every search makes the choice among eligible files random.
			Collections.shuffle(this.files);

			ret = this.findImage(width, height, alt);

			// A second pass can pick files released from the history by trimming during the first
			// pass. If that also fails, a full rescan clears bans and history for one last
			// attempt.
			if (ret == null)
			{
				ret = this.findImage(width, height, alt);

				if (ret == null)
				{
					this.reloadFilenames();
					ret = this.findImage(width, height, alt);
				}
			}
		}

		return ret;
	}

	public final void clearBanned()
	{
		this.banned.clear();
	}

	public final void setDirectory(final String cDirectory)
	{
		this.directory = cDirectory;
		// Clearing the list makes the next getImage rescan the new directory.
		this.files.clear();
	}

	/**
	 * Appends the shown image's path unless it equals the newest entry, so marking the same image
	 * twice in a row records it once.
	 */
	public final void markConsumed(final SlideImage cImage)
	{
		if (cImage != null)
		{
			if (this.consumed.isEmpty() || !this.consumed.getLast().equals(cImage.getPath()))
				this.consumed.addLast(cImage.getPath());

			this.trimConsumed();
		}
	}

	public final void setRecursive(final boolean cRecursive)
	{
		this.recursive = cRecursive;
		this.files.clear();
	}

	public final void setAssets(final boolean cForced, final AssetManager cAssets)
	{
		this.forceAssets = cForced;

		// A null AssetManager keeps the previous one, so only the forced flag changes.
		if (cAssets != null)
			this.assets = cAssets;

		this.files.clear();
	}

	/**
	 * Switches an image to its other-orientation form. An existing alternate bitmap is simply
	 * swapped in; otherwise the file is reloaded with alt set, rebuilding the main bitmap at the
	 * given size along with an alternate. Returns false for null or a failed reload.
	 */
	public final boolean reloadImage(final SlideImage image, final int wallWidth, final int wallHeight)
	{
		boolean ret;

		if (image != null)
			if (image.hasAltBitmap())
			{
				image.swapBitmaps();
				ret = true;
			}
			else
				ret = image.load(this.assets, wallWidth, wallHeight, this.cropToFit, this.orientation, true) != null;
		else
			ret = false;

		return ret;
	}

	public final void reload()
	{
		this.reloadFilenames();
	}

	/**
	 * Used by later loads only; the file list and bans are kept.
	 */
	public final void setOrientation(final String cOrientation)
	{
		this.orientation = cOrientation;
	}

	public final void setCropToFit(final boolean cCropToFit)
	{
		this.cropToFit = cCropToFit;
		// Cropping changes which pictures scaleBitmap rejects, so earlier bans no longer apply.
		this.banned.clear();
	}
}
