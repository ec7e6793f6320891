/*
 * Asks the engine's image provider to reload its list of images.
 */
package org.caldato.android.slidepaper.base;

final class RescanTask implements Runnable{
	final WallpaperEngine engine;
	RescanTask(WallpaperEngine engine){
		this.engine=engine;
	}
	@Override
	public final void run() {
		engine.slideManager.reload();
	}
}
