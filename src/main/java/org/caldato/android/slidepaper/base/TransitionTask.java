/*
 * Fades to the next slide over 26 frames while visible, otherwise marks the change as pending for
 * later.
 */
package org.caldato.android.slidepaper.base;

final class TransitionTask implements Runnable{
	final WallpaperEngine engine;
	TransitionTask(WallpaperEngine engine){
		this.engine=engine;
	}
	@Override
	public final void run() {
		if (engine.visible){
			for (int i=0;i<26;i++){
				engine.alpha=(i/25f);
				engine.draw();
			}
			engine.transition(false);
		}else engine.pendingTransition=true;
	}
}
