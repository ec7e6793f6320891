/*
 * Receives the directory path confirmed in the directory picker.
 */
package org.caldato.android.slidepaper.base;

public interface PathCallback
{
	public void onPathSelected(String path);
}
