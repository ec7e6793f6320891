/*
 * Reloads the engine's current and next slides, then redraws the wallpaper.
 */
package org.caldato.android.slidepaper.base;

final class ReloadTask implements Runnable{
	final WallpaperEngine engine;
	ReloadTask(WallpaperEngine engine){
		this.engine=engine;
	}
	@Override
	public final void run() {
		engine.reloadSlides();
		engine.draw();
	}
}
