/*
 * Lets the user pick a slide period as hours and minutes on a 24-hour time picker and stores it in
 * seconds. The dialog opens at the persisted value, or at a default parsed from a string resource.
 * On OK it saves the choice clamped to between one minute and one day, with a warning toast
 * whenever it clamps.
 */
package org.caldato.android.slidepaper.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

public class TimePickerPreference extends DialogPreference
{
	private TimePicker timePicker;

	public TimePickerPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public TimePickerPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView()
	{
		this.timePicker = new TimePicker(this.getContext());
		this.timePicker.setIs24HourView(true);

		final int defaultTimeout = Integer.parseInt(this.getContext().getText(StringResources.DEFAULT_TIMEOUT).toString());
		final int periodSec = this.getPersistedInt(defaultTimeout);
		// Seconds are split into hours and minutes, so 5400 seconds shows as 1:30.
		final int periodMin = periodSec / 60;
		final int hours = periodMin / 60;

		this.timePicker.setCurrentHour(hours);
		this.timePicker.setCurrentMinute(periodMin % 60);

		return this.timePicker;
	}

	@Override
	public void onDialogClosed(final boolean positiveResult)
	{
		if (positiveResult && this.isPersistent())
		{
			final int minutes = this.timePicker.getCurrentHour().intValue() * 60 + this.timePicker.getCurrentMinute().intValue();
			// 2:15 is stored as 8100 seconds; 0:00 gives 0, which is raised to 60 with a warning.
			int ret = minutes * 60;

			if (ret < 60)
			{
				ret = 60;
				Toast.makeText(this.getContext(), StringResources.TIMEOUT_RANGE_WARNING, Toast.LENGTH_SHORT).show();
			}
			else
				if (ret > 86400)
				{
					ret = 86400;
					Toast.makeText(this.getContext(), StringResources.TIMEOUT_RANGE_WARNING, Toast.LENGTH_SHORT).show();
				}

			this.persistInt(ret);
		}
	}
}
