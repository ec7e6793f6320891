package org.caldato.android.slidepaper.base;

import java.util.Comparator;

/**
 * Orders folder names ignoring case, so "beta" sorts between "Alpha" and "Gamma".
 */
final class CaseInsensitiveComparator implements Comparator
{
	@Override
	public final int compare(final Object object1, final Object object2)
	{
		final String first = (String) object1;
		final String second = (String) object2;

		return first.compareToIgnoreCase(second);
	}
}
