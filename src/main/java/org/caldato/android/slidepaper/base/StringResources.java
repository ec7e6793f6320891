/*
 * Resource ids for the time picker's default period and its out-of-range warning.
 */
package org.caldato.android.slidepaper.base;

/** String resources read by the time picker preference */
public final class StringResources
{
	public static final int DEFAULT_TIMEOUT = R.string.timeoutDefault;
	public static final int TIMEOUT_RANGE_WARNING = R.string.timeoutRangeWarning;
}
