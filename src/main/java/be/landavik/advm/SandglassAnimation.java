/*
 * Builds the looping wait indicator that ActivityHandler shows in case 4 and removes in case 5.
 * The constructor slices s_sandglass.png into 86x22 frames, holds each for 150 ms, and makes the
 * looping drawable the ImageView's background. The view starts invisible. updateLayout sets its
 * position from the current GameState.
 */
package be.landavik.advm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

// ------- 砂時計アニメーション ------------------------------------

public class SandglassAnimation {
	private Activity activity = null;
	public ImageView view;
	public AnimationDrawable animation;
	public Drawable[] frames;
	/**
	 * Set false here and not read in this file.
	 */
	public boolean enabled;

	//  終了待ちアニメーションコンストラクタ
	public SandglassAnimation(Activity activity) {
		this.activity = activity;
		Bitmap bigBitmap = null;
	    try {
	    	this.enabled = false;
			view = new ImageView(this.activity);
			view.setVisibility(View.INVISIBLE);
			animation = new AnimationDrawable();
	        byte[] bitmapBin = advmActivity.readAsset( (advmActivity) activity, "img", "s_sandglass.png" );
	        bigBitmap = BitmapFactory.decodeByteArray(bitmapBin, 0, bitmapBin.length );
		    int maxFrames;
		    int frameWidth;
		    int frameHeight;
		    int framesX;
		    int framesY;
		    int frameCnt;
			frameWidth = 86;
			frameHeight = 22;
			// Frames are taken row by row, so a 258x44 sheet gives 3x2 = 6 frames.
			framesX = bigBitmap.getWidth() / frameWidth;
			framesY = bigBitmap.getHeight() / frameHeight;
			maxFrames = framesX * framesY;
	        frames = new Drawable[maxFrames];
	        frameCnt = 0;
	        for ( int y = 0; y < framesY; y++ ) {
		        for ( int x = 0; x < framesX; x++ ) {
		            frames[frameCnt] = new BitmapDrawable(
           			 	Bitmap.createBitmap(bigBitmap, x*frameWidth, y*frameHeight, frameWidth, frameHeight)
		            );
		            animation.addFrame( frames[frameCnt], 150 );
		            frameCnt++;
		        }
		    }
		    // Looping is set here, so the handler only needs to start and stop the animation.
		    animation.setOneShot(false);
			animation.setVisible(true,false);
			view.setBackgroundDrawable(animation);
	    } catch (Exception e) {
	    	throw e;
    	} finally {
	    	if ( bigBitmap != null ) {
	    		// Runs after slicing or on failure, so the decoded sheet is recycled in both
	    		// cases.
	    		bigBitmap.recycle();
	    	}
	    }
	}
	
    /**
     * Centres the 86x22 view. With viewWidth 480, x is 197. y puts its middle, 11 pixels down, on
     * the middle of screenBounds.
     */
    public void updateLayout(GameState gameState) {
	// 表示位置更新
		view.setLayoutParams( 
			new AbsoluteLayout.LayoutParams( 
				86, 22, 		// 幅、高さ
				( gameState.viewWidth - 86 ) / 2,		// 横位置
				gameState.screenBounds.y + gameState.screenBounds.height / 2 - 11	// 縦位置
			)
		);
    }
	
}
