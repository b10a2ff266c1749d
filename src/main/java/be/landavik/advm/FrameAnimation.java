/*
 * Cuts a sprite sheet from the img assets into equal frames, builds a timed frame sequence, and
 * asks ActivityHandler to attach or detach its view. The constructor decodes the sheet into
 * frames. loadSequence must run before show, because the handler starts the animation it sets.
 * show turns scene coordinates into layout coordinates in x and y for the handler, and hide posts
 * the removal. release drops the view, drawable and frame references.
 */
package be.landavik.advm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

// ------- フレームアニメーション部品 ----------
public class FrameAnimation {
	private advmActivity activity = null;
	private GameState game;
	/**
	 * Index into gameState.animations, so the handler can release the animation held there before
	 * loading a new one.
	 */
	public int slot;
	public String name;
	public int frameWidth;
	public int frameHeight;
	public ImageView view = null;
	public AnimationDrawable animation = null;
	public Drawable[] frames;
	/**
	 * x and y are layout coordinates written by show and read by the handler when it builds
	 * LayoutParams.
	 */
	public int x;
	public int y;
	/**
	 * True from show until hide.
	 */
	public boolean running;
		
	public FrameAnimation( advmActivity activity, GameState gameState, int index, String name, int frameWidth, int frameHeight ) {
    	this.activity = activity;
    try {
    	running = false;
		this.slot = index;
		this.game = gameState;
		this.name = name;
		// A leading underscore becomes "s_", so "_walk" loads "s_walk.png".
		if ( this.name.startsWith("_") ) {
		    this.name = this.name.replaceFirst("_", "s_");
		}
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
        byte[] bitmapBin = advmActivity.readAsset( this.activity, "img", this.name + ".png" );
        Bitmap bigBitmap = BitmapFactory.decodeByteArray(bitmapBin, 0, bitmapBin.length );
        // Integer division drops partial frames; a 500x200 sheet of 100x100 frames gives 5x2 = 10
        // frames, numbered row by row from 0.
        int framesX = bigBitmap.getWidth() / this.frameWidth;
        int framesY = bigBitmap.getHeight() / this.frameHeight;
        frames = new Drawable[framesX * framesY];
        int frameCnt = 0;
        for ( int y = 0; y < framesY; y++ ) {
	        for ( int x = 0; x < framesX; x++ ) {
	            frames[frameCnt] = new BitmapDrawable(
           			 Bitmap.createBitmap(bigBitmap, x * this.frameWidth, y * this.frameHeight, this.frameWidth, this.frameHeight)
	            );
	            frameCnt++;
	        }
	    }
		view = new ImageView(this.activity);
		view.setVisibility(View.INVISIBLE);
    } catch (Exception ex) {
		DebugLog.log("advmAnim constructor : " + this );
    	DebugLog.log(ex);
		// Rethrown so the handler's load case reports -1 to the VideoPlayer.
		throw ex;
    }
	}
	
	/**
	 * Parses text such as "A,3,B,5" into frame 0 for 240 ms and frame 1 for 400 ms. Each letter,
	 * in either case, picks frames[letter - 'A'], and the number after it is multiplied by 80 to
	 * give milliseconds. Each call builds a new drawable.
	 */
	public void loadSequence(String sequence) {
	// フレームシーケンス解析
	    try {
			animation = null;
		    animation = new AnimationDrawable();
		    int pos = 0;
		    boolean more = true;
		    int frameNo;
		    int frameDelay;
		    String spec = sequence.toUpperCase();
			int len = spec.length();
			while (more) {
				frameNo = spec.charAt( pos++ ) - 'A';
				int st = spec.indexOf( ',', pos ) + 1;
				pos = spec.indexOf( ',', st + 1 );
				// No later comma means this delay runs to the end of the string.
				if ( pos < 0 ) {
					more = false;
					pos = len;	// 最後の部分である（区切り文字がない）
				}
				frameDelay = Integer.parseInt( spec.substring(st, pos) );
				pos++;	// 区切り文字を飛ばす
				animation.addFrame( frames[ frameNo ], frameDelay*80 );
			}
	    } catch (Exception e) {
	    	throw e;
		}
	}

 	public void show( int x, int y, int wait ) {
		running = true;
		// With kinsokuMode and wait both nonzero, a frame whose right edge would pass
		// clipRect's right edge moves to clipRect.x. y then drops by fontSpacing plus
		// textStyle.lineSpacing.
		if ( ( game.kinsokuMode != 0 )
		&&   ( wait != 0 )
		&&   ( ( frameWidth + x ) > ( game.clipRect.x + game.clipRect.width ) ) ) {
			x = game.clipRect.x;
			y = (int)(y + (game.fontSpacing + game.textStyle.lineSpacing));
		}
	
		// Converts to layout coordinates. With scene x 40, x 100 and screenScale 2, the result is 90.
		this.x = game.screenBounds.x + Math.round(x/game.screenScale);
		this.y = game.screenBounds.y + Math.round(y/game.screenScale);
		android.os.Message message = new android.os.Message();
		// what 2 makes the handler attach the view and start the animation.
		message.what = 2;
		message.obj = new GameMessage( activity, game, 2, this );
		activity.handler.sendMessage(message);
	}
	
	public void hide() {
		running = false;
		android.os.Message message = new android.os.Message();
		message.what = 3;
		// what 3 makes the handler hide the view, remove it and stop the animation.
		message.obj = new GameMessage( activity, game, 3, this );
		activity.handler.sendMessage(message);
	}
	
	/**
	 * Clears references only; the handler calls this before it loads a new animation into the same
	 * slot.
	 */
	public void release() {
		this.name = null;
		this.view = null;
		this.animation = null;
		for ( int i=0,max=frames.length;i<max;i++) {
			frames[i] = null;
		}
	}
}
