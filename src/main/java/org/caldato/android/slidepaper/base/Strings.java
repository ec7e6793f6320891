/*
 * Gathers the resource ids the wallpaper engine reads: the default of each setting, from asset use
 * and recursion to cut mode, enlarging and touch change, and the message and hint drawn when no
 * slide can be shown.
 */
package org.caldato.android.slidepaper.base;

/** String resources read by the wallpaper engine */
public final class Strings
{
	public static final int useAssetDefault = R.string.useAssetDefault;
	public static final int recursiveDefault = R.string.recursiveDefault;
	public static final int operationModeDefault = R.string.operationModeDefault;
	public static final int timeoutDefault = R.string.timeoutDefault;
	public static final int cutModeDefault = R.string.cutModeDefault;
	public static final int enlargeDefault = R.string.enlargeDefault;
	public static final int touchChangeDefault = R.string.touchChangeDefault;
	public static final int noSlidesMessage = R.string.noSlidesMessage;
	public static final int noSlidesHint = R.string.noSlidesHint;
}
