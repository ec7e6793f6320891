/*
 * Drives SettingsActivity under Robolectric as a user would: open() finds the preference screen
 * and its list on whichever path the activity took, tap() clicks a setting's row, and the static
 * helpers act on the dialog shown last. Each test then checks what the dialog shows and what ends
 * up in WallpaperStart.preferences(), the file the engine reads. Every click is followed by idling
 * the main looper, so work the click posted has run before the next assertion.
 */
package org.caldato.android.slidepaper.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen on both paths, with its folder and period pickers */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Gives each test a fresh folder for the picker to browse, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private SettingsActivity activity;
	private PreferenceScreen screen;
	private ListView list;

	/**
	 * Opens the activity and keeps its screen and list; with no fragment at android.R.id.content,
	 * as on the path without fragments, both come from the activity itself, otherwise from the
	 * fragment and its own list view.
	 */
	private void open()
	{
		this.activity = Robolectric.setupActivity(SettingsActivity.class);
		final SettingsFragment fragment = (SettingsFragment) this.activity.getFragmentManager().findFragmentById(android.R.id.content);
		this.screen = fragment == null ? this.activity.getPreferenceScreen() : fragment.getPreferenceScreen();
		this.list = fragment == null ? this.activity.getListView() : (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** Taps the setting with this key in the list, as a user does */
	private void tap(final String key)
	{
		// Relies on row i of the list showing preference i of the screen; an unknown key clicks
		// nothing but still idles.
		for (int i = 0; i < this.screen.getPreferenceCount(); i++)
			if (key.equals(this.screen.getPreference(i).getKey()))
				this.list.performItemClick(null, i, i);
		idle();
	}

	/** Lets the main thread run what was posted, frames included */
	private static void idle()
	{
		// A second of simulated time also runs tasks posted with a short delay, not only those due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps a row of the dialog shown last */
	private static void tapRow(final int position)
	{
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
		idle();
	}

	private static void press(final int button)
	{
		// button is one of the DialogInterface.BUTTON_* constants, looked up on the dialog shown
		// last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Returns the items of the last dialog's list adapter in order, so tests can compare the
	 * folder names it offers.
	 */
	private static List<Object> rows()
	{
		final List<Object> rows = new ArrayList<>();
		final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i));
		return rows;
	}

	private static TextView pickerTitle()
	{
		// The picker's custom title is a view group whose first child is the TextView holding the
		// current path; its text and colour are what the tests read.
		return (TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getChildAt(0);
	}

	private void checkScreen()
	{
		this.open();
		final List<String> keys = new ArrayList<>();
		for (int i = 0; i < this.screen.getPreferenceCount(); i++)
			keys.add(this.screen.getPreference(i).getKey());
		// The order here is the order on the screen, so a reordered preferences layout fails this
		// check.
		assertEquals(List.of("slidePicturesDir", "slideRecursive", "slideUseAsset", "slideOperationMode", "slideTimeout", "slideCutMode",
			"slideEnlarge", "slideTouchChange"), keys);
		// Opening the screen has already stored a default folder under external storage, which the
		// engine then reads.
		assertEquals(Environment.getExternalStorageDirectory() + "/slide", WallpaperStart.preferences().getString("slidePicturesDir", null));
		assertTrue(this.screen.findPreference("slideTimeout").isEnabled());

		// Row 0 of the mode list stores "slide" and disables the period; row 1 enables it again,
		// so the period's state follows the mode as soon as it is chosen.
		this.tap("slideOperationMode");
		tapRow(0);
		assertEquals("slide", WallpaperStart.preferences().getString("slideOperationMode", null));
		assertFalse(this.screen.findPreference("slideTimeout").isEnabled());
		this.tap("slideOperationMode");
		tapRow(1);
		assertTrue(this.screen.findPreference("slideTimeout").isEnabled());
	}

	@Test
	public void settingsScreenShowsThePreferencesAndTheModeSwitchesTheTimeout()
	{
		this.checkScreen();
	}

	@Test
	public void settingsScreenWorksTheSameBeforeFragments()
	{
		// Setting SDK_INT to 10 makes the activity take its path without fragments; open() then
		// finds the screen on the activity.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		this.checkScreen();
	}

	@Test
	public void storedModeSlideDisablesTheTimeoutWhenTheScreenOpens()
	{
		// Stored before the screen opens, so this checks that the state is set up from the saved
		// mode and not only on a change.
		WallpaperStart.preferences().edit().putString("slideOperationMode", "slide").commit();
		this.open();
		assertFalse(this.screen.findPreference("slideTimeout").isEnabled());
	}

	@Test
	public void folderPickerBrowsesSubfoldersAndStoresTheChosenOne() throws IOException
	{
		final File root = this.temporary.newFolder("pictures");
		// The hidden folder and the file picture.png must both be left out of the list.
		for (final String name : new String[] { "Gamma", "alpha", "Beta", ".hidden" })
			new File(root, name).mkdir();
		new File(root, "picture.png").createNewFile();
		WallpaperStart.preferences().edit().putString("slidePicturesDir", root.getPath()).commit();
		this.open();
		this.tap("slidePicturesDir");
		// ".." comes first, then the folders sorted regardless of case, which makes Beta row 2.
		assertEquals(List.of("..", "alpha", "Beta", "Gamma"), rows());
		tapRow(2);
		assertEquals(root + "/Beta", pickerTitle().getText().toString());
		assertEquals(List.of(".."), rows());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(root + "/Beta", WallpaperStart.preferences().getString("slidePicturesDir", null));
	}

	@Test
	public void folderPickerGoesUpToTheRootShowsMissingPathsInRedAndCancelStoresNothing() throws IOException
	{
		final File missing = new File(this.temporary.getRoot(), "missing");
		WallpaperStart.preferences().edit().putString("slidePicturesDir", missing.getPath()).commit();
		this.open();
		this.tap("slidePicturesDir");
		// A stored path that does not exist is shown in red, with only ".." to leave it.
		assertEquals(Color.RED, pickerTitle().getCurrentTextColor());
		assertEquals(List.of(".."), rows());
		tapRow(0);
		assertEquals(this.temporary.getRoot().getPath(), pickerTitle().getText().toString());
		assertTrue(Color.RED != pickerTitle().getCurrentTextColor());
		// split("/") of an absolute path yields a leading empty string, so length - 1 is the
		// depth: for /tmp/junit1 the array is ["", "tmp", "junit1"] and two taps of ".." reach
		// "/".
		for (int i = 0; i < this.temporary.getRoot().getPath().split("/").length - 1; i++)
			tapRow(0);
		assertEquals("/", pickerTitle().getText().toString());
		// At "/" there is no parent, so ".." is not offered.
		assertFalse(rows().contains(".."));
		// Assumes the temporary folder lies under /tmp.
		tapRow(rows().indexOf("tmp"));
		assertEquals("/tmp", pickerTitle().getText().toString());
		// Cancelling keeps the missing path stored.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(missing.getPath(), WallpaperStart.preferences().getString("slidePicturesDir", null));
	}

	@Test
	public void folderPickerStartsAtTheStorageRootWithoutAFolderAndListsNothingInAFile() throws IOException
	{
		this.open();
		// An empty path opens the picker at the external storage root; the constructor shows the
		// dialog itself.
		new DirectoryPicker(this.activity, "", null);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), pickerTitle().getText().toString());
		// Given a file rather than a folder, the picker lists no children, only "..".
		new DirectoryPicker(this.activity, this.temporary.newFile("file").getPath(), null);
		assertEquals(List.of(".."), rows());
	}

	private TimePicker openPeriod()
	{
		this.open();
		this.tap("slideTimeout");
		// The dialog's TimePicker is a private field of the preference, read by reflection.
		return (TimePicker) ReflectionHelpers.getField(this.screen.findPreference("slideTimeout"), "timePicker");
	}

	@Test
	public void slidePeriodShowsAndStoresHoursAndMinutes()
	{
		final TimePicker picker = this.openPeriod();
		// With nothing stored, the picker starts at one hour.
		assertEquals(1, (int) picker.getCurrentHour());
		assertEquals(0, (int) picker.getCurrentMinute());
		picker.setCurrentHour(2);
		picker.setCurrentMinute(30);
		press(DialogInterface.BUTTON_POSITIVE);
		// The period is stored in seconds: 2 h 30 min is 2 * 3600 + 30 * 60 = 9000.
		assertEquals(9000, WallpaperStart.preferences().getInt("slideTimeout", 0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zeroSlidePeriodStoresAMinuteAndWarns()
	{
		final TimePicker picker = this.openPeriod();
		picker.setCurrentHour(0);
		picker.setCurrentMinute(0);
		press(DialogInterface.BUTTON_POSITIVE);
		// A zero period is raised to one minute, 60 seconds, and the range warning is toasted.
		assertEquals(60, WallpaperStart.preferences().getInt("slideTimeout", 0));
		assertEquals(this.activity.getString(R.string.timeoutRangeWarning), ShadowToast.getTextOfLatestToast());
	}
}
