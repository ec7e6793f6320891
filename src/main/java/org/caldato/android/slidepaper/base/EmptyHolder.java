/*
 * Declares an empty final class with no members.
 */
package org.caldato.android.slidepaper.base;

public final class EmptyHolder
{
}
