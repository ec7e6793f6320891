/*
 * Fetches a new next slide through the engine when the task runs.
 */
package org.caldato.android.slidepaper.base;

final class SlideLoadTask implements Runnable{
	final WallpaperEngine engine;
	SlideLoadTask(WallpaperEngine engine){
		this.engine=engine;
	}
	@Override
	public final void run() {
		engine.prepareNext();
	}
}
