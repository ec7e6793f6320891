/*
 * Orders strings by comparing them with letter case ignored, so 'apple' sorts before 'Banana'.
 */
package org.caldato.android.slidepaper.base;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator<String>
{
	@Override
	public final int compare(final String first, final String second)
	{
		return first.compareToIgnoreCase(second);
	}
}
