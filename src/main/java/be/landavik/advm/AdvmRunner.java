package be.landavik.advm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jp.co.fandc.dragonsraid_trial.R;

/**
 * Runs the script VM on its own thread, with the shared drawing state kept in engine. The flag
 * running is static, so every runner in the process sees the same value.
 */
public class AdvmRunner extends Thread {

	private static boolean running;

	public static String[] commandNames = {
  		"", "CMD_ADD", "CMD_SUB", "CMD_MUL", "CMD_DIV", "CMD_MOD",
  		"CMD_MIN", "CMD_INC", "CMD_DEC", "CMD_EQ", "CMD_NE",
  		"CMD_GT", "CMD_GE", "CMD_LT", "CMD_LE", "CMD_POP",
  		"CMD_RET", "CMD_PUSH_NUM", "CMD_PUSH_STR", "CMD_PUSH_VAR_BOOL", "CMD_PUSH_VAR_NUM",
  		"CMD_PUSH_VAR_STR", "CMD_POP_VAR_BOOL", "CMD_POP_VAR_NUM", "CMD_POP_VAR_STR", "CMD_JMP",
  		"CMD_JPF", "CMD_JPT", "CMD_CALL", "CMD_FUNC", "CMD_RET_N",
  		"CMD_PUSH_LOCAL", "CMD_CODE", "CMD_DATA", "CMD_DUP", "CMD_NOT",
  		"CMD_OR", "CMD_XOR", "CMD_AND", "CMD_EXIT", "CMD_SWAP",
  		"未定義", "未定義", "未定義", "未定義", "未定義",
  		"未定義", "CMD_LOCAL", "CMD_LOAD", "CMD_LOAD1", "CMD_LOAD2",
  		"CMD_LOAD3", "CMD_LOAD4", "CMD_LOADM2", "CMD_LOADM3", "CMD_LOADM4",
  		"CMD_STORE", "CMD_STORE1", "CMD_STORE2", "CMD_STORE3", "CMD_STORE4",
  		"CMD_STOREM2", "CMD_STOREM3", "CMD_STOREM4",
  		"", "", "", "", "", "", "", "", "", "" };
	public static String[] callNames = {
		"CALL_SELECTSCREEN",	"CALL_LOADIMAGE", "CALL_DRAWIMAGE", "CALL_COPYRECT", "CALL_LOADBGM",		/* 0〜4 */
		"CALL_PLAYBGM", "CALL_STOPBGM", "CALL_LOADSE", "CALL_PLAYSE", "CALL_STOPSE",	/* 5〜9 */
		"CALL_SETCOLOR", "CALL_SETBGCOLOR", "CALL_SETCLIP", "CALL_CLEARCLIP", "CALL_PRINT",		/* 10〜14 */
		"CALL_SETSPEED", "CALL_KEYWAIT", "CALL_GETVMNAME", "CALL_GETPKGNAME", "CALL_CLEARLOG",	/* 15〜19 */
		"CALL_LOADPACKAGE", "CALL_CHANGE", "CALL_SETSHADOW", "CALL_SHOWLOG", "CALL_APPENDLOG",	/* 20〜24 */
		"CALL_ENABLELOG", "CALL_LOADALPHA", "CALL_ALPHAIMAGE", "CALL_ALPHARECT", "CALL_STRLEN",/* 25〜29 */
		"CALL_SUBSTR", "CALL_STRWIDTH", "CALL_DEBUG", "CALL_GETKEY", "CALL_WAITFRAME",	/* 30〜34 */
		"CALL_GETVOLUME", "CALL_SETVOLUME", "CALL_DRAWLINE", "CALL_DRAWRECT", "CALL_FILLRECT",	/* 35〜39 */
		"CALL_DRAWSTRING", "CALL_FLUSHGRAPHICS", "CALL_SAVEVARIABLES", "CALL_LOADVARIABLES", "CALL_SAVEBOOLEANS",	/* 40〜44 */
		"CALL_LOADBOOLEANS", "CALL_SAVENUMBERS", "CALL_LOADNUMBERS", "CALL_SAVESTRINGS", "CALL_LOADSTRINGS",	/* 45〜49 */
		"CALL_GETIMAGENAME", "CALL_GETALPHANAME", "CALL_FREEIMAGE", "CALL_FREEALPHA", "CALL_CLEARKEY",	/* 50〜54 */
		"CALL_SETLINESPACING",  "CALL_SETLETTERSPACING", "CALL_SETFONTSTYLE", "CALL_CLEARVARIABLES", "CALL_GETTIMESTAMP",	/* 55〜59 */
		"CALL_SETSOFTLABEL", "CALL_LOADANIMATION", "CALL_SETANIMATION", "CALL_STARTANIMATION", "CALL_STOPANIMATION",			/* 60〜64 */
		"CALL_CHECKDATA",  "CALL_CLEARDATA", "CALL_SAVEDATA", "CALL_LOADDATA", "CALL_SETLINEBREAK",	/* 65〜69 */
		"CALL_CHECKPOINT","CALL_SLEEPMS", "CALL_SETACTIVESCR", "CALL_SETSCROFFS", "CALL_STARTVIBRATOR",	/* 70〜74 */
		"CALL_STOPVIBRATOR","CALL_SYNCPACKAGE","CALL_HTTPREQUEST", "CALL_PARSENUMBER", "CALL_LAUNCHBROWSER",	/* 75〜79 */
		"CALL_STARTSANDGLASS","CALL_STOPSANDGLASS","CALL_RANDOM", "CALL_ISLOADING", "CALL_RESETTIMER",	/* 80〜84 */
		"CALL_READTIMER","CALL_SETLTXTCOL","CALL_SETLBGCOL", "CALL_SETLSHDCOL", "CALL_SETLSPCV",	/* 85〜89 */
		"CALL_SETLSPCH","CALL_SETLTXTSTYLE","CALL_SETLKINSOKU", "CALL_SETLCLIP", "CALL_SETLTITCOL",	/* 90〜94 */
		"CALL_SETLFRMCOL","CALL_SETLTITSTR","CALL_INPUTTEXT", "CALL_STRUPPER", "CALL_STRLOWER",	/* 95〜99 */
		"CALL_GETCARDID","CALL_GETSERIALID","CALL_GETBASEDIR", "CALL_GETCURSOR", "CALL_GETTOUCH",	/* 100〜104 */
		"CALL_GETGESTURE", "", "", "CALL_ISPLAYINGSE", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "CALL_INPUTNAME", "CALL_BACKKEYGET", "", "CALL_SETTING", "CALL_RECORD", "CALL_ENABLEBUTTON",
		"CALL_RESIGNMONTHLYACCOUNT", "", "", "", "", "", ""
	};

