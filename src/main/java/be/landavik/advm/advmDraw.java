/*
 * Surface view that shows the engine's frame and turns key and touch input into engine state.
 * drawFrame copies the flushRect region of the active screen bitmap onto canvasMain, then draws
 * mainBitmap's 640x480 top-left area onto the surface at the scroll offset. If no surface exists,
 * it only marks the draw as pending, and surfaceCreated replays it. Key and touch handlers set or
 * clear bits in rawKeyState and pendingKeyPresses and arm or reset keyRepeatTimers slots. A
 * touch-down records a start point, and later moves or the release classify it into
 * engine.gesture.
 */
package be.landavik.advm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class advmDraw extends SurfaceView implements SurfaceHolder.Callback {
	private GameState engine = null;
	/**
	 * True from surfaceCreated until surfaceDestroyed; lockCanvas is only called while it is set.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set on each drawFrame and cleared once a frame is posted, so a draw requested while no
	 * surface exists runs when one is created.
	 */
	private boolean drawPending = false;
	
	public advmDraw(Context context, GameState e) {
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		// Surface lifecycle callbacks come to this view, so it knows when drawing is possible.
		getHolder().addCallback(this);
		
		engine = e;
	}
	
	public void drawFrame() {
		drawPending = true;
		
		if(surfaceReady) {
			Canvas canvas = getHolder().lockCanvas();
			
			int sx = engine.flushRect.x;
			int sy = engine.flushRect.y;
			int sw = engine.flushRect.width;
			int sh = engine.flushRect.height;
			
			Rect source = new Rect(sx, sy, sx + sw, sy + sh);
			Rect destination = new Rect(0, 0, 640, 480);
			
			// The cases fall through: mode 2 clears the surface to black and then also does mode
			// 1's copy, while any other mode skips both. drawMode is then reset to 1, so the clear
			// happens only for the frame that asked for it.
			switch(engine.drawMode) {
			case 2:
				canvas.drawRGB(0, 0, 0);
			case 1:
				// Source and destination rects are the same, so the flushRect region is copied in
				// place without scaling.
				engine.canvasMain.drawBitmap(engine.screenBitmaps[engine.activeScreen], source, source, null);
			default:
			}
			
			// Divides by engine.screenScale, the same factor onTouchEvent multiplies touch coordinates
			// by.
			float ox = engine.scrollOffsetX / engine.screenScale;
			float oy = engine.scrollOffsetY / engine.screenScale;
			
			// The drawn area keeps the screenBounds size. For example, scrollOffsetX 60,
			// screenScale 1.5 and width 960 place the image at x 40 to 1000.
			Rect offset = new Rect((int) ox, (int) oy, (int) ox + engine.screenBounds.width, (int) oy + engine.screenBounds.height);
			
			canvas.drawBitmap(engine.mainBitmap, destination, offset, null);
			
			getHolder().unlockCanvasAndPost(canvas);
			
			drawPending = false;
			engine.drawMode = 1;
		}
		
	}
	
	// Swipe direction from the touch-down point: 0 none, 1/2 vertical, 3/4 horizontal
	private int determineDirection(int sx, int sy) {
		// Distances are measured from the touch-down point that ACTION_DOWN stores in touchStartX
		// and touchStartY.
		int nx = sx - engine.touchStartX;
		if(nx < 0) {
			nx = -nx;
		}
		int ny = sy - engine.touchStartY;
		if(ny < 0) {
			ny = -ny;
		}
		
		int delta = sx - engine.touchStartX;
		int major;
		int minor;
		int direction;
		// The larger displacement picks the axis, and a tie counts as horizontal; delta keeps the
		// signed displacement along the chosen axis.
		if(nx < ny) {
			delta = sy - engine.touchStartY;
			minor = nx;
			major = ny;
			direction = 1;
		} else {
			minor = ny;
			major = nx;
			direction = 3;
		}
		
		// A swipe needs at least 96 along the axis and at most 48 across it. The increment marks a
		// positive delta, giving up 1, down 2, left 3, right 4. Example: a start of (100,100) and
		// a current point of (100,220) give ny 120, nx 0 and delta +120, so the result is 2.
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
		// Each key sets one bit in both rawKeyState and pendingKeyPresses and writes 15 to one
		// keyRepeatTimers slot.
		// onKeyUp must clear the same bit and slot pair.
		switch(keyCode) {
			// Each bit matches its timer index: up is 0x1000 (bit 12), left 0x2000 (bit 13), right
			// 0x4000 (bit 14), down 0x8000 (bit 15), and select 0x10000 (bit 16).
			case KeyEvent.KEYCODE_DPAD_UP:
				engine.rawKeyState |= 0x1000;
				engine.pendingKeyPresses |= 0x1000;
				engine.keyRepeatTimers[12] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				engine.rawKeyState |= 0x8000;
				engine.pendingKeyPresses |= 0x8000;
				engine.keyRepeatTimers[15] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.rawKeyState |= 0x2000;
				engine.pendingKeyPresses |= 0x2000;
				engine.keyRepeatTimers[13] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.rawKeyState |= 0x4000;
				engine.pendingKeyPresses |= 0x4000;
				engine.keyRepeatTimers[14] = 15;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				engine.rawKeyState |= 0x10000;
				engine.pendingKeyPresses |= 0x10000;
				engine.keyRepeatTimers[16] = 15;
				return true;
				
			// Unhandled keys return false, so other handlers still receive them.
			default:
				return false;
		}
	}

	/**
	 * Undoes onKeyDown for the same key: it clears both bits and writes -1 to the timer slot, a
	 * value no press writes.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				engine.rawKeyState &= ~0x1000;
				engine.pendingKeyPresses &= ~0x1000;
				engine.keyRepeatTimers[12] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				engine.rawKeyState &= ~0x8000;
				engine.pendingKeyPresses &= ~0x8000;
				engine.keyRepeatTimers[15] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.rawKeyState &= ~0x2000;
				engine.pendingKeyPresses &= ~0x2000;
				engine.keyRepeatTimers[13] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.rawKeyState &= ~0x4000;
				engine.pendingKeyPresses &= ~0x4000;
				engine.keyRepeatTimers[14] = -1;
				return true;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				engine.rawKeyState &= ~0x10000;
				engine.pendingKeyPresses &= ~0x10000;
				engine.keyRepeatTimers[16] = -1;
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * A touch is treated as a held key on bit 19 (0x80000) with timer slot 19, from down until up.
	 * The method always returns true, so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen coordinates are scaled by engine.screenScale before they are stored.
		int nx = (int) (event.getX() * engine.screenScale);
		int ny = (int) (event.getY() * engine.screenScale);
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				engine.touchReleasePending = false;
				engine.rawKeyState |= 0x80000;
				engine.pendingKeyPresses |= 0x80000;
				engine.keyRepeatTimers[19] = 15;
				engine.touchPosX = nx;
				engine.touchPosY = ny;
				engine.touchStartX = nx;
				engine.touchStartY = ny;
				// Resetting gesture lets this touch detect a new swipe direction.
				engine.gesture = 0;
				break;
				
			case MotionEvent.ACTION_UP:
				engine.touchReleasePending = true;
				engine.rawKeyState &= ~0x80000;
				engine.pendingKeyPresses &= ~0x80000;
				engine.keyRepeatTimers[19] = -1;
				engine.touchPosX = nx;
				engine.touchPosY = ny;
				// gesture is fixed by the first move that qualifies and stays fixed until the next
				// ACTION_DOWN.
				if(engine.gesture == 0) {
					engine.gesture = determineDirection(nx, ny);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				engine.touchPosX = nx;
				engine.touchPosY = ny;
				if(engine.gesture == 0) {
					engine.gesture = determineDirection(nx, ny);
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			default:
		}
		
		
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DebugLog.log("---surfaceChanged");
	}

	/**
	 * Replays a frame requested while no surface existed, so the latest image appears as soon as
	 * the surface is ready.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DebugLog.log("---surfaceCreated");
		
		surfaceReady = true;
		if(drawPending) {
			drawFrame();
			drawPending = false;
		}
	}

	/**
	 * After this call, drawFrame only records requests until a new surface is created.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLog.log("---surfaceDestroyed");
		
		surfaceReady = false;
	}
}
