/*
 * Drives a slideshow live wallpaper: it holds a current and a next SlideImage from an
 * ImageProvider and cross-fades between them by setting alpha and redrawing. A change starts when
 * the launcher settles on another page (except in "time" mode), after a long vertical touch scrub,
 * or when the UPDATE alarm fires in "time" or "both" mode. Preferences are read at creation and
 * again whenever they change. Deferred work runs as small Runnables on one Handler, and those
 * tasks and UpdateReceiver share visible, pendingTransition and alpha with this class.
 */
package org.caldato.android.slidepaper.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

final class WallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
	final SlidePaperService service;
	final ImageProvider slideManager = new ImageProvider();
	/**
	 * Bound to the thread that constructs the engine; every posted task runs there.
	 */
	final Handler handler = new Handler();
	//
	private final Paint paint = new Paint();
	/**
	 * Starts at -1 so that the first offset report, even 0, is never skipped.
	 */
	private float lastOffset = -1;
	private float offset=0,pageOffset;
	private boolean reachedFirst,reachedLast;
	/**
	 * startSlide is -1 only until the first offset report; slideIndex is the page where the
	 * current slide first appeared.
	 */
	private int startSlide=-1,slideIndex;
	boolean visible=true,pendingTransition;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Fade amount handed to the slides' draw; 0 shows the current slide alone.
	 */
	float alpha;
	//
	private SlideImage currentSlide,nextSlide;
	private boolean activated,rotated;
	private int surfaceWidth,surfaceHeight;
	private String operationMode;
	private int timeout;
	//
	private boolean touchChange;
	private float touchDistance,lastTouchY;
	//
	private final BroadcastReceiver updateReceiver=new UpdateReceiver(this);
	private final Runnable retryTask=new ReloadTask(this),loadTask=new SlideLoadTask(this);
	final Runnable rescanTask=new RescanTask(this);
	private final Runnable transitionTask=new TransitionTask(this);
	WallpaperEngine(SlidePaperService service) {
		// Engine is an inner class of WallpaperService, so it must be built on the service
		// instance.
		service.super();
		this.service=service;
	}
	@Override
	public final void onCreate(SurfaceHolder holder) {
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(16);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		//
		final SharedPreferences sharedPref= service.getSharedPreferences(service.getPackageName()+"_pref",Context.MODE_PRIVATE);
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		//
		slideManager.setAssets(sharedPref.getBoolean("slideUseAsset","true".equals(service.getText(Strings.useAssetDefault))),service.getAssets());
		slideManager.setDirectory(sharedPref.getString("slidePicturesDir",Environment.getExternalStorageDirectory()+"/slide"));
		slideManager.setRecursive(sharedPref.getBoolean("slideRecursive","true".equals(service.getText(Strings.recursiveDefault))));
		operationMode= sharedPref.getString("slideOperationMode",service.getText(Strings.operationModeDefault).toString());
		// The timeout is in seconds, since scheduleAlarm multiplies it by 1000.
		timeout=sharedPref.getInt("slideTimeout",Integer.parseInt(service.getText(Strings.timeoutDefault).toString()));
		slideManager.setOrientation(sharedPref.getString("slideCutMode",service.getText(Strings.cutModeDefault).toString()));
		slideManager.setCropToFit(sharedPref.getBoolean("slideEnlarge","true".equals(service.getText(Strings.enlargeDefault))));
		touchChange=sharedPref.getBoolean("slideTouchChange","true".equals(service.getText(Strings.touchChangeDefault)));
		//
		alarmManager=(AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		alarmIntent= PendingIntent.getBroadcast(service,0,new Intent("org.caldato.android.slidepaper.UPDATE"),0);
		//
		IntentFilter filter =new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addDataScheme("file");
		service.registerReceiver(updateReceiver, filter);
		filter =new IntentFilter();
		filter.addAction("org.caldato.android.slidepaper.UPDATE");
		service.registerReceiver(updateReceiver, filter);
	}
	@Override
	public final void onDestroy() {
		service.unregisterReceiver(updateReceiver);
		service.getSharedPreferences(service.getPackageName()+"_pref",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		// Drops every pending task so that none runs after the slides below are recycled.
		handler.removeCallbacksAndMessages(null);
		if (currentSlide!=null) currentSlide.recycle();
		if (nextSlide!=null) nextSlide.recycle();
	}
	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset,float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		// offset is the page number as a float: xOffset 0.5 with step 0.25 gives page 2.0. A zero
		// or infinite step gives page 0 and a centred pageOffset of 0.5.
		pageOffset= xOffsetStep!=0 && !Float.isInfinite(xOffsetStep) ?xOffset:.5f;
		offset= xOffsetStep!=0 && !Float.isInfinite(xOffsetStep) ?xOffset/ xOffsetStep:0;
		if (lastOffset==offset) return; //only react when the offset changed
		//
		if (startSlide==-1){
			startSlide=slideIndex=(int)offset;
			reachedLast=reachedFirst=false;
		}
		// A slide wider than the surface pans across pages, so it changes only after both edges
		// were reached and the user is back on the page where it appeared; a narrower slide
		// changes on every page.
		final boolean wide=currentSlide==null?false:currentSlide.isWiderThan(surfaceWidth);
		final boolean onChange= !wide || (reachedFirst & wide && reachedLast && startSlide==slideIndex);
		//
		alpha=!"time".equals(operationMode) && onChange?Math.abs(startSlide-offset):0;
		draw();
		// Act only once the launcher settles exactly on a page.
		if(!"time".equals(operationMode) && offset%1==0){
			if (onChange){
				// Landing on another page completes the change; returning to the start page
				// replaces the half-shown next slide with a fresh one.
				if((int)offset!=startSlide) transition(false);
				else prepareNext();
			}
			startSlide=(int)offset;
			reachedFirst|= pageOffset==0; reachedLast|= pageOffset==1;
		}
		lastOffset=offset;
	}
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		// Keys are tested separately. Source and mode changes reload after 10 ms, and a timeout
		// change only restarts the alarm. The other settings affect only later images or touches.
		if ("slideUseAsset".equals(key)){
			slideManager.setAssets(sharedPref.getBoolean("slideUseAsset","true".equals(service.getText(Strings.useAssetDefault))),null);
			scheduleRetry(10);
		}if ("slidePicturesDir".equals(key)){
			slideManager.setDirectory(sharedPref.getString("slidePicturesDir",Environment.getExternalStorageDirectory()+"/slide"));
			scheduleRetry(10);
		}if ("slideRecursive".equals(key)){
			slideManager.setRecursive(sharedPref.getBoolean("slideRecursive","true".equals(service.getText(Strings.recursiveDefault))));
			scheduleRetry(10);
		}if ("slideOperationMode".equals(key)){
			operationMode= sharedPref.getString("slideOperationMode",service.getText(Strings.operationModeDefault).toString());
			scheduleRetry(10);
		}if ("slideTimeout".equals(key)){
			timeout=sharedPref.getInt("slideTimeout",Integer.parseInt(service.getText(Strings.timeoutDefault).toString()));
			scheduleAlarm();
		}if ("slideCutMode".equals(key)){
			slideManager.setOrientation(sharedPref.getString("slideCutMode",service.getText(Strings.cutModeDefault).toString()));
		}if ("slideEnlarge".equals(key)){
			slideManager.setCropToFit(sharedPref.getBoolean("slideEnlarge","true".equals(service.getText(Strings.enlargeDefault))));
		}if ("slideTouchChange".equals(key)){
			touchChange=sharedPref.getBoolean("slideTouchChange","true".equals(service.getText(Strings.touchChangeDefault)));
		}
	}
	@Override
	public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height){
		if (surfaceWidth==width && surfaceHeight==height) return;// nothing new
		surfaceWidth=width;surfaceHeight=height;
		// The first size report triggers the initial load, because images are fetched at surface
		// size.
		if(!activated) {
			activated=true;
			reloadSlides();// current=getImage
		}else{
			// Once set, rotated stays true for every later fetch. The current slide is refitted if
			// possible; failing that, the next slide is refitted and shown at once; otherwise
			// everything reloads.
			rotated=true;
			slideManager.clearBanned();
			if(slideManager.reloadImage(currentSlide,width,height)) {
				draw();prepareNext();
			} else if(slideManager.reloadImage(nextSlide,width,height)) {
				transition(true);
			} else {
				reloadSlides();//current=getImage
				draw();
			}
		}
	}
	@Override
	public final void onTouchEvent(MotionEvent event){
		if (!touchChange) return;//ignore events
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:touchDistance=0;lastTouchY=event.getY();break;
		case MotionEvent.ACTION_MOVE:touchDistance+=Math.abs(lastTouchY-event.getY());lastTouchY=event.getY();break;
		case MotionEvent.ACTION_UP:
			// touchDistance adds up vertical movement in both directions, so an 800 px tall
			// surface needs more than 1600 px of scrubbing.
			if (touchDistance>(surfaceHeight*2))
				handler.post(transitionTask);
			touchDistance=0;
			break;
		}
	}
	@Override
	public final void onVisibilityChanged(boolean isVisible){
		// Assigns visible and tests it in one step; a change deferred while hidden starts on
		// return.
		if (visible=isVisible) {
			if (pendingTransition){
				pendingTransition=false;
				handler.post(transitionTask);
			}//flush pending slide changes
		}
	}
	//
	private void scheduleAlarm() {
		// Cancelling first keeps at most one one-shot alarm pending, and every reload or
		// transition restarts the countdown.
		alarmManager.cancel(alarmIntent);
		if("both".equals(operationMode) || "time".equals(operationMode)){
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+(timeout*1000),alarmIntent);
		}
	}
	/**
	 * Also used as the retry path by ReloadTask, which redraws afterwards.
	 */
	final void reloadSlides(){
		if (currentSlide!=null) currentSlide.recycle();
		currentSlide=slideManager.getImage(surfaceWidth,surfaceHeight,rotated);
		slideManager.markConsumed(currentSlide);
		prepareNext();
		scheduleAlarm();
	}
	final void prepareNext(){
		if (nextSlide!=null) nextSlide.recycle();
		nextSlide=slideManager.getImage(surfaceWidth,surfaceHeight,rotated);
		// When no next image is available, loadTask tries again in 10 seconds.
		if (nextSlide==null) scheduleReload();
	}
	final void transition(boolean force){
		// Records the page where this slide appears, which the wide-slide rule in onOffsetsChanged
		// compares against.
		slideIndex=(int)offset;
		reachedLast=reachedFirst=false;
		if (currentSlide!=null) currentSlide.recycle();
		currentSlide=nextSlide;
		// A forced change skips the fade, so the new slide is drawn at once.
		if (force) draw();
		slideManager.markConsumed(currentSlide);
		nextSlide=slideManager.getImage(surfaceWidth,surfaceHeight,rotated);
		if (nextSlide==null) scheduleReload();
		alpha=0;
		scheduleAlarm();
	}
	final void draw() {
		Canvas c=null;
		final SurfaceHolder s=getSurfaceHolder();
		try {
			// lockCanvas may return null while the surface is not ready; then nothing is drawn or
			// unlocked.
			c=s.lockCanvas();
			if (c!=null) {
				c.save();
				c.drawRect(0,0,c.getWidth(),c.getHeight(),paint);
				if (currentSlide==null){ //information view
					// The shared paint also fills the background, so it goes back to black after
					// the text; the load is retried every 5 seconds while no slide exists.
					paint.setColor(Color.WHITE);
					c.drawText(this.service.getText(Strings.noSlidesMessage).toString(), surfaceWidth/2, Math.min(surfaceWidth/2, surfaceHeight/2),paint);
					c.drawText(this.service.getText(Strings.noSlidesHint).toString(), surfaceWidth/2, Math.min(surfaceWidth/2, surfaceHeight/2)+20,paint);
					paint.setColor(Color.BLACK);
					scheduleRetry(5000);
				}else {
					// While a fade is in progress and a next slide exists, both are drawn, the
					// next one with the negated alpha.
					if (alpha==0 || nextSlide==null) currentSlide.draw(c,surfaceWidth,pageOffset,alpha);
					else{
						currentSlide.draw(c,surfaceWidth,pageOffset,alpha);
						nextSlide.draw(c,surfaceWidth,pageOffset,-alpha);
					}
				}
				c.restore();
			}
		} finally{
			if (c!=null) 	s.unlockCanvasAndPost(c);
		}
	}
	private void scheduleReload(){
		// Removing before posting collapses repeated requests into one pending run.
		handler.removeCallbacks(loadTask);
		handler.postDelayed(loadTask,10000);
	}
	private void scheduleRetry(long time){
		handler.removeCallbacks(retryTask);
		handler.postDelayed(retryTask,time);
	}
}
