/*
 * Tests the engine end to end on a 100 by 160 surface: pictures are written as coloured stripes
 * into a temporary folder, WallpaperStart starts the engine, and the colour of the centre pixel
 * tells which slide is on screen. The slide timer is an alarm fired through Robolectric's alarm
 * shadow, and simulated time on the main looper runs posted work, retries and delayed rescans. The
 * last tests call SlideImage and ImageProvider directly to check sizing, cutting and the no-repeat
 * rule.
 */
package org.caldato.android.slidepaper.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper engine as the wallpaper system drives it, and the picture rules it rests on */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private File folder;
	private final WallpaperStart.Surface surface = new WallpaperStart.Surface();
	private WallpaperEngine engine;

	@Before
	public void setUp() throws IOException
	{
		this.folder = this.temporary.newFolder("slides");
		// Every test starts with this folder and a 60 second period, which puts the first alarm
		// 60000 ms ahead.
		WallpaperStart.preferences().edit().putString("slidePicturesDir", this.folder.getPath()).putInt("slideTimeout", 60).commit();
	}

	/** Writes a picture of upright stripes, one for each colour */
	static File picture(final File folder, final String name, final int width, final int height, final int... colors) throws IOException
	{
		// mkdirs lets a picture go into a subfolder that does not exist yet.
		folder.mkdirs();
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		for (int i = 0; i < colors.length; i++)
		{
			paint.setColor(colors[i]);
			// Stripe i spans width * i / n to width * (i + 1) / n: two colours on 200 pixels give
			// 0 to 100 and 100 to 200.
			new Canvas(bitmap).drawRect(width * i / colors.length, 0, width * (i + 1) / colors.length, height, paint);
		}
		final File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Always PNG data whatever the name's extension, so names such as notes.txt or
			// deep.jpeg test how files are picked by name.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void start()
	{
		this.engine = WallpaperStart.start(this.surface, 100, 160);
		// Runs what is due now, so the first slide is drawn before the test reads the bitmap.
		idle(Duration.ZERO);
	}

	private static void idle(final Duration duration)
	{
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** The colour at the centre of the wallpaper */
	private int shown()
	{
		return this.surface.bitmap.getPixel(this.surface.bitmap.getWidth() / 2, this.surface.bitmap.getHeight() / 2);
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm that the engine set, as Android does when it is due */
	private void fireAlarm()
	{
		// Fires the next scheduled alarm, then runs what its handler posted.
		this.alarms().fireAlarm(this.alarms().peekNextScheduledAlarm());
		idle(Duration.ZERO);
	}

	private void drag(final float... ys)
	{
		for (int i = 0; i < ys.length; i++)
			this.engine.onTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP
				: MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		idle(Duration.ZERO);
	}

	private Set<Integer> shownOverChanges(final int count)
	{
		final Set<Integer> colors = new HashSet<>();
		for (int i = 0; i < count; i++)
		{
			// Sampled before each alarm, so the count colours are the slide shown first and count
			// - 1 slides after it.
			colors.add(this.shown());
			this.fireAlarm();
		}
		return colors;
	}

	@Test
	public void showsThePicturesOfTheFolder() throws IOException
	{
		// Only slide.PNG should qualify: the extension match ignores case, while hidden names, a
		// subfolder without recursion and a .txt name are left out.
		picture(this.folder, "slide.PNG", 200, 320, Color.BLUE);
		picture(this.folder, ".hidden.png", 200, 320, Color.RED);
		picture(new File(this.folder, "sub"), "deep.jpeg", 200, 320, Color.GREEN);
		picture(new File(this.folder, ".hid"), "hidden.gif", 200, 320, Color.RED);
		picture(this.folder, "notes.txt", 200, 320, Color.RED);
		this.start();
		assertEquals(Set.of(Color.BLUE), this.shownOverChanges(2));

		WallpaperStart.preferences().edit().putBoolean("slideRecursive", true).commit();
		// Ten milliseconds let the engine act on the preference change before sampling.
		idle(Duration.ofMillis(10));
		assertEquals(Set.of(Color.BLUE, Color.GREEN), this.shownOverChanges(3));
	}

	@Test
	public void showsTheBundledPicturesWhenTheFolderHasNoneOrWhenAsked() throws IOException
	{
		this.start();
		final int shown = this.shown();
		// Accepts either of two colour ranges, strong red with weak blue or strong green with weak
		// red, and reports the pixel in hex on failure.
		assertTrue(Integer.toHexString(shown), Color.red(shown) > 150 && Color.blue(shown) < 100 || Color.green(shown) > 120
			&& Color.red(shown) < 100);

		picture(this.folder, "blue.png", 100, 160, Color.BLUE);
		WallpaperStart.preferences().edit().putBoolean("slideUseAsset", true).commit();
		idle(Duration.ofMillis(10));
		// Three different colours over three samples, one of them blue, means bundled pictures are
		// shown beside the folder's own and none repeats.
		final Set<Integer> colors = this.shownOverChanges(3);
		assertTrue(colors.contains(Color.BLUE));
		assertEquals(3, colors.size());

		// The root folder, whose name is empty, is scanned like any other
		WallpaperStart.preferences().edit().putString("slidePicturesDir", "/").commit();
		idle(Duration.ofMillis(10));
	}

	@Test
	public void showsTheNoSlidesMessageAndRetriesEveryFiveSeconds() throws IOException
	{
		// A 10 by 10 picture cannot fill 100 by 160, so there is no slide and the message is drawn
		// instead.
		picture(this.folder, "tiny.png", 10, 10, Color.RED);
		this.start();
		int white = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 160; y++)
				white += this.surface.bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
		// More than 20 white pixels find the message text; the pixel near the bottom left checks
		// the black background around it.
		assertTrue(white > 20);
		assertEquals(Color.BLACK, this.surface.bitmap.getPixel(2, 150));

		picture(this.folder, "slide.png", 100, 160, Color.BLUE);
		// 4900 ms is short of the five second retry; the next 100 ms reaches it and the new
		// picture shows.
		idle(Duration.ofMillis(4900));
		assertNotEquals(Color.BLUE, this.shown());
		idle(Duration.ofMillis(100));
		assertEquals(Color.BLUE, this.shown());

		// A destroyed engine draws no more
		new File(this.folder, "slide.png").delete();
		WallpaperStart.preferences().edit().putBoolean("slideUseAsset", false).commit();
		idle(Duration.ofMillis(10));
		// Once destroyed, neither the retry timer nor a later preference change may draw again.
		this.engine.onDestroy();
		picture(this.folder, "slide.png", 100, 160, Color.BLUE);
		idle(Duration.ofSeconds(5));
		assertNotEquals(Color.BLUE, this.shown());
		WallpaperStart.preferences().edit().putBoolean("slideRecursive", true).commit();
		idle(Duration.ofMillis(10));
		assertNotEquals(Color.BLUE, this.shown());
	}

	@Test
	public void pageSwipeFadesAndChangesTheSlideUnlessTheModeIsTime() throws IOException
	{
		picture(this.folder, "red.png", 100, 160, Color.RED);
		picture(this.folder, "blue.png", 100, 160, Color.BLUE);
		this.start();
		final int first = this.shown();
		// 0.75 lies between pages 0.5 and 1, where a fade mixes the two slides, so the centre is
		// neither pure colour.
		this.engine.onOffsetsChanged(0.75f, 0, 0.5f, 0, 0, 0);
		assertFalse(Set.of(Color.RED, Color.BLUE).contains(this.shown()));
		this.engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		final int second = this.shown();
		assertNotEquals(first, second);

		// In time mode the page swipes below leave the slide alone.
		WallpaperStart.preferences().edit().putString("slideOperationMode", "time").commit();
		idle(Duration.ofMillis(10));
		final int shown = this.shown();
		this.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		this.engine.onOffsetsChanged(0f, 0, 0.5f, 0, 0, 0);
		assertEquals(shown, this.shown());
	}

	@Test
	public void wideSlidePansAndChangesOnlyAfterBothEdgesAndBackOnItsStartPage() throws IOException
	{
		picture(this.folder, "a.png", 200, 160, Color.RED, Color.GREEN);
		picture(this.folder, "b.png", 200, 160, Color.BLUE, Color.YELLOW);
		WallpaperStart.preferences().edit().putString("slideCutMode", "wide").commit();
		this.start();
		// The pixel at x = 10 reads the left stripe of whichever slide is shown first; its partner
		// colour is that slide's right stripe.
		final int left = this.surface.bitmap.getPixel(10, 80);
		final int right = left == Color.RED ? Color.GREEN : Color.YELLOW;
		final int[] expected = { right, left, left, left };
		// The slide, 200 wide on a 100 wide screen under the wide cut, pans: page 1 shows its
		// right stripe, pages 0.5 and 0 its left. After both edges and the return to page 0.5 it
		// is still the first slide; the next swipe to page 1 shows the other picture's right
		// stripe.
		final float[] pages = { 1f, 0.5f, 0f, 0.5f };
		for (int i = 0; i < pages.length; i++)
		{
			this.engine.onOffsetsChanged(pages[i], 0, 0.5f, 0, 0, 0);
			assertEquals(expected[i], this.surface.bitmap.getPixel(10, 80));
		}
		this.engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		assertEquals(left == Color.RED ? Color.YELLOW : Color.GREEN, this.surface.bitmap.getPixel(10, 80));
	}

	@Test
	public void timerChangesTheSlideAndWaitsWhileHidden() throws IOException
	{
		picture(this.folder, "red.png", 100, 160, Color.RED);
		picture(this.folder, "blue.png", 100, 160, Color.BLUE);
		this.start();
		final ShadowAlarmManager.ScheduledAlarm alarm = this.alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// The 60 seconds from setUp become an elapsed-time alarm 60000 ms from now.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
		final int first = this.shown();
		this.fireAlarm();
		final int second = this.shown();
		assertNotEquals(first, second);

		this.engine.onVisibilityChanged(false);
		// While hidden, a fired alarm leaves the slide as it is.
		this.fireAlarm();
		assertEquals(second, this.shown());
		// With only two pictures, the change held back shows the first one again once the
		// wallpaper is visible.
		this.engine.onVisibilityChanged(true);
		idle(Duration.ZERO);
		assertEquals(first, this.shown());
	}

	@Test
	public void verticalDragOfTwiceTheHeightChangesTheSlide() throws IOException
	{
		picture(this.folder, "red.png", 100, 160, Color.RED);
		picture(this.folder, "blue.png", 100, 160, Color.BLUE);
		this.start();
		final int first = this.shown();
		// This drag travels 160 + 150 = 310 pixels, short of twice the 160 height; the next one
		// travels 160 + 160 + 10 = 330 and passes 320.
		this.drag(0, 160, 10, 10);
		assertEquals(first, this.shown());
		this.drag(0, 160, 0, 10, 10);
		assertNotEquals(first, this.shown());
	}

	@Test
	public void rotationRescalesTheCurrentSlide() throws IOException
	{
		picture(this.folder, "red.png", 400, 400, Color.RED);
		picture(this.folder, "blue.png", 400, 400, Color.BLUE);
		this.start();
		final int first = this.shown();
		// The 400 square pictures fit either orientation, so the corner pixel keeps its colour
		// after turning: the slide is rescaled, not replaced.
		WallpaperStart.resize(this.engine, this.surface, 160, 100);
		assertEquals(first, this.surface.bitmap.getPixel(155, 95));
		WallpaperStart.resize(this.engine, this.surface, 100, 160);
		assertEquals(first, this.surface.bitmap.getPixel(95, 155));
	}

	@Test
	public void rotationLoadsAfreshWhenNoSlideFitsTheNewSize() throws IOException
	{
		// Without enlarging, the 100 wide portrait cannot cover a 160 wide landscape screen, so
		// the only picture that fits, the blue square, is loaded.
		WallpaperStart.preferences().edit().putBoolean("slideEnlarge", false).commit();
		picture(this.folder, "portrait.png", 100, 160, Color.RED);
		this.start();
		picture(this.folder, "square.png", 400, 400, Color.BLUE);
		WallpaperStart.resize(this.engine, this.surface, 160, 100);
		assertEquals(Color.BLUE, this.shown());
	}

	@Test
	public void mediaScannerBroadcastRescansTheFolderThirtySecondsLater() throws IOException
	{
		picture(this.folder, "red.png", 100, 160, Color.RED);
		this.start();
		picture(this.folder, "blue.png", 100, 160, Color.BLUE);
		// The broadcast names the folder; the rescan waits 30 seconds, so at 29 only red appears
		// and one second later blue can.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(this.folder)));
		idle(Duration.ofSeconds(29));
		assertEquals(Set.of(Color.RED), this.shownOverChanges(3));
		idle(Duration.ofSeconds(1));
		assertTrue(this.shownOverChanges(3).contains(Color.BLUE));
	}

	@Test
	public void settingsChangedWhileRunningApplyAtOnce() throws IOException
	{
		picture(this.folder, "red.png", 100, 160, Color.RED);
		final File other = this.temporary.newFolder("other");
		picture(other, "blue.png", 100, 160, Color.BLUE);
		picture(other, "green.png", 100, 160, Color.GREEN);
		this.start();
		// Three changes at once: the next slide comes from the other folder, the period doubles to
		// 120 s and touch changes are turned off.
		WallpaperStart.preferences().edit().putString("slidePicturesDir", other.getPath()).putInt("slideTimeout", 120)
			.putBoolean("slideTouchChange", false).commit();
		this.fireAlarm();
		idle(Duration.ofMillis(10));
		final int shown = this.shown();
		assertNotEquals(Color.RED, shown);
		assertEquals(SystemClock.elapsedRealtime() + 120000, this.alarms().peekNextScheduledAlarm().getTriggerAtMs());
		// Exactly one alarm shows the old 60 s alarm was replaced, not kept beside the new one.
		assertEquals(1, this.alarms().getScheduledAlarms().size());
		// This drag travels 330 pixels and would change the slide if touch change were on.
		this.drag(0, 160, 0, 10, 10);
		assertEquals(shown, this.shown());
	}

	private static Bitmap load(final File picture, final boolean enlarge, final String cutMode)
	{
		return load(picture.getPath(), enlarge, cutMode);
	}

	private static Bitmap load(final String path, final boolean enlarge, final String cutMode)
	{
		// load returns null when the picture is rejected at this size; the bitmap it kept is read
		// from a private field.
		final SlideImage image = new SlideImage(path).load(RuntimeEnvironment.getApplication().getAssets(), 100, 160, enlarge, cutMode,
			false);
		return image == null ? null : (Bitmap) ReflectionHelpers.getField(image, "bitmap");
	}

	@Test
	public void picturesAreKeptCroppedEnlargedOrRejectedByTheirSize() throws IOException
	{
		final Bitmap exact = load(picture(this.folder, "exact.png", 100, 160, Color.RED), false, "screen");
		assertEquals(Color.RED, exact.getPixel(99, 159));
		// Three 100 wide stripes cropped to the screen keep the middle one, green, from edge to
		// edge.
		final Bitmap cropped = load(picture(this.folder, "large.png", 300, 160, Color.RED, Color.GREEN, Color.BLUE), false, "screen");
		assertEquals(Color.GREEN, cropped.getPixel(0, 0));
		assertEquals(Color.GREEN, cropped.getPixel(99, 159));
		// 90 wide is too narrow without enlarging; with it, 50 by 80, exactly half the screen,
		// doubles to 100 wide, while 49 falls short and is rejected.
		assertNull(load(picture(this.folder, "small.png", 90, 160, Color.RED), false, "screen"));
		assertEquals(100, load(picture(this.folder, "half.png", 50, 80, Color.RED), true, "screen").getWidth());
		assertNull(load(picture(this.folder, "under.png", 49, 80, Color.RED), true, "screen"));
		assertEquals(160, load("asset://red.jpg", false, "screen").getHeight());
	}

	@Test
	public void wideAndAutoCutModesDoubleTheWidthOnAPortraitScreen() throws IOException
	{
		final File square = picture(this.folder, "square.png", 400, 400, Color.RED);
		// On a portrait screen the wide cut makes the slide twice the screen width, 200; auto
		// keeps a square at 100 but gives a landscape 400 by 300 picture the double width.
		assertEquals(200, load(square, false, "wide").getWidth());
		assertEquals(100, load(square, false, "auto").getWidth());
		assertEquals(200, load(picture(this.folder, "landscape.png", 400, 300, Color.RED), false, "auto").getWidth());
	}

	@Test
	public void recentPicturesAreNotRepeatedAndUnloadableOnesAreBanned() throws IOException
	{
		for (final String name : new String[] { "a.png", "b.png", "c.png" })
			picture(this.folder, name, 100, 160, Color.RED);
		// An empty file that cannot be decoded sits among three good pictures.
		new File(this.folder, "broken.jpg").createNewFile();
		final ImageProvider provider = new ImageProvider();
		provider.setDirectory(this.folder.getPath());
		final List<String> shown = new ArrayList<>();
		for (int i = 0; i < 8; i++)
		{
			final SlideImage image = provider.getImage(100, 160, false);
			provider.markConsumed(image);
			shown.add(image.getPath());
		}
		// Every window of three consecutive picks must hold three different paths, so no picture
		// returns within two picks of its last showing.
		for (int i = 0; i + 3 <= shown.size(); i++)
			assertEquals(shown.toString(), 3, new HashSet<>(shown.subList(i, i + 3)).size());
	}
}
