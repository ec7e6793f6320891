/*
 * Returns a new WallpaperEngine each time the system asks this wallpaper service for an engine.
 */
package org.caldato.android.slidepaper.base;

import android.service.wallpaper.WallpaperService;

public class SlidePaperService extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new WallpaperEngine(this);
	}
}
