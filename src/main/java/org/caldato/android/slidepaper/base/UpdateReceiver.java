/*
 * Handles the engine's UPDATE broadcast by fading to the next slide, or deferring the change while
 * hidden, and turns media scanner broadcasts into one delayed rescan.
 */
package org.caldato.android.slidepaper.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UpdateReceiver extends BroadcastReceiver{
	final WallpaperEngine engine;
	UpdateReceiver(WallpaperEngine engine){
		this.engine=engine;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action= intent.getAction();
		if("org.caldato.android.slidepaper.UPDATE".equals(action)){
			if (engine.visible){
				for (int i=0;i<26;i++){
					engine.alpha=(i/25f);
					engine.draw();
				}
				engine.transition(false);
			}else engine.pendingTransition=true;
		}
		if(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
			// Removing before posting restarts the 30 second delay, so a burst of scan events
			// leads to a single rescan.
			engine.handler.removeCallbacks(engine.rescanTask);
			engine.handler.postDelayed(engine.rescanTask,30000);
		}
	}
}
