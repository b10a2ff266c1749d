/*
 * Carries out, on the handler's thread, the view and dialog work that game code posts as Android
 * Messages. Each Message carries a GameMessage in obj, and msg.what picks the case that casts
 * payload and reads arg1 and arg2. The cases attach and detach views on
 * advmActivity.runner.layout, start and stop frame and sandglass animations, open dialogs, change
 * flags and show toasts. An exception in any case is caught and passed to DebugLog, and the
 * finally block then clears the GameMessage's pending flag.
 */
package be.landavik.advm;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

// -------------- メッセージハンドラ定義 ---------------------------------
class ActivityHandler extends Handler {
	/**
	 * Owning activity; supplies redrawScene, flagIndexMap and the toast field used below.
	 */
	final advmActivity activity;
	
	ActivityHandler(advmActivity activity) {
		this.activity = activity;
	}
	
	@Override public void handleMessage(Message msg) {
		GameMessage message = null;
    	try {
    		// The sender sets msg.what and stores a GameMessage in obj; the case chosen decides
    		// what type payload must have.
    		message = (GameMessage) msg.obj;
			GameState gameState = message.game;
    		switch (msg.what) {

    		case 0:
    			// メッセージボックス表示
    			DialogController dialog = (DialogController) message.payload;
    			// arg1 is handed to show as the slot, which mode 5 uses when it saves.
    			dialog.show( message.arg1 );    				
    			break;
    			
    		case 1: {
    			// アニメ読み込み
				VideoPlayer player = (VideoPlayer) message.payload;
				try {
					// An animation already in this slot is released before the new sprite sheet is
					// decoded, so the old frame references are dropped first.
					if ( gameState.animations[player.slot] != null ) {
						gameState.animations[player.slot].release();
						System.gc();
					}
					gameState.animations[player.slot] = new FrameAnimation(
						message.activity, 
						message.game, 
						player.slot, 
						player.name, 
						player.frameWidth,
						player.frameHeight
					);
					// The requesting VideoPlayer gets 1 on success and -1 if the constructor or
					// the release throws.
					player.setResult( 1 );
    			} catch (Exception e) {
    				player.setResult( -1 );
    			}
				break;
			}
    		case 2: {
				FrameAnimation anim = (FrameAnimation) message.payload;
				// Loops the drawable built by loadSequence, so loadSequence has to run before
				// FrameAnimation.show posts this case.
				anim.animation.setOneShot(false);
				anim.animation.setVisible(true,false);
				anim.view.setBackgroundDrawable(anim.animation);
				// anim.x and anim.y were already divided by screenScale in show(), so the frame size is
				// divided here too. For example, 200x100 at screenScale 2.0 becomes 100x50.
				anim.view.setLayoutParams(
					new AbsoluteLayout.LayoutParams(
						(int)(anim.frameWidth/gameState.screenScale), 
						(int)(anim.frameHeight/gameState.screenScale), anim.x, anim.y
					)
				);
				advmActivity.runner.layout.addView(anim.view);
				anim.animation.start();
				anim.view.setVisibility(View.VISIBLE);				
				break;
			}

    		case 3: {
				// Undoes case 2; clearing the background detaches the drawable from the view.
				FrameAnimation anim = (FrameAnimation) message.payload;
				anim.view.setVisibility(View.INVISIBLE);
				advmActivity.runner.layout.removeView(anim.view);
				anim.animation.stop();
				anim.view.setBackgroundDrawable(null);
				break;
			}
				
    		case 4: {
    		    // 砂時計アニメーション表示
				ImageView sandglass = gameState.sandglassAnimation.view;
				// addView throws if the view already has a parent, so every case 4 needs a case 5
				// before the next one.
				advmActivity.runner.layout.addView(sandglass);
				gameState.sandglassAnimation.animation.start();
				sandglass.setVisibility(View.VISIBLE);
				break;
			}
    		case 5: {
    		    // 砂時計アニメーション消去
    			if ( gameState != null ) {
					ImageView sandglass = gameState.sandglassAnimation.view;
					advmActivity.runner.layout.removeView(sandglass);
					sandglass.setVisibility(View.INVISIBLE);
					gameState.sandglassAnimation.animation.stop();
 				}
				break;
			}
    		case 6: {
    			int mode = message.arg1;
    			// arg1 is passed through as the config dialog mode.
    			advmActivity.runner.configDialog.showDialog( mode );
    			break;
			}
    		case 7: {
    			// Case 8 reverses this: it hides and removes the log view and marks it inactive.
    			advmActivity.runner.layout.addView(advmActivity.runner.log);
    			advmActivity.runner.log.show();
    			break;
    		}
    		case 8: {
				advmActivity.runner.log.setVisibility(View.INVISIBLE);
				advmActivity.runner.layout.removeView(advmActivity.runner.log);
				// Redraws after the log view is removed, so the scene under it is painted again.
				activity.redrawScene(gameState);
    			advmActivity.runner.log.setActive(false);
    			break;
    		}
    		case 9: {
    			advmActivity.runner.layout.addView(advmActivity.runner.save);
    			// The save screen mode is set from arg1 only after the view is attached.
    			advmActivity.runner.save.setMode( message.arg1 );
    			break;
    		}
    		case 10: {
				advmActivity.runner.save.setVisibility(View.INVISIBLE);
				advmActivity.runner.layout.removeView(advmActivity.runner.save);
				activity.redrawScene(gameState);
				advmActivity.runner.save.clearAdapter();
    			advmActivity.runner.save.setActive( false );
    			break;
    		}
    		case 13: {
    			advmActivity.runner.draw.requestFocus();
    			break;
    		}
    		case 14: {
    			// フラグの状態変更
    			int flagId = message.arg1;
    			boolean value = ( message.arg2 == 1 );
    			// arg1 is a flag id mapped through flagIndexMap. arg2 of 1 sets the flag and any
    			// other value clears it, so arg1 12 with arg2 0 stores false at
    			// flags[flagIndexMap[12]].
    			advmActivity.flags[ activity.flagIndexMap[flagId] ] = value;
    			break;
    		}
    		case 15:
    			DownloadThread dl = (DownloadThread) message.payload;
    			dl.showErrorDialog();
    			break;
    		case 100: {
    			// トースト表示
    			activity.toast = null;
    			System.gc();
    			// payload is the text and arg1 the duration passed to makeText; the old toast
    			// reference is dropped before the new toast is built.
    			activity.toast = Toast.makeText( message.activity, (String) message.payload, message.arg1 );
    			activity.toast.setGravity( Gravity.CENTER, 0, 0 );
    			activity.toast.show();
    			break;
    		}
    		}	
    		
    	} catch (Exception e) {
    		DebugLog.log(e);
    		DebugLog.log( "handleMessage: arg1=" + message.arg1 + " arg2=" + message.arg2 + " what=" + msg.what );
    		DebugLog.log( "cls:" + e.getClass() );
    		DebugLog.log( "msg:" + e.getMessage() );
    	} finally {
    		// Runs after every case, including a failed one, so pending turns false once handling
    		// ends.
    		message.pending = false;
    	}
	}
}