	// Fields
	public advmActivity activity = null;
	public GameState engine = null;
	public DialogController console = null;
	public ConfigDialog gameState = null;
	public advmLog log = null;
	public advmSave save = null;
	public advmDraw draw = null;
	public View view = null;
	public AbsoluteLayout layout = null;
	private DownloadThread pending = null;
	private Timer ticker;
	private TimerTask timerTask;
	private String message = "";
	boolean busy;

	public AdvmRunner(advmActivity act,String name) {
		super(name);

		// Holds a label for the current construction stage. It is appended to the rethrown
		// exception's message, so a failure can be traced to the allocation that was in progress.
		String step = "";
   		activity = act;
        try {
            // Resets the static flag for all runners. It is only set back to true by beginFrame.
            running = false;

            engine = new GameState();
            engine.initialized = false;
            engine.loading = false;
            engine.needsRedraw = false;
            engine.scriptName = activity.getString(R.string.base_url);
            engine.fadeOut = 2;
            engine.fadeType = 0;
            engine.messageQueue = new Vector<>(100,10);
            engine.lastKey = 0;
            Calendar date = Calendar.getInstance();
            Date dt = date.getTime();
            engine.startTime = dt.getTime();
            engine.waitCounter = 0;
            advmActivity.sharedTable = new Hashtable<>();

            // Maps each line-breaking character to a category: 1 for noLineStartChars, 2 for
            // noLineEndChars. drawText3 reads these categories. A character in both arrays ends up
            // as 2, because the second loop overwrites the first.
            engine.variables = new Hashtable<>(advmActivity.noLineStartChars.length+advmActivity.noLineEndChars.length);
            for (int i = 0; i < advmActivity.noLineStartChars.length; i++)
                engine.variables.put(new Character(advmActivity.noLineStartChars[i]),new Integer(1));
            for (int i = 0; i < advmActivity.noLineEndChars.length; i++)
                engine.variables.put(new Character(advmActivity.noLineEndChars[i]),new Integer(2));

            engine.currentScene = new Region();
            engine.volume = 1.0f;
            engine.paintMain = new Paint();
    		engine.paintMain.setAntiAlias(true);
    		engine.paintMain.setTextAlign(Paint.Align.LEFT);
    		engine.paintMain.setTextSize(22);
            engine.paintText = new Paint();
            engine.cursorY = 22;
            engine.offsetX = engine.paintMain.getFontSpacing();
            // ascent() is negative, so offsetY is the distance from the top of a line to its
            // baseline. Adding it to ypos puts the top of the text at ypos.
            engine.offsetY = - engine.paintMain.ascent();
            // On three specific Build.MODEL values, the baseline is raised by 4 px.
            if("IS01".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            } else if("IS03".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            } else if("IS05".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            }
            engine.cursorX = 0;
            engine.flagSet.letterSpacing = 0;
            engine.flagSet.lineSpacing = 4;
            engine.flagSet.flags = 0;
            engine.flagSet.textColor = 0x00ffffff;
            engine.flagSet.shadowColor = 0x00000000;
            engine.choiceIndex = 0x00606060;

            engine.selectedItem = 3;
            engine.skipMode = true;
            engine.choices = new Vector<>(200,1);
            engine.spriteFlags.letterSpacing = 0;
            engine.spriteFlags.lineSpacing = 4;
            engine.spriteFlags.flags = 0;
            engine.spriteFlags.textColor = 0;
            engine.spriteFlags.shadowColor = 0x00dddddd;
            engine.fadeMax = 0x00ffffff;
            engine.fadeCount = 0x00999999;
            engine.fadeStep = 0x00ffffff;
            step = "data.main_img = Bitmap.createBitmap(SCR_W,SCR_H,Bitmap.Config.ARGB_8888);";
            // The main buffer keeps alpha (ARGB_8888). The three 640x480 layers below are RGB_565
            // and have no alpha channel.
            engine.bufferC = Bitmap.createBitmap(640,480,Bitmap.Config.ARGB_8888);
            engine.canvasMain = new Canvas(engine.bufferC);
            for (int i=0;i<3;i++) {
                step = "data.sub_img["+new Integer(i).toString()+"] = Bitmap.createBitmap(SCR_W,SCR_H,Bitmap.Config.ARGB_565);";
            	engine.spriteBitmaps[i] = Bitmap.createBitmap(640,480,Bitmap.Config.RGB_565);
                engine.canvasLayers[i] = new Canvas(engine.spriteBitmaps[i]); 
            }
            engine.overlayBitmap = Bitmap.createBitmap(640,240,Bitmap.Config.ARGB_8888);
            engine.canvasOverlay = new Canvas(engine.overlayBitmap);
            for (int i=0;i<5;i++) {
                engine.imageSlots[i] = new ImageEntry();
            }
            // The wall image, the s_pictogram.png glyph sheet and the sandglass view are loaded
            // only when an activity instance exists. Otherwise this constructor leaves bufferA,
            // bufferB and mainView unassigned. drawText3 needs bufferB for private-use glyphs.
            if (advmActivity.instance!=null) {
        		byte[] buf;
        		buf = advmActivity.readAsset(activity,"img","s_wall.png");
        		engine.bufferA = BitmapFactory.decodeByteArray(buf,0,buf.length);
                step = "data.button_img = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),icon_img));";
                step = "data.emoji_img = BitmapFactory.decodeStream(own.getResources().getAssets().open(\"img/s_pictogram.png\"));";
        		buf = advmActivity.readAsset(activity,"img","s_pictogram.png");
        		engine.bufferB = BitmapFactory.decodeByteArray(buf,0,buf.length);
                for (int i=0;i<3;i++)
                	engine.sceneLayers[i] = null;
                step = "data.sandglass = new advmSandglass(own);";
                engine.mainView = new SandglassAnimation(activity);
            }
            engine.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            for (int i=0;i<3;i++) {
                 engine.mediaPlayers[i] = new MediaPlayer();
                engine.flagSets[i] = new StateFlags();
            }
            engine.vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        catch(Exception e) {
            // Rethrown as a checked exception that the constructor does not declare
            throw sneakyThrow(new Exception(e.getClass().toString()+"\n"+e.getMessage()+"\n"+step,e));
        }
    }

	private void enqueueMessage(String txt, int i) {
		GameMessage	msg;

		msg = new GameMessage(this.activity,this.engine,100,txt,i);
		this.appendItem(msg);
	}

	/**
	 * Any failure, such as an index outside the queue, is ignored, and the queue is left
	 * unchanged.
	 */
	private void replaceItem(Object cmdval,int i) {
		try {
			engine.messageQueue.setElementAt(cmdval,i);
		} catch (Exception e) {}
	}
	private void appendItem(Object s) {
		engine.messageQueue.addElement(s);
	}

	/**
	 * Booleans are queued as Short 1 or 0, not as Boolean.
	 */
	private void appendBool(boolean x) {
		short	n;
		if (x) { n = 1; }
		else { n = 0; }
		engine.messageQueue.addElement(new Short(n));
	}

	// Pops a colour given either as a "#RRGGBB" string (mode 0) or as three numbers (mode 1),
	// pushes a result value in its place and returns the colour as 0xRRGGBB.
	private int popColor(int mode, int defaultColor, String where) {
		int blue = 0;
		try {
			int green;
			int red;
			switch (mode) {
				case 0:
				{
					// Reads the six hex digits after the last '#'. For example, "#FF8000" gives
					// red 0xFF, green 0x80 and blue 0x00.
					String str = (String) popValue();
					int pos = str.lastIndexOf('#');
					if (pos < 0) {
						pos = str.length();
					} else {
						pos++;
					}
					String hex = str.substring(pos, pos + 6);
					red = Integer.valueOf(hex.substring(0, 2), 16);
					green = Integer.valueOf(hex.substring(2, 4), 16);
					blue = Integer.valueOf(hex.substring(4, 6), 16);
					break;
				}
				case 1:
					// The components are popped in reverse, so the script must push red, then
					// green, then blue.
					blue = popShort();
					green = popShort();
					red = popShort();
					break;
				default:
					green = 0;
					red = 0;
					break;
			}
			// Adding MIN_VALUE sets the top bit, so toHexString always returns 8 digits and keeps
			// the leading zeros. For example, 0x00FF80 becomes "8000ff80", and digits 2 to 8 give
			// "00ff80". This works only for colours up to 0xFFFFFF.
			String defaultText = "#" + Integer.toHexString(Integer.MIN_VALUE + defaultColor).substring(2, 8);
			// The result pushed back matches the mode: a "#RRGGBB" string for mode 0, and the
			// number 0 otherwise.
			if (mode == 0) {
				appendItem(defaultText);
			} else {
				pushShort(0);
			}
			return blue | (green << 8 | red << 16);
		} catch (Exception e) {
			// Reports where the failure happened, then rethrows the same exception.
			console.print(where);
			console.print(e.getClass().toString());
			console.print(e.getMessage());
			console.pause(100);
			throw e;
		}
	}

    public static float drawText3(GameState gs,Canvas scr,String str,Region data,Bounds style,int x,int y,boolean isCMD,int disableDefaultTag,boolean z) {
        float	ypos = ((float) y);
        float   xpos = ((float) x);
		// Escapes are expanded first, so text substituted through ESC 6 is measured and drawn like
		// literal text.
		str = expandEscapes(gs,str);
        boolean enableShadow = (style.flags != 0);
        int color;
        int shadowColor;
        char[] text=new char[str.length()];
        int x1;
        float x2;
        float txtY = gs.offsetY;
        float brdX = gs.offsetX;
        Rect block;
        RectF area;
        boolean result=false;
        int	len = str.length();
        // Rounds the width down to a multiple of half the cursor width. For example, width 300
        // with cursorY 22 gives 300 - 300%11 = 297. cursorY must be at least 2, or the modulo
        // divides by zero.
        int window_right = data.width - data.width%(gs.cursorY/2);
        int lineLen = gs.textArea.left + window_right - gs.cursorY;
        Paint paint = new Paint();
        color = style.textColor;
        shadowColor = style.shadowColor;
        str.getChars(0,len,text,0);

        // While an animation speed is set, one more cursor width is reserved at the end of the
        // line.
        if (gs.animSpeed != 0) {
            lineLen -= gs.cursorY;
        }
        for (int pos=0;pos<len;pos++) {
            // Control characters are never drawn. Only '\n' and ESC change state.
            if (text[pos]<' ') {
                switch (text[pos]) {
                    case '\n':
                        // Line breaks apply only when isCMD is set. With z set, a newline ends
                        // drawing instead of starting a new line.
                        if (isCMD) {
                            if (z) {
                                result=true;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.left;
                            }
                        }
                        break;

                    case '\u001b':
                        pos++;
                        switch (text[pos]) {
                            case '1':
                                // 既定の文字色を指定 - ESC 1
                                color = style.textColor;
                                break;

                            case '0':
                                // 文字色を指定 - ESC 0 RGB
                                pos++;
                                x1=((Integer.valueOf(new String(text,pos,2),16).intValue())<<16);
                                x1|=((Integer.valueOf(new String(text,pos+2,2),16).intValue())<<8);
                                x1|=Integer.valueOf(new String(text,pos+4,2),16).intValue();
                                color = x1;
                                // Together with the loop's increment, this steps past all six hex
                                // digits. The whole sequence, ESC, the code and RRGGBB, is 8
                                // characters.
                                pos+=5;
                                break;

                            case '3':
                                // 既定の影色を指定 - ESC 3
                                shadowColor = style.shadowColor;
                                break;

                            case '2':
                                // 影色を指定 - ESC 2 RGB
                                pos++;
                                x1=((Integer.valueOf(new String(text,pos,2),16).intValue())<<16);
                                x1|=((Integer.valueOf(new String(text,pos+2,2),16).intValue())<<8);
                                x1|=Integer.valueOf(new String(text,pos+4,2),16).intValue();
                                shadowColor = x1;
                                pos+=5;
                                break;

                            default: break;
                        }
                        break;

                    default:
                        break;
                }
                if (result) break;
            }
            else {
                // Characters U+E63E to U+E757 are drawn as 22x22 cells from bufferB. Their advance
                // is always 22, whatever the font.
                if ((text[pos]>='\uE63E')&&(text[pos]<='\uE757')) {
                    x2 = 22;
                }
                else x2 = gs.paintMain.measureText(text,pos,1);
                int	charCategory;
                if (disableDefaultTag != 0) {
                    Object valObj=gs.variables.get(new Character(text[pos]));
                    charCategory = (valObj == null) ? 0 : ((Integer) valObj).intValue();
                } else charCategory = 0;
                // There are three wrap limits, from outermost to innermost. Past the window edge,
                // text always wraps. Past cursorY + lineLen, it wraps unless the character is
                // category 1, which lets that character hang. Past lineLen, only a category 2
                // character wraps early. With z set, each wrap stops drawing instead.
                if (isCMD) {
                    if (xpos + x2 > data.left + window_right) {
                        if (z) {
                            break;
                        }
                        else {
                            ypos += style.lineSpacing;
                            xpos = data.left;
                        }
                    } else if ((xpos + x2 > gs.cursorY + lineLen)) {
                        if (charCategory != 1) {
                            if (z) {
                                break;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.left;
                            }
                        }
                    } else if ((xpos + x2 > lineLen)) {
                        if (charCategory == 2) {
                            if (z) {
                                break;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.left;
                            }
                        }
                    }
                }
                // A shadow is drawn only when flags is nonzero with bit 0x10 set, and never for
                // glyph-sheet characters. It is offset by 1 px right and down, and drawn first so
                // the main glyph covers it.
                if (enableShadow && ((text[pos]<'\uE63E')||(text[pos]>'\uE757')) && (style.flags&0x10)!=0) {
                    // Colours are stored as 0xRRGGBB with zero alpha, so full alpha is forced
                    // here.
                    gs.paintMain.setColor(0xff000000|shadowColor);
                    scr.drawText(text,pos,1,xpos + 1,gs.offsetY + (1 + ypos),gs.paintMain);
                }
                if ((text[pos]>='\uE63E')&&(text[pos]<='\uE757')) {
                    block = getCharRect(text[pos]);
                    // When no cell rectangle is returned, nothing is drawn, but the cursor still
                    // advances by 22.
                    if (block != null) {
                        area = new RectF(xpos,ypos,22 + xpos,22 + ypos);
                        // MULTIPLY tints the glyph cell with the current text colour.
                        paint.setColorFilter(new PorterDuffColorFilter(0xff000000|color, PorterDuff.Mode.MULTIPLY));
                        scr.drawBitmap(gs.bufferB,block,area,paint);
                    }
                }
                else {
                    gs.paintMain.setColor(0xff000000|color);
                    scr.drawText(text,pos,1,xpos,ypos + txtY,gs.paintMain);
                }
                xpos = style.letterSpacing + x2 + xpos;
            }
        }
        // Returns the height used, counting the last line. For example, text that stays on one
        // line returns lineSpacing, and one wrap returns 2 * lineSpacing.
        return style.lineSpacing + ypos - y;
    }

    private static int glyphIndex(char chr) {
        int result=-1;
        if (chr<='\uE6A5') {
            result=chr-'\uE63E';
        }
        else if (chr<='\uE6AE') {
            result=chr-'\uE6AC'+166;
        }
        else if (chr<='\uE6B3') {
            result=chr-'\uE6B1'+169;
        }
        else if (chr<='\uE6BA') {
            result=chr-'\uE6B7'+172;
        }
        else if (chr<='\uE6EB') {
            result=chr-'\uE6CE'+104;
        }
        else if (chr<='\uE70A') {
            result=chr-'\uE6EC'+135;
        }
        else if (chr<='\uE70B') {
            result=chr-'\uE70B'+134;
        }
        return result;
    }

    private int readUnsignedShort(byte[] slice, int off){
        return ((slice[off+0] & 0xff) << 8) |
        ((slice[off+1] & 0xff) << 0);
    }
    /**
     * Copies colour and style escapes through unchanged and expands ESC 6 n into a stored string.
     * Any exception, such as a sequence cut short at the end or an index out of range, returns the
     * original text unexpanded.
     */
    private static String expandEscapes(GameState gs,String text) {
        int i=0;
        ByteArrayOutputStream b = null;
        byte[] s;
        byte c;
        int len;
        String result="";
        try {
        	b = new ByteArrayOutputStream();
        	s = text.getBytes();
        	len = s.length;
        	for (i=0;i<len;i++) {
        		if (s[i]==27) {
        			switch (s[i+1]) {
        			case '0':
        			case '2':
        				// ESC, the code and six hex digits make 8 bytes. The loop's increment
        				// supplies the eighth step.
        				b.write(s,i,8);
        				i+=7;
        				break;
        			case '1':
        			case '3':
        			case '5':
        			case '4':
        				b.write(s,i,2);
        				i++;
        				break;
        			case '6':
        				c=s[i+2];
        				// For n of 32 or more, the three bytes are dropped and nothing is
        				// substituted.
        				if (c<32) {
        					b.write(stripEscapes(gs.musicPlayer.vm_strs[c]).getBytes());
        				}
        				i+=2;
        				break;
        			default :
        				// For an unknown code, only the ESC byte is copied here. The code byte is
        				// copied on the next iteration.
        				b.write(s[i]);
        				break;
        			}
        		}
        		else {
        			b.write(s[i]);
        		}
        	}
        	result=new String(b.toByteArray());
        }
        catch(Exception e) {
            result = text;
        }
        finally {
            if (b != null) {
                try {
                    b.flush();
                    b.close();
                }
                catch (Exception e2) {
                }
            }
    		
        }
    	return result;
    }
    
    /**
     * Counts one frame in waitCounter and sets the static running flag, which is shared by all
     * runners, before stopping the tracks.
     */
    public static void beginFrame(GameState gs) {
        gs.waitCounter++;
        running=true;
        stopTracks(gs);
    }

}
