package org.caldato.android.slidepaper.base;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

final class SlideImage
{
	private Bitmap bitmap;
	private Bitmap altBitmap;
	private final Paint paint = new Paint();
	private final String path;

	public SlideImage(final String path)
	{
		this.path = path;
	}

	// returns null when the image is too small to be used
	private Bitmap scaleBitmap(final Bitmap cBitmap, final int wallWidth, final int wallHeight, final boolean cropToFit,
		final String orientation, final boolean isAsset)
	{
		Bitmap bitmap = cBitmap;
		// On a portrait wall the target width below is doubled for 'wide', or for 'auto' with a
		// landscape picture, so a 720x1280 wall becomes 1440x1280 and the picture can scroll.
		final boolean trueLandscape = bitmap.getWidth() > bitmap.getHeight();

		// Stretch target width for wide wallpapers
		final int enhWidth = (wallWidth < wallHeight && ("wide".equals(orientation) || ("auto".equals(orientation) && trueLandscape))) ? 2
			* wallWidth : wallWidth;

		// Is sized fine ?
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		// TRUE means exactly the target size, kept as is; null means reject; FALSE means crop and
		// scale. A smaller non-asset picture is rejected unless cropToFit is on and both sides are
		// at least half the target. With a 1440x1280 target and cropToFit, 800x700 is scaled up
		// and 600x1280 is rejected.
		final Boolean ok = (h == wallHeight && w == enhWidth) ? Boolean.TRUE : ((w < enhWidth || h < wallHeight) ? (((!isAsset)
			&& ((cropToFit && (w < enhWidth / 2 || h < wallHeight / 2)) || !cropToFit)) ? null : Boolean.FALSE) : Boolean.FALSE);

		if (ok == null)
			bitmap = null;
		else
			if (!ok.booleanValue())
				try
				{
					// The larger ratio makes the picture cover the target both ways, and the
					// overflow is cut evenly from both sides. For 2000x1000 to 1440x1280: scale
					// 1.28, xo=(2000-1125)/2=437, yo=0, crop 1126x1000, then scale to 1440x1280.
					final float scale = Math.max((float) enhWidth / bitmap.getWidth(), (float) wallHeight / bitmap.getHeight());
					final int xo = (int) (bitmap.getWidth() - enhWidth / scale) / 2;
					final int yo = (int) (bitmap.getHeight() - wallHeight / scale) / 2;

					final Bitmap cropped = Bitmap.createBitmap(bitmap, xo, yo, bitmap.getWidth() - xo * 2, bitmap.getHeight() - yo * 2);
					bitmap = Bitmap.createScaledBitmap(cropped, enhWidth, wallHeight, true);
				}
				catch (final OutOfMemoryError imageTooBig)
				{
					// On out-of-memory the decoded bitmap is returned unscaled.
					Log.w("slideWallpaper", "Image too big for memory in transform");
				}

		return bitmap;
	}

	public final String getPath()
	{
		return this.path;
	}

	public final SlideImage load(final AssetManager assets, final int wallWidth, final int wallHeight, final boolean cropToFit,
		final String orientation, final boolean alt)
	{
		final boolean isAsset = this.path.startsWith("asset://");
		Bitmap bitmap = null;

		// Previous bitmap allocation could have failed, loop for smaller
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (true)
			try
			{
				if (isAsset)
					try
					{
						final InputStream stream = assets.open(this.path.substring(8));
						try
						{
							bitmap = BitmapFactory.decodeStream(stream, null, options);
						}
						finally
						{
							stream.close();
						}
					}
					catch (final IOException shouldntHappen)
					{
						// An unreadable asset leaves bitmap null, ending the loop like a failed
						// decode.
						bitmap = null;
					}
				else
					bitmap = BitmapFactory.decodeFile(this.path, options);

				break;
			}
			catch (final OutOfMemoryError imageTooBig)
			{
				// Each out-of-memory error doubles the sample size through 1, 2 and 4; a failure
				// at 4 gives up with no bitmap.
				options.inSampleSize *= 2;

				if (options.inSampleSize > 4)
				{
					Log.w("slideWallpaper", "Image too big for memory");
					bitmap = null;
					break;
				}
			}

		if (bitmap != null)
		{
			try
			{
				// The main bitmap is scaled to the wall size; any exception while scaling counts
				// as a rejection.
				this.bitmap = this.scaleBitmap(bitmap, wallWidth, wallHeight, cropToFit, orientation, isAsset);
			}
			catch (final Exception unknown)
			{
				this.bitmap = null;
			}

			if (this.bitmap != null)
				if (alt)
					try
					{
						// The alternate is made only when alt is set and the main bitmap
						// succeeded, using swapped width and height.
						this.altBitmap = this.scaleBitmap(bitmap, wallHeight, wallWidth, cropToFit, orientation, isAsset);
					}
					catch (final Exception unknown)
					{
						this.altBitmap = null;
					}
		}

		// Null unless both decoding and main scaling worked; a failed alternate does not fail the
		// load.
		return (bitmap != null && this.bitmap != null) ? this : null;
	}

	public final void draw(final Canvas canvas, final int wallWidth, final float offset, final float alpha)
	{
		this.paint.setColor(Color.BLACK);

		// Non-negative alpha maps 0 to opaque and 1 to transparent; negative alpha runs the other
		// way, so -1 is opaque and -0.5 gives 127.
		final int alphaInt = (alpha >= 0.0f) ? (255 - ((int) (alpha * 255))) : ((int) (-alpha * 255));

		this.paint.setAlpha(alphaInt);

		// Only a bitmap wider than the wall scrolls; offset 0.5 on a 720-wide wall shifts it left
		// by 360 pixels.
		canvas.drawBitmap(this.bitmap, (this.bitmap.getWidth() > wallWidth) ? (-offset * wallWidth) : 0.0f, 0.0f, this.paint);
	}

	public final boolean isWiderThan(final int wallWidth)
	{
		return this.bitmap.getWidth() > wallWidth;
	}

	public final boolean hasAltBitmap()
	{
		return this.altBitmap != null;
	}

	public final void swapBitmaps()
	{
		final Bitmap tempBitmap = this.bitmap;
		this.bitmap = this.altBitmap;
		this.altBitmap = tempBitmap;
	}

	/**
	 * Frees both bitmaps, after which the image can no longer be drawn.
	 */
	public final void recycle()
	{
		if (this.bitmap != null)
			this.bitmap.recycle();

		if (this.altBitmap != null)
			this.altBitmap.recycle();
	}
}
