package be.landavik.advm;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class AdvmRunner extends Thread {

    private static boolean running;

    boolean      busy;

    private TimerTask  timerTask;

    /** Reference to the parent activity, used for starting activities. */
    public advmActivity activity = null;
    public GameState engine = null;
    public SeekBarState console = null;
    public ConfigDialog gameState = null;
    /** Backlog/log viewer dialog. */
    public advmLog log = null;
    /** Save/load game dialog. */
    public advmSave save = null;
    public advmDraw draw = null;
    public View view = null;
    public AbsoluteLayout layout = null;
    private DownloadThread pending = null;
    private String message = "";

    /**
     * Runs one call command. Arguments come off the stack in reverse order, so the last one pushed
     * is popped first, and callType selects how many are taken. Most commands leave one result,
     * through pushShort or appendItem. A case that breaks before its pushShort leaves no result. A
     * false return is reported to the console at the end of this method.
     */
    private boolean runCommand(int cmd, int callType) {
        boolean ret = true;
        int i = 0;
        int[] par = new int[10];
        String[] str = new String[3];
        String dbMsg = "";
        // Cleared at the start of every command. Only the wait commands 16 and 34 set it again.
        advmActivity.inputWait = false;
        switch (cmd) {
        //00	- 選択スクリーン指定
        case 0:
    		engine.cursorX = popShort();
			pushShort(engine.cursorX);
        	break;
        		
      	//01	- 画像ファイル読み込み
        case 1:
    		str[0] = (String)popValue();
    		i = popShort();
    		ret = loadImage(i, str[0]);
            pushShort(0);
    		break;

        	
        //02	- コピー
        case 2:
        	try {
	            switch (callType) {
	            case 2:	
	                int p0 = popShort();
	                int p1 = popShort();
	                int p2 = popShort();
	                int p3 = popShort();
	                int p4 = popShort();
	                // Pops h, w, v, u, y, x, slot, so the script pushes them as slot, x, y, u, v,
	                // w, h. Source and destination have the same size. For example, x=10 y=20 u=0
	                // v=0 w=32 h=16 gives dst (10,20,42,36) and src (0,0,32,16).
	                int p5 = popShort();
	                int p6 = popShort();
	                dbMsg = "vm_selscr="+engine.cursorX+" sn="+p6+" x="+p5+" y="+p4+" u="+p3+" v="+p2+" w="+p1+" h="+p0;
	                Rect dst = new Rect(p5, p4, p5 + p1, p4 + p0);
	                Rect src = new Rect(p3, p2, p3 + p1, p2 + p0);
		    		engine.canvasLayers[engine.cursorX].drawBitmap(engine.imageSlots[p6].bitmap, src, dst, null);
	            	break;
	            case 1:
	                int p2_ = popShort();
	                int p1_ = popShort();
	                int p0_ = popShort();
	                dbMsg = "vm_selscr="+engine.cursorX+" sn="+p0_+" x="+p1_+" y="+p2_;
		    		engine.canvasLayers[engine.cursorX].drawBitmap(engine.imageSlots[p0_].bitmap, p1_, p2_, null);
	            	break;

	            case 0:
	    			i = popShort();
	                dbMsg = "vm_selscr="+engine.cursorX+" sn="+i;
		    		engine.canvasLayers[engine.cursorX].drawBitmap(engine.imageSlots[i].bitmap, 0, 0, null);
	            	break;
	            	
	            default:
	            	dbMsg = "パラメータエラー : para_type="+callType;
	            	ret = false;
	            	break;
	            }
        	}
        	catch (Exception e) {
        		ret = false;
        	}
		    pushShort(0);
        	break;
      	//03	- 矩形コピー
		case 3:
	        /* par[0]～par[8] は copyRect の引数順 */
            switch (callType) {
		    case 0:
		    	par[5] = popShort();
		    	par[4] = popShort();
		    	par[3] = popShort();
		    	par[8] = popShort();
		    	par[7] = popShort();
		    	par[0] = popShort();
		    	par[6] = 0;
		    	par[2] = par[8];
		    	par[1] = par[7];
		        ret = copyRect(par[0], par[1], par[2], par[3], par[4], par[5], par[6], par[7], par[8]);
		        break;
		    case 1:
		    	par[6] = popShort();
		    	par[5] = popShort();
		    	par[4] = popShort();
		    	par[3] = popShort();
		    	par[8] = popShort();
		    	par[7] = popShort();
		    	par[0] = popShort();
		    	par[2] = par[8];
		    	par[1] = par[7];
		        ret = copyRect(par[0], par[1], par[2], par[3], par[4], par[5], par[6], par[7], par[8]);
		        break;

			case 2:
		        par[8] = popShort();
		        par[7] = popShort();
		        par[6] = popShort();
		        par[5] = popShort();
		        par[4] = popShort();
		        par[3] = popShort();
		        par[2] = popShort();
		        par[1] = popShort();
		        par[0] = popShort();
		        ret = copyRect(par[0], par[1], par[2], par[3], par[4], par[5], par[6], par[7], par[8]);
		        break;

		    default:
		    	dbMsg = "CALL_COPYRECT : パラメーター数エラー";
		    	ret = false;
		    	break;
            }
	        pushShort(0);
			break;
									
		//04	- パッケージファイル読み込み
        case 4:
    		String pack_name = (String)popValue();
    		ret = loadPackageFile(popShort(), pack_name);
			pushShort(0);
    		break;
    		
		//05	- BGM再生
        case 5:
        	int play_loop = 1;  //1:ループ再生/0:1回再生
        	switch (callType) {
            // Falls through, so callType 1 pops the loop flag and then the track. Only a flag of
            // exactly 1 loops. Another callType pops nothing and plays track 0 looped.
            case 1:
        		play_loop = popShort();
            case 0:
            	par[0] = popShort();
            	break;
        	}
        	
			playTrack(par[0], play_loop == 1 ? true : false);
			
            pushShort(0);
    		break;
    		
		//06	- BGM停止
        case 6:
			stopMainSound();
			
            pushShort(0);
    		break;
    		
		//07	- スクリプトファイル読み込み
        case 7:
    		String script_name = (String)popValue();
    		ret = loadScriptFile(popShort(), script_name);
			pushShort(0);
    		break;

    		
		//08	- ＳＥ再生
        case 8:
        	int play_me = 0;  //1:ループ再生/0:1回再生
        	switch (callType) {
            // Falls through as in case 5, but here any nonzero flag loops and the default is a
            // one-shot.
            case 1:
        		play_me = popShort();
            case 0:
            	par[0] = popShort();
            	break;
        	}
        	
			playSe(par[0], play_me == 0 ? false : true);
			
            pushShort(0);
    		break;
    		
		//09	- ＳＥ停止
        case 9:
        	switch (callType) {
            case 1:
            	i = popShort();
            	stopSound(i);

            	break;
        		
            case 0:
  			    stopBackgroundSounds();
            	
            	break;
        	}
        	
            pushShort(0);
    		break;
    		
		//0A	- 文字色の設定
        case 10:
            try { engine.flagSet.textColor = loadColor(callType, engine.flagSet.textColor, "CALL_SETCOLOR"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETCOLOR";
                ret = false;
            }
        	break;

		//0B	- 文字背景色の設定
        case 11:
            try { engine.choiceIndex = loadColor(callType, engine.choiceIndex, "CALL_SETBGCOLOR"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETBGCOLOR";
                ret = false;
            }
        	break;
        	
        case 12:
        	// Popped as height, width, y, x. x and y also become the shake offsets used by cases
        	// 63 and 103.
        	engine.previousScene.height = popShort();
        	engine.previousScene.width = popShort();
        	engine.previousScene.y = popShort();
        	engine.previousScene.x = popShort();
        	engine.shakeX = engine.previousScene.x;
        	engine.shakeY = engine.previousScene.y;
            pushShort(0);
    		break;
    		
		//0D	- ボックス描画       
        case 13:
        	drawRectangle();
            pushShort(0);
    		break;
    		
		//0E	- テキスト出力     
        case 14:
    		str[0] = (String)popValue();
            str[1] = drawText2(str[0]);
            if (engine.skipMode) {
            	addLog(str[0]);
            }
    		appendItem((Object)str[1]);
            break;	

		//0F	- 選択位置指定     
        case 15:
    		par[1] = engine.selectedItem;
    		engine.selectedItem = popShort();
    		pushShort(par[1]);
    		break;	

		//10	- 入力待ち
        case 16:
			advmActivity.inputWait = true;
			i = 0;
			if (callType == 1) i = popShort();
			//毎フレーム実行繰り返し
			while (true) {
				if (advanceFrame() || (engine.retryMax != 0)) break; //フレーム処理
				if (i <= 0) continue;
				if (--i == 0) break;
			}
			pushShort(0);
			break;	

		//11	- VM名取り出し
        case 17:
    		appendItem((Object)engine.vmInfo.vm_name);	
    		break;	

		//12	- 使用パッケージ名取り出し
        case 18:
    		appendItem((Object)engine.soundPlayer.use_name);	
			break;	

		//13	- サブスタックのクリア
        case 19:
            clearSubStack();
            pushShort(0);
    		break;	

		//14	- 拡張パッケージ切り替え
        case 20:
        	String kidoku_name = (String)popValue();
            ret = loadPackage(kidoku_name);
            if (!ret) {
                console.clearMessage("Method : CALL_RECORD");
                console.setMode(102);
                ret = false;
                break;
            }
			pushShort(0);
    		break;	

		//15	- スクリプトファイル変更
        case 21:
    		String script_name2 = (String)popValue();
			// Only the first "_" is replaced, so "_op" becomes "s_op". The pattern is a regex, but
			// "_" has no special meaning in one.
			if (script_name2.startsWith("_")) {
				script_name2 = script_name2.replaceFirst("_", "s_");
			}

			//リクエスト分終わるまで待つ
			if (pending != null) {
				pending.cancel();
				try {pending.join();} catch (Exception e1) {}
				pending.release();
				pending = null;
			}
    		// loadVm and the flag updates below run even when loadScript fails. Only ret records
    		// the failure.
    		ret = loadScript(script_name2);
			saveKidokuData();
            loadVm(script_name2);
            engine.finished = true;
            engine.inputLocked = false;
            pushShort(0);
            break;
			
		//16	- 文字影の色の設定
        case 22:
            try { engine.flagSet.shadowColor = loadColor(callType, engine.flagSet.shadowColor, "CALL_SETSHADOW"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETSHADOW";
                ret = false;
            }
        	break;

		//17	- ログ画面処理
        case 23:
        	log.setActive(true);
	        /* メインスレッドの処理待ち */
            postAndWait(new GameMessage(activity, engine, 7));
	        boolean l_abort = false;
	        while (log.isActive()) {
	            l_abort = advanceFrame();
	            if (l_abort) break;
	        }
	        if (l_abort) break;
            pushShort(0);
            resetVmState();
	        /* メインスレッドで処理後、再開 */
	        postAndWait(new GameMessage(activity, engine, 13));
            break;
            
		//18	- ログ追加のみの実行
        case 24:
    		str[0] = (String)popValue();
            addLog(str[0]);
			pushShort(0);
            break;
            
		//19	- スキップ処理
        case 25:
        	par[0] = popShort();
        	pushShort(engine.skipMode ? 1 : 0);
    		engine.skipMode = (par[0] == 1 ? true : false);
            break;
            
        case 26:
            String date_str = (String)popValue();
            popShort();
            isAvailable(date_str);
            pushShort(0);
            break;
            
		//1B	- パラメータを読み捨てる
        case 27:
        	// Falls through: callType 2 discards 8 values, 1 discards 4 and 0 discards 2. Any
        	// other callType discards none.
        	switch (callType) {
            case 2:
	            popShort();
	            popShort();
	            popShort();
	            popShort();
            case 1:
	            popShort();
	            popShort();
        	case 0:
	            popShort();
	            popShort();
            	break;
        	}
        	
            pushShort(0);
    		break;
    		
		//1C	- パラメータを読み捨てる
        case 28:
        	par[7] = popShort();
        	par[6] = popShort();
        	par[5] = popShort();
        	par[4] = popShort();
        	par[3] = popShort();
        	par[2] = popShort();
        	par[1] = popShort();
            pushShort(0);
    		break;
    		
		//1D	- 文字列長の取得
        case 29:
    		str[0] = (String)popValue();
    		// The length counts characters after escapes are expanded and stripped, not the raw
    		// script string.
    		str[0] = expandEscapes(engine, str[0]);
    		str[0] = stripEscapes(str[0]);
    		pushShort(str[0].length());
    		break;
    		
		//1E	- 文字列の加工
        case 30:
        	int n2 = popShort();
        	int n1 = popShort();
			String s = (String)popValue();
    		s = expandEscapes(engine, s);
    		s = stripEscapes(s);
    		// Requires 0 <= n1 <= n2 <= length, since substring throws otherwise. The end is
    		// exclusive, so "ABCDE" with 1 and 3 gives "BC".
    		s = s.substring(n1, n2);
    		appendItem((Object)s);
	    	break;
	    	
		//1f	- 文字バイト数の取得
        case 31:
    		str[0] = (String)popValue();
    		str[0] = expandEscapes(engine, str[0]);
    		str[0] = stripEscapes(str[0]);
    		try {
	    		// Counts bytes in Shift_JIS, where a full-width character takes 2 bytes and ASCII
	    		// takes 1. For example, "Aあ" gives 3. If encoding fails, 0 is pushed.
	    		byte[] data = str[0].getBytes("SJIS");
	    		int size = data.length;
	    		par[0] = size;
					
    		} catch (Exception e) {
    			ret = false;
    		}
    		pushShort(par[0]);
            break;	

		//20	- ログ出力
        case 32:
    		String data_text = (String)popValue();
			Logger.log(data_text);
            pushShort(0);
    		break;	

		//21	- 取得ステータス取り出し
        case 33:
        	par[0] = 0;
        	if (callType == 1) par[0] = (int)popShort();
        	// A selector other than 0 to 2 leaves par[1] at 0.
        	switch (par[0]) {
        	
        	case 0:
        		par[1] = engine.retryCount;
        		break;
        	case 1:
        		par[1] = engine.retryMax;
        		break;
        	case 2:
        		par[1] = engine.speed;
        		break;
        	}
        	par[2] = findLowestSetBit(par[1]);
        	pushShort(par[2]);
            break;
		//22	- フレーム待ち
        case 34:
        	advmActivity.inputWait = true;
        	par[0] = (int)popShort();
			// A count of 0 or less waits no frames. The loop stops early when advanceFrame returns
			// true.
			for (int i2 = 0; i2 < par[0]; i2++) {
				if (advanceFrame()) break;
			}
        	pushShort(0);
            break;

		//23	- 音量取得処理
        case 35:
        	par[1] = (int)popShort();
        	// The index must be 0 to 2. Any value of 3 or more returns 0 without reading the
        	// table.
        	if (par[1] < 3) {
				par[0] = (int)engine.soundPlayer.snd_vol[par[1]];
        	} else {
        		par[0] = 0;
        	}
	            
        	pushShort(par[0]);
            break;

		//24	- 音量設定処理
        case 36:
        	par[2] = (int)popShort();
        	par[1] = (int)popShort();
        	if (par[1] < 3) {
				// The volume before setSeVolume is read first, so the previous value is returned.
				par[0] = (int)engine.soundPlayer.snd_vol[par[1]];
				setSeVolume(par[1], par[2]);
        	} else {
        		par[0] = 0;
        	}
	        pushShort(par[0]);
            break;

		//25	- 直線描画
        case 37: {
        	int r = popShort();
        	int g = popShort();
        	int b = popShort();
        	int a = popShort();
			// The OR forces the alpha byte to 255, making the line opaque whatever textColor
			// holds.
			engine.paintText.setColor(engine.flagSet.textColor | (255 << 24));
			// Values are popped in reverse, so a and b are the first two pushed and form the start
			// point; g and r form the end point.
			engine.canvasLayers[engine.cursorX].drawLine(a, b, g, r, engine.paintText);

			pushShort(0);
			break;
        }
			
		//26	- 四角描画（外枠のみ）
        case 38:
        	int h38 = popShort();
        	int w38 = popShort();
        	int y38 = popShort();
        	int x38 = popShort();
			// The style stays set on the shared paintText. Case 39 sets FILL again before its own
			// drawing.
			engine.paintText.setStyle(Paint.Style.STROKE);
			engine.paintText.setColor(engine.flagSet.textColor | (255 << 24));
			engine.canvasLayers[engine.cursorX].drawRect(new Rect(x38, y38, x38 + w38, y38 + h38), engine.paintText);

			pushShort(0);
			break;
			
		//27	- 四角描画（塗りつぶし）
        case 39:
        	int h39 = 0;
        	int w39 = 0;
        	int y39 = 0;
        	int x39 = 0;
        	int alpha = 0xff000000;
        	try {
        	switch (callType) {
        	case 1: //アルファ指定あり
        		// The alpha value moves into the top byte, so 128 becomes 0x80000000. It then
        		// falls through to pop the rectangle. Any other callType draws an empty rectangle
        		// at 0,0.
        		alpha = popShort() << 24;
        	case 0:
				h39 = popShort();
				w39 = popShort();
				y39 = popShort();
				x39 = popShort();
            	break;
            	
        	}
			engine.paintText.setStyle(Paint.Style.FILL);
			engine.paintText.setColor(engine.flagSet.textColor | alpha);
			engine.canvasLayers[engine.cursorX].drawRect(new Rect(x39, y39, x39 + w39, y39 + h39), engine.paintText);
			dbMsg = "";
        	} catch (Exception e) {
				dbMsg = "CALL_FILLRECT:\n  x=" + x39 + " y=" + y39 + " w=" + w39 + " h=" + h39 + " alp="+((alpha >> 24) & 0xff)+"  ";
	            ret = false;
        	}	
			pushShort(0);
			break;
			
		//28	- テキスト描画
        case 40:
        	int y40 = popShort();
        	int x40 = popShort();
        	String txt = (String)popValue();
        	drawText3(engine,engine.canvasLayers[engine.cursorX], txt, engine.previousScene, engine.flagSet, x40, y40, false, 0, false);
			pushShort(0);
			break;
			
		//29	- 画面初期化・画像領域指定
        case 41:
        	switch (callType) {
        	case 0:
		    	clearDraw();
		    	
            	break;
        	case 1:
            	engine.nextScene.height = popShort();
            	engine.nextScene.width = popShort();
            	engine.nextScene.y = popShort();
            	engine.nextScene.x = popShort();
		    	clearDraw();
		        // nextScene holds the popped area only during the clearDraw call above. It is then
		        // reset to 0,0,640,480.
		        engine.nextScene.set(0,0,640,480);
            	break;
        	}
		    pushShort(0);
            break;	
            
        
            
		//32	- 画像ファイル名の取り出し
        case 50:
        	int x50 = popShort();
    		appendItem((Object)engine.imageSlots[x50].fileName);
			break;	
            
		//33	- パラメータを読み捨てる
        case 51:
        	par[0] = popShort();
			pushShort(0);
            break;
            
		//34	- 画像クリア
        case 52:
        	int z50 = popShort();
        	// Dropping the bitmap reference lets its memory be reclaimed. The gc call below is
        	// only a hint.
        	engine.imageSlots[z50].fileName = "";
            engine.imageSlots[z50].bitmap = null;
		    
            pushShort(0);
  			System.gc();
            break;
            
		//35	- データ同期登録変更
        case 53:
        	int	n53 =  popShort();
        	ret = syncPlayData(n53);
    		
            pushShort(0);
            break;
            
		//36	- スタック情報初期化
        case 54:
            resetVmState();
            pushShort(0);
            break;
            
		//37	-  特殊フラグ設定（ｂ）
        case 55:
	        /* 指定フラグの取り出し */
        	par[0] = (int)popShort();
        	/* フラグ取り出し */
        	pushShort(engine.flagSet.flagB);
	        /* フラグ設定 */
        	engine.flagSet.flagB = par[0];
            break;

		//38	-  特殊フラグ設定（ｃ）
        case 56:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.flagSet.flagC);
	        /* フラグ設定 */
			engine.flagSet.flagC = par[0];
            break;
            
		//39	-  特殊フラグ設定（ｄ）
        case 57:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.flagSet.flagD);
	        /* フラグ設定 */
			engine.flagSet.flagD = par[0];
            break;
            
		//3B	- データ保存時間取り出し
        case 59:
        	int d3B = popShort();
        	try {
		        str[0] = getSaveTime(d3B);
		        appendItem((Object)str[0]);
        	} catch (Exception e) {
            	ret = false;
            }
            break;

		//3C	- システムメッセージの出力
        case 60:
        	String s3C_0 = (String)popValue();
        	int n3C_1 = popShort();
      		enqueueMessage(s3C_0, n3C_1);
      		appendItem((Object)"");
            break;
		//3D	  mpg再生
        case 61:
			int h = popShort();
			int w = popShort();
			String file = (String)popValue();
			int no = popShort();
            VideoPlayer player = new VideoPlayer(w, h, no, file);
	        /* メインスレッドの処理待ち */
            postAndWait(new GameMessage(activity, engine, 1, player));
	        int result = player.getPlayResult();
	        boolean l_abort61 = false;
	        // A result of 0 means playback continues, and a negative result marks a failure. An
	        // abort from advanceFrame skips the result.
	        while (result == 0) {
	            l_abort61 = advanceFrame();
	            if (l_abort61) break;
	            result = player.getPlayResult();
	        }
	        if (l_abort61) break;
            if (result < 0) {
            	dbMsg = "no="+no+" file="+file+" w="+w+" h="+h+"\n";
            	ret = false;
            }

            pushShort(0);
            break;
		//3E	- ＧＩＦアニメ操作
        case 62:
        	String seq = "";
        	int n = 0;
            seq  = (String)popValue();
            n = popShort();
            if (engine.sceneLayers[n] == null) {
            	ret = false;
            	dbMsg = "anim[" + n + "] = null";
            } else {
                try { engine.sceneLayers[n].setSequence(seq); }
                catch (Exception ex) {
                	ret = false;
                	dbMsg = "no="+n+" seq=["+seq+"]\n"+ex.getClass().toString()+"\n"+ex.getMessage();
                }
            }
            pushShort(0);
            break;
            
            
		//3F	- ＧＩＦアニメ表示
        case 63:
        	int x63 = 0;
        	int y63 = 0;
        	int no63 = 0;
        	int time63 = 1;
        switch (callType) {
	        case 1:
	        	y63 = popShort();
	        	x63 = popShort();
	        	time63 = popShort();
	        	no63 = popShort();
                // The shake offsets are added only when time is 1. callType 0 places the animation
                // at the offsets with time 1. Any other callType shows slot 0 at 0,0.
                if (time63 == 1) {
                	x63 += engine.shakeX;
                	y63 += engine.shakeY;
                }
                break;
	        case 0:
	        	no63 = popShort();
                x63 = engine.shakeX;
                y63 = engine.shakeY;
                break;
	        }

            engine.sceneLayers[no63].show(x63, y63, time63);

            pushShort(0);
            break;
            
		//40	- ＧＩＦアニメ削除
        case 64:
	        /* 指定アニメーション */
        	int n64 = popShort();
            engine.sceneLayers[n64].dispose();
            pushShort(0);
            break;
            
		//41	- 指定レコードのデータ情報取り出し
        case 65:
	        par[0] = (int)popShort();
	        par[1] = getSaveFlag(par[0]);
	        pushShort(par[1]);
	        
	        if (par[1] < 0) ret = false;
            break;

		//42	- レコードのクリア
        case 66:
        	int x66 = popShort();
            ret = clearUserData(x66);
            pushShort(0);
            break;

		//43	- データ保存
        case 67:
        	// Kidoku data is written before every save, whatever the callType.
        	saveKidokuData();
        	switch (callType) {
            //06	- 部分保存
        	case 1:
	        	par[3] = (int)popShort();
	        	par[2] = (int)popShort();
	        	par[1] = (int)popShort();
	        	par[0] = (int)popShort();
	        	ret = saveUserDataPart(par[0], par[1], par[2], par[3]);
            	break;

            //05	- 指定レコードに
            case 0:
	        	par[0] = (int)popShort();
	        	ret = saveUserData(par[0]);
            	break;
            	
        	}
        	
            pushShort(0);
            break;
			
		//44	- データ読み込み
        case 68:
        	switch (callType) {
        	case 1:
	        	par[3] = (int)popShort();
	        	par[2] = (int)popShort();
	        	par[1] = (int)popShort();
	        	par[0] = (int)popShort();
        		ret = loadUserDataPart(par[0], par[1], par[2], par[3]);
            	break;

            //08	- 指定レコードデータ読み込み
            case 0:
            	saveKidokuData();
                par[0] = (int)popShort();
                String zoomName;
            	try {
	            	zoomName = loadUserData(par[0]);
            	} catch (Exception e) {
            		ret = false;
                    break;
            	}
            	long oldVersion = engine.vmInfo.vm_ver;
            	/* 使用パッケージが異なる場合、アンロード/ロードする */
            	if (!engine.soundPlayer.use_name.equals(zoomName) && !zoomName.equals("")) {
            		boolean isSuccess = loadPackage(zoomName);
            		if (!isSuccess) {
                        console.setMode(102);
                        ret = false;
                        break;
                    }
                    useJar();
                    
            	}
        	    /* VMの生成 */
        	    if (!engine.initialized) {
        	        if (!loadScript(engine.vmInfo.vm_name)) {
            	        ret = false;
                        break;
        	        }
        	        /* VMを読み込み */
                    loadVm(engine.vmInfo.vm_name);
                    engine.inputLocked = oldVersion == engine.vmInfo.vm_ver;
                    engine.finished = true;
        	    }
            	break;
        	}
        	
            pushShort(0);
            break;

		//45	- スピード設定
        case 69:
	        par[0] = popShort();
	        /* 変数取り出し */
	        pushShort(engine.animSpeed);
	        /* スピード設定 */
            engine.animSpeed = par[0];
	        break;

		//46	- フラグ設定/取得
        case 70:
	        /* 指定フラグの取り出し */
        	int id = popShort();
            // Each byte holds 8 flags, so id 19 is byte 2, bit 3. id must not be negative. The bit
            // is always set here and never cleared; the old bit is returned.
            int block = id/8;
            int bit = id % 8;
	        /* フラグ取り出し */
            int flgv = engine.graphicsHelper.flgs[block] & 0xff;
            int prev = (flgv >> bit) & 0x01;
	        /* フラグ設定 */
            flgv = flgv | (0x01 << bit);
            engine.graphicsHelper.flgs[block] = (byte)flgv;
	        /* 変数に設定 */
            pushShort(prev);
            break;

		//47	- 停止
        case 71:
        	int time = popShort();
        	// Exits only once initialized is true or running is false. While loading, it sleeps
        	// again for the same time; otherwise it polls every 50 ms.
        	while (true) {
        		try { sleep(time); } catch (Exception e) { }
        		if (engine.initialized) break;
        		if (engine.loading) continue;
        		if (!running) break;
        		time = 50;
        	}
            pushShort(0);
            break;
            
        case 72:
        	/* 変数取り出し */
        	par[0] = popShort();
        	par[1] = engine.counter;
			engine.counter = par[0];
			// fadeOut is 2 only for this clearDraw call and is left at 1 afterwards.
			engine.fadeOut = 2;
			clearDraw();
			engine.fadeOut = 1;
	        /* 以前の値を返す */
        	pushShort(par[1]);
			break;
			
		//49	- 音量設定
        case 73:
        	/* 変数取り出し */
        	par[0] = popShort();
        	// The first pop is the sound volume and the second is the music volume, so the script
        	// pushes music before sound.
        	par[1] = popShort();
			engine.musicVolume = par[1];
			engine.soundVolume = par[0];
			engine.fadeOut = 2;
			clearDraw();
			engine.fadeOut = 1;
            pushShort(0);
			break;
        	
		//4a	- バイブレーションオン
        case 74:
        	vibrate();
            pushShort(0);
            break;

		//4b	- バイブレーションオフ
        case 75:
        	cancelVibrate();
            pushShort(0);
            break;

        case 76:
        	switch (callType) {
        	//01	- 同期リクエスト
        	case 1:
            	String sync_name = (String)popValue();
            	// The package must exist as "<name>.pkg". use_name changes before the sync, and a
            	// failing sync is ignored.
            	boolean is_exist = advmActivity.fileExists(sync_name+".pkg");
            	if (is_exist) {
        			engine.soundPlayer.use_name = sync_name;
        			try {advmActivity.syncPackage(sync_name);} catch (Exception e6) {}
            	} else {
                    console.clearMessage("Method : CALL_SYNCPACKAGE");
                    console.setMode(102);
                    ret = false;
                    break;
            	}
            	break;
        	case 0:
        		ret = useJar();
        		break;
        			
        	}

        	
            pushShort(0);
            break;	
            
		//4d	- HTTPリクエスト
        case 77:
        	String url = (String)popValue();
			String encoded_name = url;
			String encoded_folder = engine.scriptName;
			// The address splits at the last slash, so "data/a.txt" gives folder "data" and name
			// "a.txt". Without a slash the folder is the current script name.
			int encoded_slash_position = url.lastIndexOf("/");
			if (encoded_slash_position < 0) {			//スラッシュなし。
				encoded_name = url;
				encoded_folder = engine.scriptName;
			} else {
				encoded_name =   url.substring(encoded_slash_position + 1);
				encoded_folder = url.substring(0, encoded_slash_position);
			}
			DownloadThread download = new DownloadThread(activity, engine, encoded_folder, encoded_name, 0L, true);
			download.start();
			boolean l_vm_delay = false;
			while (true) {
				// Frames keep running until the download reaches phase 5. If advanceFrame returns
				// true, the download is cancelled and the loop stops.
				if (download.getPhase() == 5) break;
				l_vm_delay = advanceFrame();
				if (l_vm_delay) {
					download.cancel();
					break;
				}
			}
			String data_string = "";
        	try {
        		int status = download.getResponseCode();
                // Only a 200 response is decoded as Shift_JIS. Any other status returns an empty
                // string, and release always runs.
                if (status == 200) {
                	data_string = new String(download.getData(), "Shift_JIS");	
                }
        	} catch (Exception e9) {
                console.clearMessage("Method : CALL_HTTPREQUEST");
                console.clearMessage("Error : 文字列に変換できませんでした。");
                console.setMode(100);
                data_string = "";
                ret = false;
        	} finally { download.release(); }
    		appendItem((Object)data_string);
            break;	
            
		//4e	- 文字列→数値変換
        case 78:
        	String numstring = (String)popValue();
        	try {
            	// Surrounding spaces are trimmed. If the text does not parse, nothing is pushed
            	// and ret becomes false.
            	int value = Integer.parseInt(numstring.trim());
            	pushShort(value);
    		} catch (Exception ex) {
    			console.clearMessage("Method : CALL_PARSENUMBER");
                console.clearMessage("Error : 数値に変換できません  [" + numstring + "]");
                console.setMode(100);
                ret = false;
    		}

            break;
            
          	
		//4f	- URLボタン
        case 79:
    		String jump_url = (String)popValue();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump_url));
            activity.startActivity(intent);
            // Polls every 50 ms and stops once loading is false or initialized is true.
            while (true) {
            	if (engine.loading == false) break;
            	if (engine.initialized) break;
            	try {sleep(50);} catch (Exception e){}
            }
            resetVmState();
    		pushShort(0);
            break;
            
          	
		//50	- 一時停止
        case 80:
        	pauseEngine();
        	pushShort(0);
            break;          	
          	
		//51	- 一時停止解除
        case 81:
        	resumeEngine();
        	pushShort(0);
            break;          	

		//52	- 乱数
        case 82:
        	int random_max = 0;
        	par[0] = popShort();
        	if (par[0] > 0) {
	        	// The mask gives 0 to 32767, and the remainder gives 0 to max-1. For example, max
	        	// 6 with 32767 gives 1. A max of 0 or less returns 0.
	        	par[1] = engine.random.nextInt() & 0x7fff;
	        	par[2] = par[1] % par[0];
	        	random_max = par[2];
        	} else {
        		random_max = 0;
        	}
        	pushShort(random_max);
    		break;
    		
		//53	- 入力ロック
        case 83:
        	pushShort(engine.inputLocked ? 1 : 0);
    		break;

          	
		//54	- 時間取得処理（日時）
        case 84:
        	Calendar calendar = Calendar.getInstance();
    		Date date = calendar.getTime();
    		engine.startTime = date.getTime();
        	pushShort(0);
    		break;

		//55	- 時間取得処理（差分）
        case 85:
        	long nowTime = Calendar.getInstance().getTime().getTime();
        	long diff = nowTime - engine.startTime;
        	
        	// The int mask widens to the long 0xffffffffffff8000, so it tests bits 15 to 63. Any
        	// diff of 32768 ms or more, and any negative diff, becomes 32767. For example, 1500
        	// stays 1500 and 40000 becomes 32767.
        	if ((diff & 0xffff8000) != 0) diff = 32767;
        	pushShort((short)diff);
    		break;
    		        	
		//56	- 文字色の直接指定
        case 86:
            try { engine.spriteFlags.textColor = loadColor(callType, engine.spriteFlags.textColor, "CALL_SETLTXTCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLTXTCOL";
                ret = false;
            }
        	break;

		//57	- 文字背景色の直接指定
        case 87:
            try { engine.fadeCount = loadColor(callType, engine.fadeCount, "CALL_SETLBGCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLBGCOL";
                ret = false;
            }
        	break;

		//58	- 文字影の色の直接指定
        case 88:
        try { engine.spriteFlags.shadowColor = loadColor(callType, engine.spriteFlags.shadowColor, "CALL_SETLSHDCOL"); }
        	catch (Exception e) {
        		dbMsg = "CALL_SETLSHDCOL";
                ret = false;
        	}
        	break;
        	
		//59	- 特殊フラグ設定（ｂ）
        case 89:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
        	pushShort(engine.spriteFlags.flagB);
	        /* フラグ設定 */
        	engine.spriteFlags.flagB = par[0];
            break;

		//5a	-  特殊フラグ設定（ｃ）
        case 90:
        	par[0] = popShort();
            pushShort(engine.spriteFlags.flagC);
			engine.spriteFlags.flagC = par[0];
            break;
            
		//5b	-  特殊フラグ設定（ｄ）
        case 91:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.spriteFlags.flagD);
	        /* フラグ設定 */
			engine.spriteFlags.flagD = par[0];
            break;
            
		//5c	- テキスト表示スピード指定
        case 92:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.textSpeed);
	        /* フラグ設定 */
			engine.textSpeed = par[0];
            break;

          	
		//5D	- 重ね合わせ設定
        case 93: {
        	int d = popShort();
        	int c = popShort();
        	int b = popShort();
        	int a = popShort();
            engine.overlayScene.set(a,b,c,d);
            pushShort(0);
            break;
        }
            
		//5e	- テキストタイトル色の直接指定
        case 94:
            try { engine.fadeStep = loadColor(callType, engine.fadeStep, "CALL_SETLTITCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLTITCOL";
                ret = false;
            }
            break;
            
		//5f	- テキスト枠色の直接指定
        case 95:
            try { engine.fadeMax = loadColor(callType, engine.fadeMax, "CALL_SETLFRMCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLFRMCOL";
                ret = false;
            }
            break;
            
		//60	- 重ね合わせ画像指定
        case 96:
        	str[0] = (String)popValue();
        	
        	engine.overlayBitmap = str[0];
            
            pushShort(0);
    		break;
            
            
		//61	- 文字入力 記録付き
        case 97:
    		str[0] = (String)popValue();
            str[1] = inputText(str[0]);
    		appendItem((Object)str[1]);
            break;	  
            
		//62	- 文字変換（大文字化）
        case 98:
    		str[0] = (String)popValue();
			str[1] = str[0].toUpperCase();
    		appendItem((Object)str[1]);
            break;	  
            
		//63	- 文字変換（小文字化）
        case 99:
    		str[0] = (String)popValue();
			str[1] = str[0].toLowerCase();
    		appendItem((Object)str[1]);
            break;
            
        case 100:
    		appendItem((Object)"");
            break;
            
        case 101:
    		appendItem((Object)"");
            break;
            
        case 102:
    		appendItem((Object)"");
            break;
            
        case 103:
        	if (callType == 0) {
		        pushShort(engine.shakeX);
        	} else {
		        pushShort(engine.shakeY);
        	}
	        break;
	        
		//68	- 各種フラグ取得処理
    case 104:
    	boolean b104 = false;
    	switch (callType) {
    	case 0:
    		// Tests bit 19 (0x80000) and returns a boolean. Selectors 3 and 4 push shorts instead,
    		// and any other selector returns nothing.
    		b104 = ((engine.retryCount & 0x80000) != 0) ? true : false;
	        appendBool(b104);
    		break;
    	case 1:
    		b104 = ((engine.retryMax & 0x80000) != 0) ? true : false;
	        appendBool(b104);
    		break;
    	case 2:
	        appendBool(engine.saveDone);
    		break;
    	case 3:
            pushShort(engine.stage);
	        break;
    	case 4:
            pushShort(engine.chapter);
	        break;
    	}

        break;
    	
		//69	- ディレイ取得処理
    case 105:
        // Read-and-clear: the tick count is returned and then restarted from 0.
        pushShort(engine.tick);
        engine.tick = 0;
        break;
        
    case 108:
    	appendItem(readValue(popShort()));
        break;

		//80	- データ入力
        case 128:
        	/* 変数取り出し */
        	par[1] = popShort();
        	/* 変数取り出し */
        	par[0] = popShort();
	        inputStrings(par[0], par[1]);
            pushShort(0);
            break;
            
        case 129:
        	engine.needsRedraw = true;
            pushShort(0);
            break;
            
		//83	- 詳細画面処理
        case 131:
        	gameState.setActive(true);
	        /* メインスレッドの処理待ち */
            postAndWait(new GameMessage(activity, engine, 6, callType == 0 ? 0 : 1));
	        boolean l_advmState = false;
	        while (gameState.isActive()) {
	            l_advmState = advanceFrame();
	            if (l_advmState) break;
	        }
	        if (l_advmState) break;
            pushShort(0);
	        /* メインスレッドで処理後、再開 */
	        postAndWait(new GameMessage(activity, engine, 13));
            break;
            
		//84	- セーブ・ロード画面処理
        case 132:
	        save.setActive(true);
            /* メインスレッドで処理開始 */
	        postAndWait(new GameMessage(activity, engine, 9, callType, 0));
	        boolean l_saveState_skip = false;
	        while (save.isActive()) {
	            l_saveState_skip = advanceFrame();
	            if (l_saveState_skip) break;
	        }
	        if (l_saveState_skip) break;
	        int l_saveState_no = save.getSelectedSlot();
    		/* ロード選択時の処理 */
    		if (callType == 1 && l_saveState_no >= 0) {
	            saveKidokuData();
	            String saveName;
            	try {
	                saveName = loadUserData(l_saveState_no);
	            } catch (Exception e) {
	            	ret = false;
	                break;
	            }
	            long oldVersion = engine.vmInfo.vm_ver;
	            if (!engine.soundPlayer.use_name.equals(saveName) && !saveName.equals("")) {
	                boolean isSuccess = loadPackage(saveName);
	                if (!isSuccess) {
	                    console.clearMessage("Method : CALL_RECORD");
	                    console.setMode(102);
	                    ret = false;
	                    break;
	                }
	                useJar();
	            }
	            if (!loadScript(engine.vmInfo.vm_name)) {
	            	ret = false;
	                break;
	            }
	            loadVm(engine.vmInfo.vm_name);
	            engine.inputLocked = oldVersion == engine.vmInfo.vm_ver;
	            engine.finished = true;
    		}
	        pushShort(0);
	        resetVmState();
	        /* メインスレッドで処理後、再開 */
	        postAndWait(new GameMessage(activity, engine, 13));
	        break;

		//85	- ステータスの設定
		case 133:
			par[0] = popShort();
			// The second pop is the command number, so the script pushes the command before its
			// value.
			i = popShort();
			postCommand(i, par[0]);
		    pushShort(0);
			break;
			
		//86	- スクリーン表示倍率の取得
		case 134:
			pushShort(activity.displayScale);
            break;
            
		
		default:
			// cmd must be within callNames, since it indexes that array directly.
			Logger.log("  " + callNames[cmd] + " --- [no command]");
			break;
        }
        // A failed command is reported only if the console is not already in error mode. Mode 100
        // is set only if the mode is still 0, so a mode 102 set earlier by a case is kept.
        if (!ret && !console.isErrorMode()) {
            console.clearMessage("Method : call");
            console.clearMessage("No. = "+cmd+" ("+callNames[cmd]+")");
            console.clearMessage(dbMsg);
            if (console.getMode() == 0) console.setMode(100);
        }
        return ret;
    }
}
