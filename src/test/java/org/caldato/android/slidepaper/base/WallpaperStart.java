/*
 * Builds a wallpaper engine outside the wallpaper system: Surface makes the engine's canvas calls
 * land in a bitmap, start() walks the engine through creation, sizing, visibility and page offset
 * in the order the system uses, and resize() swaps the bitmap before reporting a new size. The
 * start() test uses these to render one frame from a chosen folder into a PNG and list the
 * settings, and WallpaperTest reuses them to drive and inspect the engine.
 */
package org.caldato.android.slidepaper.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, a stand-in for the Android wallpaper system, which Robolectric does not play. It stores the
 * pictures folder as the settings screen does, makes the engine through SlidePaperService.onCreateEngine(),
 * gives it a surface that draws into a bitmap, drives it as the wallpaper system does and writes what it
 * drew to a PNG; then it opens SettingsActivity and prints each preference. The tests drive the engine
 * through it too.
 *
 * mvn -q test -Dtest=WallpaperStart -Dpictures=DIR -Dpng=FILE [-Dsize=WIDTHxHEIGHT]
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
	/** The wallpaper's surface: its canvas draws into a bitmap */
	static final class Surface extends BaseSurfaceHolder
	{
		/**
		 * Replaced by resize() with one of the current size; the engine draws into whatever bitmap
		 * is here when it locks the canvas.
		 */
		Bitmap bitmap;

		@Override
		public Canvas lockCanvas()
		{
			// A new canvas each time, but over the same bitmap, so every frame lands in the bitmap
			// the tests read.
			return new Canvas(this.bitmap);
		}

		/**
		 * Nothing to post: the drawing already went straight into the bitmap.
		 */
		@Override
		public void unlockCanvasAndPost(final Canvas canvas)
		{
		}

		@Override
		public void onUpdateSurface()
		{
		}

		@Override
		public void onRelayoutContainer()
		{
		}

		/**
		 * Lets lockCanvas() be called at all; with isCreating false the surface counts as already
		 * made.
		 */
		@Override
		public boolean onAllowLockCanvas()
		{
			return true;
		}

		@Override
		public boolean isCreating()
		{
			return false;
		}

		@Override
		public void setKeepScreenOn(final boolean screenOn)
		{
		}
	}

	/** The preferences file the engine reads */
	static SharedPreferences preferences()
	{
		final Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName() + "_pref", Context.MODE_PRIVATE);
	}

	/** Starts an engine as the wallpaper system does: created, sized, shown on the middle of three pages */
	static WallpaperEngine start(final Surface surface, final int width, final int height)
	{
		// The service is created through its lifecycle before it makes the engine.
		final WallpaperEngine engine = (WallpaperEngine) Robolectric.setupService(SlidePaperService.class).onCreateEngine();
		// The holder field is set before onCreate so that the engine finds this surface whenever
		// it asks for its holder.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", surface);
		engine.onCreate(surface);
		// Sizing, then showing, then offsets follows the system's order, so the first frame is
		// drawn at the right size.
		resize(engine, surface, width, height);
		engine.onVisibilityChanged(true);
		// xOffset 0.5 with a step of 0.5 places the wallpaper on the middle of the pages 0, 0.5
		// and 1.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		return engine;
	}

	static void resize(final WallpaperEngine engine, final Surface surface, final int width, final int height)
	{
		// The bitmap is replaced before onSurfaceChanged so anything the engine draws for the new
		// size has a bitmap of that size.
		surface.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
	}

	@Test
	public void start() throws Exception
	{
		// Without -Dsize the frame is 480 by 800; the width comes before the x.
		final String[] size = System.getProperty("size", "480x800").split("x");
		preferences().edit().putString("slidePicturesDir", System.getProperty("pictures")).commit();
		final Surface surface = new Surface();
		start(surface, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		// Runs the loading and drawing the engine posted, so the bitmap holds a finished frame
		// before it is written.
		shadowOf(Looper.getMainLooper()).idle();
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png")))
		{
			// PNG is lossless, so the quality argument has no effect.
			surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The cast assumes the fragment path, which the default SDK level takes.
		final PreferenceScreen screen = ((PreferenceFragment) Robolectric.setupActivity(SettingsActivity.class).getFragmentManager()
			.findFragmentById(android.R.id.content)).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			final Preference preference = screen.getPreference(i);
			// Each line is the title, the value stored under the key (null if never stored) and a
			// marker when the preference is disabled.
			System.out.println(preference.getTitle() + ": " + preferences().getAll().get(preference.getKey())
				+ (preference.isEnabled() ? "" : " (disabled)"));
		}
	}
}
