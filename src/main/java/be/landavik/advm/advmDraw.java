package be.landavik.advm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that shows engine frames and turns key and touch input into engine flag bits.
 */
public class advmDraw extends SurfaceView implements SurfaceHolder.Callback {
	private GameState engine = null;
	private boolean surfaceReady = false;
	private boolean drawPending = false;
	
	public advmDraw(Context context, GameState e) {
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		getHolder().addCallback(this);
		
		engine = e;
	}
	
	/**
	 * Always marks a frame as pending. If the surface does not exist yet, only the mark is kept,
	 * and surfaceCreated draws the frame later.
	 */
	public void drawFrame() {
		drawPending = true;
		
		if(surfaceReady) {
			Canvas canvas = getHolder().lockCanvas();
			
			int sx = engine.nextScene.x;
			int sy = engine.nextScene.y;
			int sw = engine.nextScene.width;
			int sh = engine.nextScene.height;
			
			Rect source = new Rect(sx, sy, sx + sw, sy + sh);
			Rect destination = new Rect(0, 0, 640, 480);
			
			// Case 2 falls through into case 1, so it clears the screen to black and also draws
			// the sprite. Any other value draws neither.
			switch(engine.fadeOut) {
			case 2:
				canvas.drawRGB(0, 0, 0);
			case 1:
				engine.canvasMain.drawBitmap(engine.spriteBitmaps[engine.counter], source, source, null);
			default:
			}
			
			// Divides by engine.volume, the same factor onTouchEvent multiplies touch coordinates
			// by.
			float ox = engine.soundVolume / engine.volume;
			float oy = engine.musicVolume / engine.volume;
			
			Rect offset = new Rect((int) ox, (int) oy, (int) ox + engine.currentScene.width, (int) oy + engine.currentScene.height);
			
			// The fixed 640x480 rect and the scaled offset rect are handed to drawBitmap as its
			// source and destination arguments.
			canvas.drawBitmap(engine.bufferC, destination, offset, null);
			
			getHolder().unlockCanvasAndPost(canvas);
			
			drawPending = false;
			// Set to 1 after each posted frame, so the black clear of case 2 happens only on a
			// frame that sets it to 2 again.
			engine.fadeOut = 1;
		}
		
	}
	
	// Swipe direction from the touch-down point: 0 none, 1/2 vertical, 3/4 horizontal
	private int determineDirection(int sx, int sy) {
		// Distances are measured from the touch-down point that ACTION_DOWN stores in sceneIndex
		// and frameIndex.
		int nx = sx - engine.sceneIndex;
		if(nx < 0) {
			nx = -nx;
		}
		int ny = sy - engine.frameIndex;
		if(ny < 0) {
			ny = -ny;
		}
		
		int delta = sx - engine.sceneIndex;
		int major;
		int minor;
		int direction;
		if(nx < ny) {
			delta = sy - engine.frameIndex;
			minor = nx;
			major = ny;
			direction = 1;
		} else {
			minor = ny;
			major = nx;
			direction = 3;
		}
		
		// A swipe needs at least 96 along the major axis and at most 48 across it. dx=120, dy=-30
		// gives 4 and dx=-120 gives 3. dy=100, dx=40 gives 2.
		if(major >= 96 && minor <= 48) {
			if(delta >= 0) {
				direction++;
			}
		} else {
			direction = 0;
		}
		
		return direction;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key sets one bit in both delayCount and option and writes 15 to one palette slot.
		// onKeyUp must clear the same bit and slot pair.
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				engine.delayCount |= 0x1000;
				engine.option |= 0x1000;
				engine.palette[12] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				engine.delayCount |= 0x8000;
				engine.option |= 0x8000;
				engine.palette[15] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.delayCount |= 0x2000;
				engine.option |= 0x2000;
				engine.palette[13] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.delayCount |= 0x4000;
				engine.option |= 0x4000;
				engine.palette[14] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				engine.delayCount |= 0x10000;
				engine.option |= 0x10000;
				engine.palette[16] = 15;
				return true;
				
			// Keys not handled here return false so the framework still receives them.
			default:
				return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				engine.delayCount &= ~0x1000;
				engine.option &= ~0x1000;
				engine.palette[12] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				engine.delayCount &= ~0x8000;
				engine.option &= ~0x8000;
				engine.palette[15] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.delayCount &= ~0x2000;
				engine.option &= ~0x2000;
				engine.palette[13] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.delayCount &= ~0x4000;
				engine.option &= ~0x4000;
				engine.palette[14] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				engine.delayCount &= ~0x10000;
				engine.option &= ~0x10000;
				engine.palette[16] = -1;
				return true;
				
			default:
				return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen coordinates are scaled by engine.volume before they are stored.
		int nx = (int) (event.getX() * engine.volume);
		int ny = (int) (event.getY() * engine.volume);
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				engine.pendingSave = false;
				engine.delayCount |= 0x80000;
				engine.option |= 0x80000;
				engine.palette[19] = 15;
				engine.stage = nx;
				engine.chapter = ny;
				engine.sceneIndex = nx;
				engine.frameIndex = ny;
				// Resetting tick lets this touch detect a new swipe direction.
				engine.tick = 0;
				break;
				
			case MotionEvent.ACTION_UP:
				engine.pendingSave = true;
				engine.delayCount &= ~0x80000;
				engine.option &= ~0x80000;
				engine.palette[19] = -1;
				engine.stage = nx;
				engine.chapter = ny;
				// tick is fixed by the first move that qualifies and stays fixed until the next
				// ACTION_DOWN.
				if(engine.tick == 0) {
					engine.tick = determineDirection(nx, ny);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				engine.stage = nx;
				engine.chapter = ny;
				if(engine.tick == 0) {
					engine.tick = determineDirection(nx, ny);
				}
				break;
				
			// Cancel and outside events change no engine state.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			default:
		}
		
		
		// Always returns true, so move and up events keep arriving after the down event.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DebugLog.log("---surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DebugLog.log("---surfaceCreated");
		
		surfaceReady = true;
		// Draws a frame that was requested while the surface did not exist.
		if(drawPending) {
			drawFrame();
			drawPending = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLog.log("---surfaceDestroyed");
		
		// From here until the surface is created again, drawFrame only sets the pending mark.
		surfaceReady = false;
	}
}
