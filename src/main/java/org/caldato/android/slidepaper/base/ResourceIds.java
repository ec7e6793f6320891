/*
 * Holds a fixed resource id for the preference screen.
 */
package org.caldato.android.slidepaper.base;

public final class ResourceIds
{
	/** Preference screen resource */
	public static final int PREFERENCES_RES = 2130903040;
}
