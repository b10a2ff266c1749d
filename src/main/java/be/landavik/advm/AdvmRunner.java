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
import android.content.Intent;
import android.net.Uri;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Message;
import be.landavik.advm.save.SysData;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import be.landavik.advm.save.KidokuTable;
import be.landavik.advm.save.UserSettings;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import java.io.IOException;
import be.landavik.advm.save.VmStateEntry;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Runs the script VM on its own thread, with the shared drawing state kept in engine. The flag
 * dialogOpen is static, so every runner in the process sees the same value.
 */
public class AdvmRunner extends Thread {

	/**
	 * While true, advanceFrame consumes frame signals without advancing input, and case 71 keeps
	 * sleeping. beginModal sets it, endModal clears it once waitCounter falls to zero, and the
	 * constructor resets it.
	 */
	private static boolean dialogOpen;

	/**
	 * Opcode names indexed by engine.currentOpcode; they appear only in the messages that run()
	 * writes when the interpreter throws.
	 */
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
	/**
	 * System call names indexed by call number, the value runCommand receives as cmd. The default
	 * branch and the error summary in runCommand, and the handlers in run(), look names up here,
	 * so each call number in use needs an entry at its position.
	 */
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

	/**
	 * Set from the constructor argument; used for resources, system services, file paths and as
	 * the owner of the handler that postAndWait sends to.
	 */
	public advmActivity activity = null;
	/**
	 * Holds the state shared with the drawing view and the dialogs; release() sets it to null,
	 * after which the other methods here cannot run.
	 */
	public GameState engine = null;
	/**
	 * Error and input console, created in initScreen. Failure paths set mode 100, or 102 when
	 * external storage or a package is unavailable; modes 1 and 2 are used for text input.
	 */
	public DialogController console = null;
	public ConfigDialog configDialog = null;
	public advmLog log = null;
	public advmSave save = null;
	public advmDraw draw = null;
	public View view = null;
	public AbsoluteLayout layout = null;
	/**
	 * At most one package download at a time. loadPackage starts it, useJar waits on it, applies
	 * it and sets it to null, and case 21 and run() cancel it, join it and delete its temporary
	 * file.
	 */
	private DownloadThread packageDownload = null;
	/**
	 * Created in run(), which schedules timerTask on it every 50 ms; both are cancelled in run()'s
	 * finally block.
	 */
	private Timer ticker;
	private TimerTask timerTask;
	/**
	 * Name of the package that packageDownload is fetching. loadPackage compares a request with it
	 * to decide whether to keep waiting on the same download; useJar applies it and resets it to
	 * empty.
	 */
	private String pendingPackage = "";
	/**
	 * Frame signal. advanceFrame polls it every millisecond, clears it when it becomes true and
	 * treats that as one frame; run() clears it before the timer starts.
	 */
	boolean frameTick;

	/**
	 * Fills engine with default text styles, the kinsoku table, 640x480 drawing surfaces, sound
	 * players and the vibrator. Any exception is rethrown with its class, message and the last
	 * value of step, so the report shows which stage was reached.
	 */
	public AdvmRunner(advmActivity act,String name) {
		super(name);

		String step = "";
   		activity = act;
        try {
            // Resets the static flag for all runners. It is only set back to true by beginModal.
            dialogOpen = false;

            engine = new GameState();
            engine.exitRequested = false;
            engine.paused = false;
            engine.backKeyCaptured = false;
            // Base address for HTTP requests; case 77 uses it for a URL without a slash, and
            // syncPlayData and loadPackage build their requests on it.
            engine.baseUrl = activity.getString(R.string.base_url);
            engine.drawMode = 2;
            engine.fadeType = 0;
            // The VM stack starts with room for 100 entries and grows by 10. It holds Short for
            // numbers and booleans and String for text.
            engine.vmStack = new Vector<>(100,10);
            engine.framePointer = 0;
            // Base time for case 85, which reports the milliseconds since this moment or since the
            // last case 84.
            engine.startTime = Calendar.getInstance().getTime().getTime();
            engine.waitCounter = 0;
            // Each runner replaces the activity-wide static table with a new empty one.
            advmActivity.sharedTable = new Hashtable<>();

            // Characters that may not start a line get category 1 and characters that may not end
            // one get category 2. A character listed in both ends up with 2, since the second loop
            // runs later and put replaces the value. drawText2, drawText3 and addLog read this
            // table.
            engine.kinsokuTable = new Hashtable<>(advmActivity.noLineStartChars.length+advmActivity.noLineEndChars.length);
            for (int i = 0; i < advmActivity.noLineStartChars.length; i++)
                engine.kinsokuTable.put(new Character(advmActivity.noLineStartChars[i]),new Integer(1));
            for (int i = 0; i < advmActivity.noLineEndChars.length; i++)
                engine.kinsokuTable.put(new Character(advmActivity.noLineEndChars[i]),new Integer(2));

            engine.screenBounds = new Bounds();
            engine.screenScale = 1.0f;
            engine.paintMain = new Paint();
    		engine.paintMain.setAntiAlias(true);
    		engine.paintMain.setTextAlign(Paint.Align.LEFT);
    		engine.paintMain.setTextSize(22);
            engine.paintShape = new Paint();
            // charWidth is the wrap column width used by the text routines and matches the 22 px
            // text size. It must stay at least 2, since they divide by charWidth/2.
            engine.charWidth = 22;
            engine.fontSpacing = engine.paintMain.getFontSpacing();
            // ascent() is negative, so offsetY is the distance from the top of a line to its
            // baseline; text drawn at ypos + offsetY has its top near ypos.
            engine.offsetY = - engine.paintMain.ascent();
            // On three device models, identified by Build.MODEL, the baseline is moved up 4 px.
            if("IS01".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            } else if("IS03".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            } else if("IS05".equals(Build.MODEL)) {
            	engine.offsetY -= 4;
            }
            engine.selectedScreen = 0;
            engine.textStyle.letterSpacing = 0;
            // lineSpacing is the whole vertical step from one line to the next in the text
            // routines, not extra space added to the font height.
            engine.textStyle.lineSpacing = 4;
            engine.textStyle.flags = 0;
            // Colours are kept as 0xRRGGBB without alpha; each drawing call ORs in 0xff000000 or a
            // chosen alpha.
            engine.textStyle.textColor = 0x00ffffff;
            engine.textStyle.shadowColor = 0x00000000;
            engine.bgColor = 0x00606060;

            engine.textDelay = 3;
            engine.logEnabled = true;
            engine.logLines = new Vector<>(200,1);
            engine.logTextStyle.letterSpacing = 0;
            engine.logTextStyle.lineSpacing = 4;
            engine.logTextStyle.flags = 0;
            engine.logTextStyle.textColor = 0;
            engine.logTextStyle.shadowColor = 0x00dddddd;
            engine.logFrameColor = 0x00ffffff;
            engine.logBgColor = 0x00999999;
            engine.logTitleColor = 0x00ffffff;
            step = "data.main_img = Bitmap.createBitmap(SCR_W,SCR_H,Bitmap.Config.ARGB_8888);";
            // mainBitmap is a 640x480 ARGB staging image. copyRect composes its transitions in it
            // and uses it as a temporary copy when a layer is copied onto itself.
            engine.mainBitmap = Bitmap.createBitmap(640,480,Bitmap.Config.ARGB_8888);
            engine.canvasMain = new Canvas(engine.mainBitmap);
            // Three opaque RGB_565 layers, 0 to 2, are created, each with its own canvas in
            // canvasLayers; drawing calls target canvasLayers[selectedScreen].
            for (int i=0;i<3;i++) {
                step = "data.sub_img["+new Integer(i).toString()+"] = Bitmap.createBitmap(SCR_W,SCR_H,Bitmap.Config.ARGB_565);";
            	engine.screenBitmaps[i] = Bitmap.createBitmap(640,480,Bitmap.Config.RGB_565);
                engine.canvasLayers[i] = new Canvas(engine.screenBitmaps[i]); 
            }
            engine.overlayBitmap = Bitmap.createBitmap(640,240,Bitmap.Config.ARGB_8888);
            engine.canvasOverlay = new Canvas(engine.overlayBitmap);
            // Five image slots, 0 to 4, are created for the image numbers used by cases 1, 2, 50
            // and 52.
            for (int i=0;i<5;i++) {
                engine.imageSlots[i] = new ImageEntry();
            }
            // The wall image, the s_pictogram.png glyph sheet and the sandglass view are loaded
            // only when an activity instance exists. Otherwise this constructor leaves wallBitmap,
            // pictogramBitmap and sandglassAnimation unassigned. drawText3 needs pictogramBitmap for
            // private-use glyphs.
            if (advmActivity.instance!=null) {
        		byte[] buf;
        		buf = advmActivity.readAsset(activity,"img","s_wall.png");
        		engine.wallBitmap = BitmapFactory.decodeByteArray(buf,0,buf.length);
                step = "data.button_img = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),icon_img));";
                step = "data.emoji_img = BitmapFactory.decodeStream(own.getResources().getAssets().open(\"img/s_pictogram.png\"));";
        		buf = advmActivity.readAsset(activity,"img","s_pictogram.png");
        		engine.pictogramBitmap = BitmapFactory.decodeByteArray(buf,0,buf.length);
                // The three animation slots start empty; case 62 reports an error for an empty
                // slot.
                for (int i=0;i<3;i++)
                	engine.animations[i] = null;
                step = "data.sandglass = new advmSandglass(own);";
                engine.sandglassAnimation = new SandglassAnimation(activity);
            }
            engine.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Player 0 plays BGM and players 1 and 2 play sound effects; stateFlags uses the same
            // index.
            for (int i=0;i<3;i++) {
                 engine.mediaPlayers[i] = new MediaPlayer();
                engine.stateFlags[i] = new StateFlags();
            }
            engine.vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        catch(Exception e) {
            // Rethrown as a checked exception that the constructor does not declare
            throw sneakyThrow(new Exception(e.getClass().toString()+"\n"+e.getMessage()+"\n"+step,e));
        }
    }

	/**
	 * Posts message type 100 with the text and duration and blocks until the UI thread has handled
	 * it.
	 */
	private void showToast(String text, int duration) {
		postAndWait(new GameMessage(this.activity,this.engine,100,text,duration));
	}

	/**
	 * Exceptions are swallowed, so an index outside the stack leaves it unchanged; storeToFrame
	 * checks the range before calling.
	 */
	private void setStackValue(Object value,int index) {
		try {
			engine.vmStack.setElementAt(value,index);
		} catch (Exception e) {}
	}
	private void pushValue(Object s) {
		engine.vmStack.addElement(s);
	}

	/**
	 * Booleans travel on the VM stack as Short 1 or 0, like every numeric value.
	 */
	private void pushBool(boolean x) {
		short	n;
		if (x) { n = 1; }
		else { n = 0; }
		engine.vmStack.addElement(new Short(n));
	}

	// Pops a colour given either as a "#RRGGBB" string (mode 0) or as three numbers (mode 1),
	// pushes a result value in its place and returns the colour as 0xRRGGBB.
	private int loadColor(int mode, int defaultColor, String where) {
		int blue = 0;
		try {
			int green;
			int red;
			switch (mode) {
				case 0:
				{
					String str = (String) popValue();
					// The six hex digits after the last '#' are read, e.g. "#FF8000" gives red
					// 255, green 128 and blue 0. Without a '#', pos is the string length,
					// substring throws and the colour is reported as an error.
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
					// In mode 1 the script pushes red, green and blue in that order, so blue comes
					// off first.
					blue = popShort();
					green = popShort();
					red = popShort();
					break;
				default:
					green = 0;
					red = 0;
					break;
			}
			// Adding Integer.MIN_VALUE sets bit 31, so toHexString always yields eight digits and
			// substring(2, 8) keeps the low six. For defaultColor 0x00ffffff that is 0x80ffffff,
			// then "80ffffff", then "#ffffff".
			String defaultText = "#" + Integer.toHexString(Integer.MIN_VALUE + defaultColor).substring(2, 8);
			// Callers pass the colour being replaced as defaultColor, so mode 0 gives the script
			// the previous colour as a string, while mode 1 and any other mode push 0. An unknown
			// mode returns black.
			if (mode == 0) {
				pushValue(defaultText);
			} else {
				pushShort(0);
			}
			return blue | (green << 8 | red << 16);
		} catch (Exception e) {
			console.addMessage(where);
			console.addMessage(e.getClass().toString());
			console.addMessage(e.getMessage());
			console.setMode(100);
			throw e;
		}
	}

    /**
     * Draws one string onto scr at x,y without touching the text cursor and returns the height
     * used. ESC 0 to ESC 3 change the text and shadow colour, and ESC 6 has already been expanded
     * by expandEscapes. wrapLines enables newlines and width wrapping against data, useKinsoku
     * enables the line-start and line-end categories, and stopAtLineEnd turns every line break
     * into the end of drawing. Case 40 calls it with wrapping off.
     */
    public static float drawText3(GameState gs,Canvas scr,String str,Bounds data,SceneState style,int x,int y,boolean wrapLines,int useKinsoku,boolean stopAtLineEnd) {
        float	ypos = ((float) y);
        float   xpos = ((float) x);
		str = expandEscapes(gs,str);
        // A shadow needs flags to be nonzero here and bit 0x10 to be set at the draw step, so in
        // effect only bit 0x10 decides it.
        boolean enableShadow = (style.flags != 0);
        int color;
        int shadowColor;
        char[] text=new char[str.length()];
        int x1;
        float x2;
        float txtY = gs.offsetY;
        float brdX = gs.fontSpacing;
        Rect block;
        RectF area;
        boolean result=false;
        int	len = str.length();
        // Rounds the width down to a multiple of half the cursor width. For example, width 300
        // with charWidth 22 gives 300 - 300%11 = 297. charWidth must be at least 2, or the modulo
        // divides by zero.
        int window_right = data.width - data.width%(gs.charWidth/2);
        // lineLen is where the last full charWidth column starts: with clipRect.x 0, window_right
        // 297 and charWidth 22 it is 275. It is measured from gs.clipRect.x while the outer limit
        // uses data.x, so the two agree when data is gs.clipRect, as in case 40.
        int lineLen = gs.clipRect.x + window_right - gs.charWidth;
        Paint paint = new Paint();
        // Colours changed by escapes last only for this call; each call starts again from the
        // style's colours.
        color = style.textColor;
        shadowColor = style.shadowColor;
        str.getChars(0,len,text,0);

        // While kinsokuMode is set, one more cursor width is reserved at the end of the
        // line.
        if (gs.kinsokuMode != 0) {
            lineLen -= gs.charWidth;
        }
        for (int pos=0;pos<len;pos++) {
            // Control characters other than newline and ESC are skipped without moving the pen.
            if (text[pos]<' ') {
                switch (text[pos]) {
                    case '\n':
                        // Line breaks apply only when wrapLines is set. With stopAtLineEnd set, a
                        // newline ends drawing instead of starting a new line.
                        if (wrapLines) {
                            if (stopAtLineEnd) {
                                result=true;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.x;
                            }
                        }
                        break;

                    // ESC consumes the next character as a command. Commands other than 0 to 3,
                    // such as the vibration codes 4 and 5 that drawText2 handles, are dropped here
                    // along with the ESC.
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
                                // Six hex digits follow the command, e.g. ESC 0 then FF8000 sets
                                // the colour to 0xFF8000. pos += 5 leaves pos on the last digit,
                                // and the loop's increment steps past it.
                                x1=((Integer.valueOf(new String(text,pos,2),16).intValue())<<16);
                                x1|=((Integer.valueOf(new String(text,pos+2,2),16).intValue())<<8);
                                x1|=Integer.valueOf(new String(text,pos+4,2),16).intValue();
                                color = x1;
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
                // result is set only by a newline with stopAtLineEnd, and this break leaves the
                // character loop.
                if (result) break;
            }
            else {
                // Characters U+E63E to U+E757 are drawn as 22x22 cells from pictogramBitmap. Their advance
                // is always 22, whatever the font.
                if ((text[pos]>='\uE63E')&&(text[pos]<='\uE757')) {
                    x2 = 22;
                }
                else x2 = gs.paintMain.measureText(text,pos,1);
                int	charCategory;
                if (useKinsoku != 0) {
                    Object valObj=gs.kinsokuTable.get(new Character(text[pos]));
                    charCategory = (valObj == null) ? 0 : ((Integer) valObj).intValue();
                } else charCategory = 0;
                // There are three wrap limits, from outermost to innermost. Past the window edge,
                // text always wraps. Past charWidth + lineLen, it wraps unless the character is
                // category 1, which lets that character hang. Past lineLen, only a category 2
                // character wraps early. With stopAtLineEnd set, each wrap stops drawing instead.
                if (wrapLines) {
                    if (xpos + x2 > data.x + window_right) {
                        if (stopAtLineEnd) {
                            break;
                        }
                        else {
                            ypos += style.lineSpacing;
                            xpos = data.x;
                        }
                    } else if ((xpos + x2 > gs.charWidth + lineLen)) {
                        if (charCategory != 1) {
                            if (stopAtLineEnd) {
                                break;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.x;
                            }
                        }
                    } else if ((xpos + x2 > lineLen)) {
                        if (charCategory == 2) {
                            if (stopAtLineEnd) {
                                break;
                            }
                            else {
                                ypos += style.lineSpacing;
                                xpos = data.x;
                            }
                        }
                    }
                }
                // The shadow is drawn first, 1 px right and down, so the glyph covers it;
                // pictogram cells never get a shadow.
                if (enableShadow && ((text[pos]<'\uE63E')||(text[pos]>'\uE757')) && (style.flags&0x10)!=0) {
                    gs.paintMain.setColor(0xff000000|shadowColor);
                    scr.drawText(text,pos,1,xpos + 1,gs.offsetY + (1 + ypos),gs.paintMain);
                }
                if ((text[pos]>='\uE63E')&&(text[pos]<='\uE757')) {
                    // A code in the pictogram range that glyphIndex does not map gives a null
                    // rect: nothing is drawn, but the pen still advances 22 px.
                    block = getCharRect(text[pos]);
                    if (block != null) {
                        area = new RectF(xpos,ypos,22 + xpos,22 + ypos);
                        // MULTIPLY tints the pictogram cell with the current text colour.
                        paint.setColorFilter(new PorterDuffColorFilter(0xff000000|color, PorterDuff.Mode.MULTIPLY));
                        scr.drawBitmap(gs.pictogramBitmap,block,area,paint);
                    }
                }
                else {
                    gs.paintMain.setColor(0xff000000|color);
                    scr.drawText(text,pos,1,xpos,ypos + txtY,gs.paintMain);
                }
                // letterSpacing is added after every drawn character, pictograms included.
                xpos = style.letterSpacing + x2 + xpos;
            }
        }
        // The height is the last line's top plus one line step, minus the start. With y 100, two
        // wraps and lineSpacing 26, ypos ends at 152 and 78 is returned.
        return style.lineSpacing + ypos - y;
    }

    /**
     * Maps a private-use character to a cell number in the 16-column pictogram sheet through seven
     * ranges, each with its own base. For example U+E63E gives 0, U+E6AC gives 166 and U+E6CE
     * gives 104. Anything above U+E70B gives -1, which getCharRect turns into null.
     */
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

    /**
     * Reads an unsigned big-endian 16-bit word; bytes 0x01 0x2C give 300.
     */
    private int readWord(byte[] slice, int off){
        return ((slice[off+0] & 0xff) << 8) |
        ((slice[off+1] & 0xff) << 0);
    }
    /**
     * Replaces each ESC 6 sequence with a string variable, with that string's own escapes
     * stripped, and copies every other escape through unchanged. It works on the bytes of the
     * platform default charset, so the lengths are byte counts: ESC 0 and ESC 2 take 8, ESC 1, 3,
     * 4 and 5 take 2, and ESC 6 takes 3.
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
        			// The variable number is the raw character code after 6, so ESC 6 followed by
        			// U+0005 inserts vm_strs[5]. A code of 32 or more inserts nothing, and the
        			// three bytes are dropped.
        			case '6':
        				c=s[i+2];
        				if (c<32) {
        					b.write(stripEscapes(gs.sysData.vm_strs[c]).getBytes());
        				}
        				i+=2;
        				break;
        			// An unknown command keeps only the ESC byte; the command byte is then copied
        			// as ordinary text on the next pass.
        			default :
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
     * Counts one open dialog in waitCounter and sets the static dialogOpen flag, which is shared by
     * all runners, before stopping the animations.
     */
    public static void beginModal(GameState gs) {
        gs.waitCounter++;
        dialogOpen=true;
        stopAnimations(gs);
    }

    // Throws t, checked or not, without declaring it; callers write "throw sneakyThrow(e)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * Runs one call command. Arguments come off the stack in reverse order, so the last one pushed
     * is popped first, and callType selects how many are taken. Most commands leave one result,
     * through pushShort or pushValue. A case that breaks before its pushShort leaves no result. A
     * false return is reported to the console at the end of this method.
     */
    private boolean runCommand(int cmd, int callType) {
        boolean ret = true;
        int i = 0;
        int[] par = new int[10];
        String[] str = new String[3];
        String dbMsg = "";
        // Cleared on every call; only cases 16 and 34 set it, and it stays set after they return
        // until the next call reaches this point.
        advmActivity.inputWait = false;
        switch (cmd) {
        //00	- 選択スクリーン指定
        case 0:
    		// Returns the new screen number, not the previous one.
    		engine.selectedScreen = popShort();
			pushShort(engine.selectedScreen);
        	break;
        		
      	//01	- 画像ファイル読み込み
        case 1:
    		// Arguments are slot number then file name, so the name is on top.
    		str[0] = (String)popValue();
    		i = popShort();
    		// A failed load is reported through the console, but 0 is still pushed.
    		ret = loadImage(i, str[0]);
            pushShort(0);
    		break;

        	
        //02	- コピー
        case 2:
        	// For type 2 the pushed order is slot, x, y, u, v, w, h: a w by h block at u,v of
        	// image slot p6 goes to x,y of the selected layer. Types 1 and 0 draw the whole image
        	// at x,y or at 0,0. Any exception, such as a slot outside 0 to 4, sets ret to false,
        	// and 0 is pushed either way.
        	try {
	            switch (callType) {
	            case 2:	
	                int p0 = popShort();
	                int p1 = popShort();
	                int p2 = popShort();
	                int p3 = popShort();
	                int p4 = popShort();
	                int p5 = popShort();
	                int p6 = popShort();
	                dbMsg = "vm_selscr="+engine.selectedScreen+" sn="+p6+" x="+p5+" y="+p4+" u="+p3+" v="+p2+" w="+p1+" h="+p0;
	                Rect dst = new Rect(p5, p4, p5 + p1, p4 + p0);
	                Rect src = new Rect(p3, p2, p3 + p1, p2 + p0);
		    		engine.canvasLayers[engine.selectedScreen].drawBitmap(engine.imageSlots[p6].bitmap, src, dst, null);
	            	break;
	            case 1:
	                int p2_ = popShort();
	                int p1_ = popShort();
	                int p0_ = popShort();
	                dbMsg = "vm_selscr="+engine.selectedScreen+" sn="+p0_+" x="+p1_+" y="+p2_;
		    		engine.canvasLayers[engine.selectedScreen].drawBitmap(engine.imageSlots[p0_].bitmap, p1_, p2_, null);
	            	break;

	            case 0:
	    			i = popShort();
	                dbMsg = "vm_selscr="+engine.selectedScreen+" sn="+i;
		    		engine.canvasLayers[engine.selectedScreen].drawBitmap(engine.imageSlots[i].bitmap, 0, 0, null);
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
    		String bgm_name = (String)popValue();
    		ret = loadBgm(popShort(), bgm_name);
			pushShort(0);
    		break;
    		
		//05	- BGM再生
        case 5:
        	// Type 1 pops the loop flag first and falls through to pop the track number; type 0
        	// loops by default. playBgm always drives player 0, so the track number does not
        	// select a player.
        	int play_loop = 1;  //1:ループ再生/0:1回再生
        	switch (callType) {
            case 1:
        		play_loop = popShort();
            case 0:
            	par[0] = popShort();
            	break;
        	}
        	
			// Only the value 1 loops; case 8 instead loops on any nonzero value.
			playBgm(par[0], play_loop == 1 ? true : false);
			
            pushShort(0);
    		break;
    		
		//06	- BGM停止
        case 6:
			stopMainSound();
			
            pushShort(0);
    		break;
    		
		//07	- スクリプトファイル読み込み
        case 7:
    		String se_name = (String)popValue();
    		ret = loadSe(popShort(), se_name);
			pushShort(0);
    		break;

    		
		//08	- ＳＥ再生
        case 8:
        	// Sound effects play once by default; type 1 loops on any nonzero flag. par[0] is the
        	// SE number 0 or 1, which playSe maps to player 1 or 2.
        	int play_me = 0;  //1:ループ再生/0:1回再生
        	switch (callType) {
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
        	// Type 1 stops one effect by number and type 0 stops both; any other type stops
        	// nothing but still pushes 0.
        	switch (callType) {
            case 1:
            	i = popShort();
            	stopSound(i);

            	break;
        		
            case 0:
  			    stopAllSe();
            	
            	break;
        	}
        	
            pushShort(0);
    		break;
    		
		//0A	- 文字色の設定
        case 10:
            // loadColor pushes the result itself, so the colour cases have no pushShort. When it
            // throws, nothing is pushed.
            try { engine.textStyle.textColor = loadColor(callType, engine.textStyle.textColor, "CALL_SETCOLOR"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETCOLOR";
                ret = false;
            }
        	break;

		//0B	- 文字背景色の設定
        case 11:
            try { engine.bgColor = loadColor(callType, engine.bgColor, "CALL_SETBGCOLOR"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETBGCOLOR";
                ret = false;
            }
        	break;
        	
        // The pushed order is x, y, w, h. The text cursor moves to the new clip's top-left corner,
        // where drawText2 starts.
        case 12:
        	engine.clipRect.height = popShort();
        	engine.clipRect.width = popShort();
        	engine.clipRect.y = popShort();
        	engine.clipRect.x = popShort();
        	engine.textCursorX = engine.clipRect.x;
        	engine.textCursorY = engine.clipRect.y;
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
            // drawText2 returns the part that did not fit inside the clip; it becomes the result
            // so the script can print it after clearing. The log receives the whole string.
            str[1] = drawText2(str[0]);
            if (engine.logEnabled) {
            	addLog(str[0]);
            }
    		pushValue(str[1]);
            break;	

		//0F	- 選択位置指定     
        case 15:
    		// Swaps in the new per-character frame delay and returns the old one; 0 draws text
    		// without waiting.
    		par[1] = engine.textDelay;
    		engine.textDelay = popShort();
    		pushShort(par[1]);
    		break;	

		//10	- 入力待ち
        case 16:
			// Waits for a newly pressed key or an exit. With type 1 the popped count limits the
			// wait, e.g. 3 returns after the third frame at the latest; a count of 0 or less, or
			// type 0, waits without a limit.
			advmActivity.inputWait = true;
			i = 0;
			if (callType == 1) i = popShort();
			//毎フレーム実行繰り返し
			while (true) {
				if (advanceFrame() || (engine.keyTrigger != 0)) break; //フレーム処理
				if (i <= 0) continue;
				if (--i == 0) break;
			}
			pushShort(0);
			break;	

		//11	- VM名取り出し
        case 17:
    		pushValue(engine.sysData.vm_name);	
    		break;	

		//12	- 使用パッケージ名取り出し
        case 18:
    		pushValue(engine.userSettings.use_name);	
			break;	

		//13	- サブスタックのクリア
        case 19:
            clearLog();
            pushShort(0);
    		break;	

		//14	- 拡張パッケージ切り替え
        case 20:
        	// loadPackage fails only when external storage is not mounted; the break then skips
        	// the result, so nothing is pushed.
        	String package_name = (String)popValue();
            ret = loadPackage(package_name);
            if (!ret) {
                console.addMessage("Method : CALL_RECORD");
                console.setMode(102);
                ret = false;
                break;
            }
			pushShort(0);
    		break;	

		//15	- スクリプトファイル変更
        case 21:
    		// Switches to another script file. A leading "_" becomes "s_" as in loadImage and
    		// loadScript.
    		String script_name2 = (String)popValue();
			if (script_name2.startsWith("_")) {
				script_name2 = script_name2.replaceFirst("_", "s_");
			}

			//リクエスト分終わるまで待つ
			if (packageDownload != null) {
				packageDownload.cancel();
				try {packageDownload.join();} catch (Exception e1) {}
				packageDownload.deleteTempFile();
				packageDownload = null;
			}
    		ret = loadScript(script_name2);
			// The read table of the script being left is saved before loadVm replaces vmState.
			// loadVm runs whatever loadScript returned; it clears the stack and sets
			// programCounter to 19, and vmReloaded stops opcode 28 from adding its usual 2 to that
			// new counter. The 0 pushed below is the only value on the new stack.
			saveKidokuData();
            loadVm(script_name2);
            engine.vmReloaded = true;
            engine.loadedFromSave = false;
            pushShort(0);
            break;
			
		//16	- 文字影の色の設定
        case 22:
            try { engine.textStyle.shadowColor = loadColor(callType, engine.textStyle.shadowColor, "CALL_SETSHADOW"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETSHADOW";
                ret = false;
            }
        	break;

		//17	- ログ画面処理
        case 23:
        	// Opens the log view: message 7 is posted and waited on, then frames run until the log
        	// closes. If advanceFrame reports an exit, the break skips both the result and message
        	// 13.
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
            resetInputState();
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
        	// Returns the previous log switch; the new value enables logging only when it is
        	// exactly 1.
        	par[0] = popShort();
        	pushShort(engine.logEnabled ? 1 : 0);
    		engine.logEnabled = (par[0] == 1 ? true : false);
            break;
            
        // Pops a name and a number; isAvailable returns false and its result is not used, so the
        // result here is 0.
        case 26:
            String alpha_name = (String)popValue();
            popShort();
            isAvailable(alpha_name);
            pushShort(0);
            break;
            
		//1B	- パラメータを読み捨てる
        case 27:
        	// Fall-through: type 2 discards eight values, type 1 four and type 0 two; other types
        	// discard none.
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
        	// Discards seven values; par is not read afterwards.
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
    		// Length in characters after ESC 6 is expanded and all escapes are stripped, e.g. "A",
    		// ESC 1, "B" gives 2.
    		str[0] = (String)popValue();
    		str[0] = expandEscapes(engine, str[0]);
    		str[0] = stripEscapes(str[0]);
    		pushShort(str[0].length());
    		break;
    		
		//1E	- 文字列の加工
        case 30:
        	// The pushed order is string, start, end. The substring uses end-exclusive character
        	// indexes on the stripped text, so "ABCDE" with 1 and 3 gives "BC". An invalid range
        	// throws out of runCommand.
        	int n2 = popShort();
        	int n1 = popShort();
			String s = (String)popValue();
    		s = expandEscapes(engine, s);
    		s = stripEscapes(s);
    		s = s.substring(n1, n2);
    		pushValue(s);
	    	break;
	    	
		//1f	- 文字バイト数の取得
        case 31:
    		str[0] = (String)popValue();
    		str[0] = expandEscapes(engine, str[0]);
    		str[0] = stripEscapes(str[0]);
    		try {
	    		// Counts Shift_JIS bytes, where full-width characters take 2, so "あA" gives 3. If
	    		// encoding fails, 0 is pushed and ret is false.
	    		byte[] data = str[0].getBytes("SJIS");
	    		par[0] = data.length;
					
    		} catch (Exception e) {
    			ret = false;
    		}
    		pushShort(par[0]);
            break;	

		//20	- ログ出力
        case 32:
    		String data_text = (String)popValue();
			DebugLog.log(data_text);
            pushShort(0);
    		break;	

		//21	- 取得ステータス取り出し
        case 33:
        	// Selector 0 reads keyState, 1 keyTrigger and 2 keyRepeat; type 0 uses 0 and an
        	// unknown selector reads 0. The result is the 1-based number of the lowest set bit,
        	// e.g. 0b0100 gives 3 and no key gives 0.
        	par[0] = 0;
        	if (callType == 1) par[0] = (int)popShort();
        	switch (par[0]) {
        	
        	case 0:
        		par[1] = engine.keyState;
        		break;
        	case 1:
        		par[1] = engine.keyTrigger;
        		break;
        	case 2:
        		par[1] = engine.keyRepeat;
        		break;
        	}
        	par[2] = findLowestSetBit(par[1]);
        	pushShort(par[2]);
            break;
		//22	- フレーム待ち
        case 34:
        	// Waits the popped number of frames and stops early only on an exit, not on a key.
        	advmActivity.inputWait = true;
        	par[0] = (int)popShort();
			for (int i2 = 0; i2 < par[0]; i2++) {
				if (advanceFrame()) break;
			}
        	pushShort(0);
            break;

		//23	- 音量取得処理
        case 35:
        	// Channels 0 to 2 index snd_vol; 3 or more return 0.
        	par[1] = (int)popShort();
        	if (par[1] < 3) {
				par[0] = engine.userSettings.snd_vol[par[1]];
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
				// The volume before setChannelVolume is read first, so the previous value is returned.
				par[0] = engine.userSettings.snd_vol[par[1]];
				setChannelVolume(par[1], par[2]);
        	} else {
        		par[0] = 0;
        	}
	        pushShort(par[0]);
            break;

		//25	- 直線描画
        case 37: {
        	// The pushed order is x1, y1, x2, y2. The line uses paintShape with whatever style the
        	// last shape call left, in the text colour at full opacity.
        	int r = popShort();
        	int g = popShort();
        	int b = popShort();
        	int a = popShort();
			engine.paintShape.setColor(engine.textStyle.textColor | (255 << 24));
			engine.canvasLayers[engine.selectedScreen].drawLine(a, b, g, r, engine.paintShape);

			pushShort(0);
			break;
        }
			
		//26	- 四角描画（外枠のみ）
        case 38:
        	// The pushed order is x, y, w, h; the outline uses the text colour.
        	int h38 = popShort();
        	int w38 = popShort();
        	int y38 = popShort();
        	int x38 = popShort();
			// The style stays set on the shared paintShape. Case 39 sets FILL again before its own
			// drawing.
			engine.paintShape.setStyle(Paint.Style.STROKE);
			engine.paintShape.setColor(engine.textStyle.textColor | (255 << 24));
			engine.canvasLayers[engine.selectedScreen].drawRect(new Rect(x38, y38, x38 + w38, y38 + h38), engine.paintShape);

			pushShort(0);
			break;
			
		//27	- 四角描画（塗りつぶし）
        case 39:
        	int h39 = 0;
        	int w39 = 0;
        	int y39 = 0;
        	int x39 = 0;
        	// Type 1 pops an alpha of 0 to 255 first and shifts it into the top byte, e.g. 128
        	// gives 0x80000000; type 0 fills opaque. The fill uses the text colour, not bgColor.
        	int alpha = 0xff000000;
        	try {
        	switch (callType) {
        	case 1: //アルファ指定あり
        		alpha = popShort() << 24;
        	case 0:
				h39 = popShort();
				w39 = popShort();
				y39 = popShort();
				x39 = popShort();
            	break;
            	
        	}
			engine.paintShape.setStyle(Paint.Style.FILL);
			engine.paintShape.setColor(engine.textStyle.textColor | alpha);
			engine.canvasLayers[engine.selectedScreen].drawRect(new Rect(x39, y39, x39 + w39, y39 + h39), engine.paintShape);
			dbMsg = "";
        	} catch (Exception e) {
				dbMsg = "CALL_FILLRECT:\n  x=" + x39 + " y=" + y39 + " w=" + w39 + " h=" + h39 + " alp="+((alpha >> 24) & 0xff)+"  ";
	            ret = false;
        	}	
			pushShort(0);
			break;
			
		//28	- テキスト描画
        case 40:
        	// Draws at x,y on the selected layer without wrapping or kinsoku and leaves the text
        	// cursor where it was.
        	int y40 = popShort();
        	int x40 = popShort();
        	String txt = (String)popValue();
        	drawText3(engine,engine.canvasLayers[engine.selectedScreen], txt, engine.clipRect, engine.textStyle, x40, y40, false, 0, false);
			pushShort(0);
			break;
			
		//29	- 画面初期化・画像領域指定
        case 41:
        	// Type 0 redraws with the current flushRect; type 1 pops x, y, w, h into flushRect for
        	// one redraw. Other types only push 0.
        	switch (callType) {
        	case 0:
		    	clearDraw();
		    	
            	break;
        	case 1:
            	engine.flushRect.height = popShort();
            	engine.flushRect.width = popShort();
            	engine.flushRect.y = popShort();
            	engine.flushRect.x = popShort();
		    	clearDraw();
		        // flushRect holds the popped area only during the clearDraw call above. It is then
		        // reset to 0,0,640,480.
		        engine.flushRect.set(0,0,640,480);
            	break;
        	}
		    pushShort(0);
            break;	
            
        
            
		//32	- 画像ファイル名の取り出し
        case 50:
        	// Returns the name last given to the slot; case 52 sets it to empty.
        	int x50 = popShort();
    		pushValue(engine.imageSlots[x50].name);
			break;	
            
		//33	- パラメータを読み捨てる
        case 51:
        	par[0] = popShort();
			pushShort(0);
            break;
            
		//34	- 画像クリア
        case 52:
        	// Empties the slot so that any later load into it reads the file again, then requests
        	// garbage collection.
        	int z50 = popShort();
        	engine.imageSlots[z50].name = "";
            engine.imageSlots[z50].bitmap = null;
		    
            pushShort(0);
  			System.gc();
            break;
            
		//35	- データ同期登録変更
        case 53:
        	// Blocks until the server reply arrives; syncPlayData decides which variables change.
        	int	n53 =  popShort();
        	ret = syncPlayData(n53);
    		
            pushShort(0);
            break;
            
		//36	- スタック情報初期化
        case 54:
            // Forgets held keys, triggers, repeats and the gesture so input from before this point
            // is ignored.
            resetInputState();
            pushShort(0);
            break;
            
		//37	-  特殊フラグ設定（ｂ）
        case 55:
	        /* 指定フラグの取り出し */
        	par[0] = (int)popShort();
        	/* フラグ取り出し */
        	pushShort(engine.textStyle.lineSpacing);
	        /* フラグ設定 */
        	engine.textStyle.lineSpacing = par[0];
            break;

		//38	-  特殊フラグ設定（ｃ）
        case 56:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.textStyle.letterSpacing);
	        /* フラグ設定 */
			engine.textStyle.letterSpacing = par[0];
            break;
            
		//39	-  特殊フラグ設定（ｄ）
        case 57:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.textStyle.flags);
	        /* フラグ設定 */
			engine.textStyle.flags = par[0];
            break;
            
		//3B	- データ保存時間取り出し
        case 59:
        	// Returns the slot's save time as text, or "" for a slot never saved. A read failure
        	// sets ret to false and pushes nothing.
        	int d3B = popShort();
        	try {
		        str[0] = getSaveTime(d3B);
		        pushValue(str[0]);
        	} catch (Exception e) {
            	ret = false;
            }
            break;

		//3C	- システムメッセージの出力
        case 60:
        	// The pushed order is text, duration; the toast is handled before the empty-string
        	// result is pushed.
        	String s3C_0 = (String)popValue();
        	int n3C_1 = popShort();
      		showToast(s3C_0, n3C_1);
      		pushValue("");
            break;
		//3D	  mpg再生
        case 61:
			// The pushed order is number, file, w, h. After posting the player, frames run while
			// getPlayResult is 0, and a negative result is reported as an error. An exit skips the
			// result.
			int h = popShort();
			int w = popShort();
			String file = (String)popValue();
			int no = popShort();
            VideoPlayer player = new VideoPlayer(w, h, no, file);
	        /* メインスレッドの処理待ち */
            postAndWait(new GameMessage(activity, engine, 1, player));
	        int result = player.getPlayResult();
	        boolean l_abort61 = false;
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
        	// The animation slot must already hold an animation; loadSequence errors are reported
        	// with the slot and the sequence text.
        	String seq = "";
        	int n = 0;
            seq  = (String)popValue();
            n = popShort();
            if (engine.animations[n] == null) {
            	ret = false;
            	dbMsg = "anim[" + n + "] = null";
            } else {
                try { engine.animations[n].loadSequence(seq); }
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
        // Type 1 pops animation number, a third value passed to show, x and y; when that third
        // value is 1 the position is also offset by the text cursor. Type 0 takes only the number
        // and shows it at the cursor with 1. Any other type shows animation 0 at 0,0 with 1.
        switch (callType) {
	        case 1:
	        	y63 = popShort();
	        	x63 = popShort();
	        	time63 = popShort();
	        	no63 = popShort();
                if (time63 == 1) {
                	x63 += engine.textCursorX;
                	y63 += engine.textCursorY;
                }
                break;
	        case 0:
	        	no63 = popShort();
                x63 = engine.textCursorX;
                y63 = engine.textCursorY;
                break;
	        }

            engine.animations[no63].show(x63, y63, time63);

            pushShort(0);
            break;
            
		//40	- ＧＩＦアニメ削除
        case 64:
	        /* 指定アニメーション */
        	int n64 = popShort();
            // Hides the animation; the slot must not be empty.
            engine.animations[n64].hide();
            pushShort(0);
            break;
            
		//41	- 指定レコードのデータ情報取り出し
        case 65:
	        // Pushes the slot's save flag; a negative flag also sets ret to false.
	        par[0] = (int)popShort();
	        par[1] = getSaveFlag(par[0]);
	        pushShort(par[1]);
	        
	        if (par[1] < 0) ret = false;
            break;

		//42	- レコードのクリア
        case 66:
        	// Clears the slot's flag in sys.dat and overwrites the slot file with empty data.
        	int x66 = popShort();
            ret = clear_usr_data(x66);
            pushShort(0);
            break;

		//43	- データ保存
        case 67:
        	// The read table is saved first, whatever the type. Type 1 pops slot, kind, start and
        	// count and merges only that range into the slot file; type 0 saves all variables to
        	// the slot.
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
        	// Type 1 merges a range from the slot into the current variables and keeps running the
        	// same script. Type 0 replaces all variables from the slot, switches package if the
        	// save names another one, then reloads the saved script.
        	switch (callType) {
        	case 1:
	        	par[3] = (int)popShort();
	        	par[2] = (int)popShort();
	        	par[1] = (int)popShort();
	        	par[0] = (int)popShort();
        		ret = loadUserData(par[0], par[1], par[2], par[3]);
            	break;

            //08	- 指定レコードデータ読み込み
            case 0:
            	saveKidokuData();
                par[0] = (int)popShort();
                String packageName;
            	// The breaks inside this type leave only the inner switch, so 0 is still pushed
            	// below even when loading fails.
            	try {
	            	packageName = loadUserData(par[0]);
            	} catch (Exception e) {
            		ret = false;
                    break;
            	}
            	// vm_ver here is the version stored in the save. loadVm then sets it from the
            	// script file, so loadedFromSave becomes true only when both match; case 83
            	// reports it.
            	long oldVersion = engine.sysData.vm_ver;
            	/* 使用パッケージが異なる場合、アンロード/ロードする */
            	if (!engine.userSettings.use_name.equals(packageName) && !packageName.equals("")) {
            		boolean isSuccess = loadPackage(packageName);
            		if (!isSuccess) {
                        console.setMode(102);
                        ret = false;
                        break;
                    }
                    useJar();
                    
            	}
        	    /* VMの生成 */
        	    if (!engine.exitRequested) {
        	        if (!loadScript(engine.sysData.vm_name)) {
            	        ret = false;
                        break;
        	        }
        	        /* VMを読み込み */
                    loadVm(engine.sysData.vm_name);
                    engine.loadedFromSave = oldVersion == engine.sysData.vm_ver;
                    engine.vmReloaded = true;
        	    }
            	break;
        	}
        	
            pushShort(0);
            break;

		//45	- スピード設定
        case 69:
	        // Swaps kinsokuMode and returns the old value. Nonzero reserves one column at the line
	        // end and enables the kinsoku categories in drawText2.
	        par[0] = popShort();
	        /* 変数取り出し */
	        pushShort(engine.kinsokuMode);
	        /* スピード設定 */
            engine.kinsokuMode = par[0];
	        break;

		//46	- フラグ設定/取得
        case 70:
	        /* 指定フラグの取り出し */
        	int id = popShort();
            // Test-and-set on the current script's table in vmState.flgs: flag id is bit id%8 of
            // byte id/8, e.g. 19 is bit 3 of byte 2. The old bit is returned and the bit is left
            // set.
            int block = id/8;
            int bit = id % 8;
	        /* フラグ取り出し */
            int flgv = engine.vmState.flgs[block] & 0xff;
            int prev = (flgv >> bit) & 0x01;
	        /* フラグ設定 */
            flgv = flgv | (0x01 << bit);
            engine.vmState.flgs[block] = (byte)flgv;
	        /* 変数に設定 */
            pushShort(prev);
            break;

		//47	- 停止
        case 71:
        	int time = popShort();
        	// Exits only once exitRequested is true or dialogOpen is false. While paused, it sleeps
        	// again for the same time; otherwise it polls every 50 ms.
        	while (true) {
        		try { sleep(time); } catch (Exception e) { }
        		if (engine.exitRequested) break;
        		if (engine.paused) continue;
        		if (!dialogOpen) break;
        		time = 50;
        	}
            pushShort(0);
            break;
            
        case 72:
        	/* 変数取り出し */
        	par[0] = popShort();
        	// Returns the previous active screen number; copyRect runs its transition effects only
        	// on this layer.
        	par[1] = engine.activeScreen;
			engine.activeScreen = par[0];
			// drawMode is 2 only for this clearDraw call and is left at 1 afterwards.
			engine.drawMode = 2;
			clearDraw();
			engine.drawMode = 1;
	        /* 以前の値を返す */
        	pushShort(par[1]);
			break;
			
		//49	- 音量設定
        case 73:
        	/* 変数取り出し */
        	par[0] = popShort();
        	// The first pop is the x offset and the second is the y offset, so the script
        	// pushes y before x.
        	par[1] = popShort();
			engine.scrollOffsetY = par[1];
			engine.scrollOffsetX = par[0];
			engine.drawMode = 2;
			clearDraw();
			engine.drawMode = 1;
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
        	// Type 1 switches to a package whose file is already present, with no download; type 0
        	// applies the pending download through useJar. The break on a missing file leaves only
        	// the inner switch, so 0 is still pushed.
        	switch (callType) {
        	//01	- 同期リクエスト
        	case 1:
            	String sync_name = (String)popValue();
            	if (advmActivity.hasLocalFile(sync_name+".pkg")) {
        			engine.userSettings.use_name = sync_name;
        			try {advmActivity.applyUseName(sync_name);} catch (Exception e6) {}
            	} else {
                    console.addMessage("Method : CALL_SYNCPACKAGE");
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
        	// The text after the last slash is the file name and the text before it the folder,
        	// e.g. "data/list.txt" gives folder "data" and name "list.txt"; with no slash the
        	// folder is baseUrl.
        	String url = (String)popValue();
			String encoded_name = url;
			String encoded_folder = engine.baseUrl;
			int encoded_slash_position = url.lastIndexOf("/");
			if (encoded_slash_position < 0) {			//スラッシュなし。
				encoded_name = url;
				encoded_folder = engine.baseUrl;
			} else {
				encoded_name =   url.substring(encoded_slash_position + 1);
				encoded_folder = url.substring(0, encoded_slash_position);
			}
			DownloadThread download = new DownloadThread(activity, engine, encoded_folder, encoded_name, 0L, true);
			download.start();
			boolean l_abort77 = false;
			// Frames keep running until the download reports COMPLETED; an exit cancels it
			// instead.
			while (true) {
				if (download.getStatus() == DownloadThread.COMPLETED) break;
				l_abort77 = advanceFrame();
				if (l_abort77) {
					download.cancel();
					break;
				}
			}
			String data_string = "";
        	try {
                // The body is decoded as Shift_JIS only on HTTP 200; any other response gives an
                // empty string. The temporary file is deleted in every case.
                if (download.getResponseCode() == HttpURLConnection.HTTP_OK) {
                	data_string = new String(download.getData(), "Shift_JIS");	
                }
        	} catch (Exception e9) {
                console.addMessage("Method : CALL_HTTPREQUEST");
                console.addMessage("Error : 文字列に変換できませんでした。");
                console.setMode(100);
                data_string = "";
                ret = false;
        	} finally { download.deleteTempFile(); }
    		pushValue(data_string);
            break;	
            
		//4e	- 文字列→数値変換
        case 78:
        	String numstring = (String)popValue();
        	try {
            	// Surrounding spaces are trimmed and the value is cut to 16 bits by pushShort.
            	// Text that is not a number pushes nothing.
            	int value = Integer.parseInt(numstring.trim());
            	pushShort(value);
    		} catch (Exception ex) {
    			console.addMessage("Method : CALL_PARSENUMBER");
                console.addMessage("Error : 数値に変換できません  [" + numstring + "]");
                console.setMode(100);
                ret = false;
    		}

            break;
            
          	
		//4f	- URLボタン
        case 79:
    		String jump_url = (String)popValue();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump_url));
            activity.startActivity(intent);
            // Polls every 50 ms and stops once paused is false or exitRequested is true.
            while (true) {
            	if (engine.paused == false) break;
            	if (engine.exitRequested) break;
            	try {sleep(50);} catch (Exception e){}
            }
            // Input is reset after the wait so keys pressed during it do not trigger anything.
            resetInputState();
    		pushShort(0);
            break;
            
          	
		//50	- 一時停止
        case 80:
        	showSandglass();
        	pushShort(0);
            break;          	
          	
		//51	- 一時停止解除
        case 81:
        	hideSandglass();
        	pushShort(0);
            break;          	

		//52	- 乱数
        case 82:
        	// Takes 15 random bits and reduces them modulo the limit, giving 0 to n-1; e.g. 4660
        	// with limit 6 gives 4. A limit of 0 or less gives 0.
        	int random_value = 0;
        	par[0] = popShort();
        	if (par[0] > 0) {
	        	par[1] = engine.random.nextInt() & 0x7fff;
	        	par[2] = par[1] % par[0];
	        	random_value = par[2];
        	} else {
        		random_value = 0;
        	}
        	pushShort(random_value);
    		break;
    		
		//53	- 入力ロック
        case 83:
        	// Returns 1 when the last full load used a save whose script version matches the
        	// script now loaded.
        	pushShort(engine.loadedFromSave ? 1 : 0);
    		break;

          	
		//54	- 時間取得処理（日時）
        case 84:
    		engine.startTime = Calendar.getInstance().getTime().getTime();
        	pushShort(0);
    		break;

		//55	- 時間取得処理（差分）
        case 85:
        	// 0xffff8000 is sign-extended to a long mask, so any difference of 32768 ms or more,
        	// or a negative one, becomes 32767; 40000 ms reads as 32767.
        	long nowTime = Calendar.getInstance().getTime().getTime();
        	long diff = nowTime - engine.startTime;
        	
        	if ((diff & 0xffff8000) != 0) diff = 32767;
        	pushShort((short)diff);
    		break;
    		        	
		//56	- 文字色の直接指定
        case 86:
            // Cases 86 to 95 set the log view's colours, spacing, flags, kinsoku mode and clip in
            // the same way as the main text calls.
            try { engine.logTextStyle.textColor = loadColor(callType, engine.logTextStyle.textColor, "CALL_SETLTXTCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLTXTCOL";
                ret = false;
            }
        	break;

		//57	- 文字背景色の直接指定
        case 87:
            try { engine.logBgColor = loadColor(callType, engine.logBgColor, "CALL_SETLBGCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLBGCOL";
                ret = false;
            }
        	break;

		//58	- 文字影の色の直接指定
        case 88:
        try { engine.logTextStyle.shadowColor = loadColor(callType, engine.logTextStyle.shadowColor, "CALL_SETLSHDCOL"); }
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
        	pushShort(engine.logTextStyle.lineSpacing);
	        /* フラグ設定 */
        	engine.logTextStyle.lineSpacing = par[0];
            break;

		//5a	-  特殊フラグ設定（ｃ）
        case 90:
        	par[0] = popShort();
            pushShort(engine.logTextStyle.letterSpacing);
			engine.logTextStyle.letterSpacing = par[0];
            break;
            
		//5b	-  特殊フラグ設定（ｄ）
        case 91:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.logTextStyle.flags);
	        /* フラグ設定 */
			engine.logTextStyle.flags = par[0];
            break;
            
		//5c	- テキスト表示スピード指定
        case 92:
	        /* 指定フラグの取り出し */
        	par[0] = popShort();
        	/* フラグ取り出し */
            pushShort(engine.logKinsokuMode);
	        /* フラグ設定 */
			engine.logKinsokuMode = par[0];
            break;

          	
		//5D	- 重ね合わせ設定
        case 93: {
        	// The pushed order a, b, c, d goes straight to logClipRect.set; addLog reads its x and
        	// width to wrap log lines.
        	int d = popShort();
        	int c = popShort();
        	int b = popShort();
        	int a = popShort();
            engine.logClipRect.set(a,b,c,d);
            pushShort(0);
            break;
        }
            
		//5e	- テキストタイトル色の直接指定
        case 94:
            try { engine.logTitleColor = loadColor(callType, engine.logTitleColor, "CALL_SETLTITCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLTITCOL";
                ret = false;
            }
            break;
            
		//5f	- テキスト枠色の直接指定
        case 95:
            try { engine.logFrameColor = loadColor(callType, engine.logFrameColor, "CALL_SETLFRMCOL"); }
            catch (Exception e) {
            	dbMsg = "CALL_SETLFRMCOL";
                ret = false;
            }
            break;
            
		//60	- 重ね合わせ画像指定
        case 96:
        	str[0] = (String)popValue();
        	
        	engine.logTitle = str[0];
            
            pushShort(0);
    		break;
            
            
		//61	- 文字入力 記録付き
        case 97:
    		str[0] = (String)popValue();
            // inputText returns "" if an exit is requested while the dialog is open.
            str[1] = inputText(str[0]);
    		pushValue(str[1]);
            break;	  
            
		//62	- 文字変換（大文字化）
        case 98:
    		str[0] = (String)popValue();
			str[1] = str[0].toUpperCase();
    		pushValue(str[1]);
            break;	  
            
		//63	- 文字変換（小文字化）
        case 99:
    		str[0] = (String)popValue();
			str[1] = str[0].toLowerCase();
    		pushValue(str[1]);
            break;
            
        // Cases 100 to 102 return an empty string.
        case 100:
    		pushValue("");
            break;
            
        case 101:
    		pushValue("");
            break;
            
        case 102:
    		pushValue("");
            break;
            
        case 103:
        	// Type 0 returns the cursor x; any other type returns y.
        	if (callType == 0) {
		        pushShort(engine.textCursorX);
        	} else {
		        pushShort(engine.textCursorY);
        	}
	        break;
	        
		//68	- 各種フラグ取得処理
    case 104:
    	// Types 0 and 1 test bit 0x80000 of the held and the newly pressed key state. Type 2
    	// reports the release flag, which advanceFrame keeps for one frame; types 3 and 4 push the
    	// touch position. Other types push nothing.
    	boolean b104 = false;
    	switch (callType) {
    	case 0:
    		b104 = ((engine.keyState & 0x80000) != 0) ? true : false;
	        pushBool(b104);
    		break;
    	case 1:
    		b104 = ((engine.keyTrigger & 0x80000) != 0) ? true : false;
	        pushBool(b104);
    		break;
    	case 2:
	        pushBool(engine.touchReleased);
    		break;
    	case 3:
            pushShort(engine.touchPosX);
	        break;
    	case 4:
            pushShort(engine.touchPosY);
	        break;
    	}

        break;
    	
		//69	- ディレイ取得処理
    case 105:
        // Read-and-clear: the gesture is returned and then reset to 0.
        pushShort(engine.gesture);
        engine.gesture = 0;
        break;
        
    case 108:
    	// The popped SE number is 0 or 1; isSoundPlaying adds 1 to reach the player.
    	pushBool(isSoundPlaying(popShort()));
        break;

		//80	- データ入力
        case 128:
        	/* 変数取り出し */
        	par[1] = popShort();
        	/* 変数取り出し */
        	par[0] = popShort();
	        // The pushed order is first then second string variable number; both are shown for
	        // editing and overwritten.
	        inputStrings(par[0], par[1]);
            pushShort(0);
            break;
            
        case 129:
        	// Set here and not cleared by any call in this class.
        	engine.backKeyCaptured = true;
            pushShort(0);
            break;
            
		//83	- 詳細画面処理
        case 131:
        	// Works like case 23 but for the settings dialog; message 6 carries 0 for type 0 and 1
        	// for any other type.
        	configDialog.setActive(true);
	        /* メインスレッドの処理待ち */
            postAndWait(new GameMessage(activity, engine, 6, callType == 0 ? 0 : 1));
	        boolean l_abort131 = false;
	        while (configDialog.isActive()) {
	            l_abort131 = advanceFrame();
	            if (l_abort131) break;
	        }
	        if (l_abort131) break;
            pushShort(0);
	        /* メインスレッドで処理後、再開 */
	        postAndWait(new GameMessage(activity, engine, 13));
            break;
            
		//84	- セーブ・ロード画面処理
        case 132:
	        // Opens the save and load screen with callType as its mode. After it closes, type 1
	        // with a chosen slot runs the same reload steps as case 68 type 0. The breaks here
	        // leave the outer switch, so on failure or exit no value is pushed and message 13 is
	        // not sent.
	        save.setActive(true);
            /* メインスレッドで処理開始 */
	        postAndWait(new GameMessage(activity, engine, 9, callType, 0));
	        boolean l_saveState_skip = false;
	        while (save.isActive()) {
	            l_saveState_skip = advanceFrame();
	            if (l_saveState_skip) break;
	        }
	        if (l_saveState_skip) break;
	        int l_saveState_no = save.getRecno();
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
	            long oldVersion = engine.sysData.vm_ver;
	            if (!engine.userSettings.use_name.equals(saveName) && !saveName.equals("")) {
	                boolean isSuccess = loadPackage(saveName);
	                if (!isSuccess) {
	                    console.addMessage("Method : CALL_RECORD");
	                    console.setMode(102);
	                    ret = false;
	                    break;
	                }
	                useJar();
	            }
	            if (!loadScript(engine.sysData.vm_name)) {
	            	ret = false;
	                break;
	            }
	            loadVm(engine.sysData.vm_name);
	            engine.loadedFromSave = oldVersion == engine.sysData.vm_ver;
	            engine.vmReloaded = true;
    		}
	        pushShort(0);
	        resetInputState();
	        /* メインスレッドで処理後、再開 */
	        postAndWait(new GameMessage(activity, engine, 13));
	        break;

		//85	- ステータスの設定
		case 133:
			// The pushed order is button, flag; both go to the UI thread through postEnableButton.
			par[0] = popShort();
			i = popShort();
			postEnableButton(i, par[0]);
		    pushShort(0);
			break;
			
		//86	- スクリーン表示倍率の取得
		case 134:
			pushShort(activity.displayScale);
            break;
            
		
		default:
			// An unknown call number is only logged; ret stays true and nothing is pushed.
			DebugLog.log("  " + callNames[cmd] + " --- [no command]");
			break;
        }
        // This summary is added only while the console is not yet in error mode, so the first
        // failure's details stay in front. The mode becomes 100 only when the failing method did
        // not already choose one, such as 102.
        if (!ret && !console.isErrorMode()) {
            console.addMessage("Method : call");
            console.addMessage("No. = "+cmd+" ("+callNames[cmd]+")");
            console.addMessage(dbMsg);
            if (console.getMode() == 0) console.setMode(100);
        }
        return ret;
    }


    /**
     * Copies a width by height block from layer srcIndex at srcX,srcY to layer dstIndex at
     * dstX,dstY. Transitions go through mainBitmap: each step draws the whole destination layer,
     * then the source block at rising alpha, redraws and waits one frame; the final image is
     * copied back into the destination layer.
     */
    private boolean copyRect(int srcIndex, int srcX, int srcY, int width,
                                    int height, int dstIndex, int effect,
                                    int dstX, int dstY) {
        try {
            Rect src = new Rect(srcX, srcY, srcX + width, srcY + height);
            Rect dst = new Rect(dstX, dstY, dstX + width, dstY + height);

            // Transition effects run only when the destination is the layer index held in
            // engine.activeScreen; other layers always get a plain copy.
            if (dstIndex == engine.activeScreen && effect != 0) {
                switch (effect) {
                    case 1: {
                        // Effect 1 takes five steps with alpha 0, 64, 128, 192 and 255 (256 is
                        // clamped); effect 2 takes nine steps of 32. The last step leaves
                        // paintShape fully opaque and drawMode at 3.
                        for (int alpha = 0; alpha <= 4; alpha++) {
                            int v = alpha * 64;
                            engine.paintShape.setAlpha(v >= 256 ? 255 : v);
                            engine.canvasMain.drawBitmap(engine.screenBitmaps[dstIndex], 0, 0, null);
                            engine.canvasMain.drawBitmap(engine.screenBitmaps[srcIndex], src, dst, engine.paintShape);
                            engine.drawMode = 3;
                            clearDraw();
                            advanceFrame();
                        }
                        engine.canvasLayers[dstIndex].drawBitmap(engine.mainBitmap, 0, 0, null);
                        break;
                    }
                    case 2: {
                        for (int alpha = 0; alpha <= 8; alpha++) {
                            int v = alpha * 32;
                            engine.paintShape.setAlpha(v >= 256 ? 255 : v);
                            engine.canvasMain.drawBitmap(engine.screenBitmaps[dstIndex], 0, 0, null);
                            engine.canvasMain.drawBitmap(engine.screenBitmaps[srcIndex], src, dst, engine.paintShape);
                            engine.drawMode = 3;
                            clearDraw();
                            advanceFrame();
                        }
                        engine.canvasLayers[dstIndex].drawBitmap(engine.mainBitmap, 0, 0, null);
                        break;
                    }
                    // Any other nonzero effect copies plainly but still redraws one frame because
                    // the destination is engine.activeScreen.
                    default: {
                        if (dstIndex != srcIndex) {
                            engine.canvasLayers[dstIndex].drawBitmap(engine.screenBitmaps[srcIndex], src, dst, null);
                        } else {
                            // When source and destination are the same layer, the copy is staged
                            // through canvasMain and read back from mainBitmap, rather than drawing a
                            // bitmap onto itself.
                            engine.canvasMain.drawBitmap(engine.screenBitmaps[srcIndex], 0, 0, null);
                            engine.canvasLayers[dstIndex].drawBitmap(engine.mainBitmap, src, dst, null);
                        }
                        clearDraw();
                        advanceFrame();
                        break;
                    }
                }
            } else {
                if (dstIndex != srcIndex) {
                    engine.canvasLayers[dstIndex].drawBitmap(engine.screenBitmaps[srcIndex], src, dst, null);
                } else {
                    engine.canvasMain.drawBitmap(engine.screenBitmaps[srcIndex], 0, 0, null);
                    engine.canvasLayers[dstIndex].drawBitmap(engine.mainBitmap, src, dst, null);
                }
            }
            return true;
        } catch (Exception ex) {
            console.addMessage("Method : copy_rect");
            console.addMessage("sn=" + srcIndex + " sx=" + srcX + " sy=" + srcY + " w=" + width + " h=" + height + " dn=" + dstIndex + " en=" + effect + " dx=" + dstX + " dy=" + dstY);
            console.setMode(100);
            return false;
        }
    }

    /**
     * Prepares player 0 with filename.ogg. When external storage is mounted and assetIndex lists
     * the file, the player reads its offset and length inside the named .pkg file in pkgDir; if
     * that file is missing or any step fails, the bundled asset snd/filename.ogg is used. Volume
     * is snd_vol[0] out of 100.
     */
    private boolean loadBgm(int trackId, String filename) {
        boolean ok = true;
        SaveSlot bindAsset = null;
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        DebugLog.log("bgm_load: fn=" + filename + ".ogg SD=" + isMounted);
        if (isMounted && (bindAsset = (SaveSlot) advmActivity.assetIndex.get((filename + ".ogg"))) != null) {
            FileInputStream fin = null;
            try {
                File tmpobb = new File(advmActivity.pkgDir, bindAsset.packName + ".pkg");
                if (tmpobb.exists()) {
                    fin = new FileInputStream(tmpobb);
                    FileDescriptor fd = fin.getFD();
                    engine.mediaPlayers[0].reset();
                    engine.mediaPlayers[0].setDataSource(fd, bindAsset.offset, bindAsset.length);
                    engine.mediaPlayers[0].setVolume(engine.userSettings.snd_vol[0] / 100f, engine.userSettings.snd_vol[0] / 100f);
                    engine.mediaPlayers[0].prepare();
                    return ok;
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        }
        try {
            AssetFileDescriptor afd = activity.getResources().getAssets().openFd("snd/" + filename + ".ogg");
            FileDescriptor fd = afd.getFileDescriptor();
            engine.mediaPlayers[0].reset();
            engine.mediaPlayers[0].setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            engine.mediaPlayers[0].setVolume(engine.userSettings.snd_vol[0] / 100f, engine.userSettings.snd_vol[0] / 100f);
            engine.mediaPlayers[0].prepare();
        } catch (Exception ex) {
            console.addMessage("bgm_load:");
            console.addMessage("no=0 file name=" + filename);
            console.addMessage("ＢＧＭデータのロードに失敗しました。");
            // Mode 102 is used when storage is not mounted, 100 otherwise.
            console.setMode(isMounted ? 100 : 102);
            ok = false;
        }
        return ok;
    }

    private boolean postAndWait(GameMessage msg) {
        Message message = new Message();
        message.what = msg.what;
        message.obj = msg;
        // sendMessage only queues the message, so the loop below is what makes this call wait for
        // the UI thread.
        activity.handler.sendMessage(message);
        // Polls every 50 ms until the UI thread clears msg.pending or an exit is
        // requested. The return value is engine.exitRequested, not whether the message was
        // handled.
        while (msg.pending && !engine.exitRequested) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {}
        }
        return engine.exitRequested;
    }

    /**
     * Returns the byte as 0 to 255.
     */
    private int readByte(byte[] nums, int index) {
        return nums[index] & 0xFF;
    }

    /**
     * Cells are 22 px squares, 16 to a row; cell 20 gives left 88 and top 22, i.e. Rect(88, 22,
     * 110, 44).
     */
    private static Rect getCharRect(char ch) {
        Rect ret = null;
        int glyphIndex = glyphIndex(ch);
        if (glyphIndex < 0) {
            ret = null;
        } else {
            int left = (glyphIndex % 16) * 22;
            int top = (glyphIndex / 16) * 22;
            ret = new Rect(left, top, left + 22, top + 22);
        }
        return ret;
    }

    private void postEnableButton(int button, int flag) {
        // Message type 14 carries button and flag to the UI thread, and the caller blocks until it
        // is handled.
        postAndWait(new GameMessage(activity, engine, 14, button, flag));
    }

    /**
     * The track number is not used; player 0 is started. The state flags are updated before start,
     * and an exception from start is ignored.
     */
    private void playBgm(int trackNo, boolean loop) {
        engine.stateFlags[0].markPlaying(0, loop);
        try {
            engine.mediaPlayers[0].setLooping(loop);
            engine.mediaPlayers[0].start();
        } catch (Exception ex) {}
    }

    /**
     * Undoes one beginModal. The counter is clamped at 0, and only when it reaches 0 is dialogOpen
     * cleared and the running animations restarted.
     */
    public static void endModal(GameState gs) {
        gs.waitCounter--;
        if (gs.waitCounter <= 0) {
            gs.waitCounter = 0;
            dialogOpen = false;
            resumeAnimations(gs);
        }
    }

    /**
     * Copies part of slot file user<slot>.dat into the current variables: mode 0 copies count flag
     * bits from bit offset, mode 1 count number registers and mode 2 count strings from index
     * offset. Any other mode copies nothing and still returns true.
     */
    private boolean loadUserData(int slot, int mode, int offset, int count) {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        int numCharsRead = 0;
        int bytePos = offset / 8;
        int bitOfs = offset % 8;
        SysData dto;
        try {
            // Slot files are user0.dat to user9.dat in the app's data directory.
            String fname = "/data/data/" + activity.getPackageName() + "/user" + java.lang.Integer.toString(slot) + ".dat";
            File file = new File(fname);
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            dto = (SysData) oin.readObject();
        } catch (Exception ex) {
            console.addMessage("Method: load_usr_data_part(" + slot + "," + mode + "," + offset + "," + count + ")");
            console.addMessage("データの読み込みに失敗しました");
            console.setMode(100);
            return false;
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception ex1) {}
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex1) {}
            }
        }
        switch (mode) {
        case 0: { // bit
            int bit = 0;
            int bitBuff = 0;
            // Builds one byte mask at a time, from bit 0 upwards: bits before offset are skipped,
            // then count bits are set. For offset 10 and count 3, byte 1 gets mask 0x1C, bits 2 to
            // 4, and the loop ends because the count has been reached.
            while (numCharsRead < count) {
                bitBuff = 0;
                bit = 0;
                while (bit < 8) {
                    bitBuff >>= 1;
                    if (bitOfs <= 0 && numCharsRead < count) {
                        bitBuff |= 0x80;
                    }
                    if (bitOfs <= 0) {
                        numCharsRead++;
                    }
                    bit++;
                    bitOfs--;
                }
                // Only the masked bits change; the rest of the byte keeps its current value.
                engine.sysData.vm_flgs[bytePos] = (byte) ((engine.sysData.vm_flgs[bytePos] & ~bitBuff) | (bitBuff & dto.vm_flgs[bytePos]));
                bytePos++;
            }
            break;
        }
        case 1: { // int
            int index = 0;
            while (index < count) {
                engine.sysData.vm_regs[offset + index] = dto.vm_regs[offset + index];
                index++;
            }
            break;
        }
        case 2: { // str
            int index = 0;
            while (index < count) {
                engine.sysData.vm_strs[offset + index] = dto.vm_strs[offset + index];
                index++;
            }
            break;
        }
        }
        return true;
    }

    /**
     * Only SE numbers 0 and 1 are accepted; they are shifted to players 1 and 2, and the volume is
     * read with the shifted index. The lookup order matches loadBgm.
     */
    private boolean loadSe(int slotRaw, String filename) {
        boolean ok = true;
        int slot = slotRaw;
        SaveSlot bindAsset = null;
        if (slot >= 2) {
            console.addMessage("se_load:");
            console.addMessage("no=" + slot + " file name=" + filename);
            console.addMessage("noがＳＥバッファの範囲を超えています。");
            console.setMode(100);
            ok = false;
        } else {
            slot++;
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            DebugLog.log("se_load: fn=" + filename + ".ogg SD=" + isMounted);
            if (isMounted && (bindAsset = (SaveSlot) advmActivity.assetIndex.get((filename + ".ogg"))) != null) {
                FileInputStream fin = null;
                try {
                    File tmpobb = new File(advmActivity.pkgDir, bindAsset.packName + ".pkg");
                    if (tmpobb.exists()) {
                        fin = new FileInputStream(tmpobb);
                        FileDescriptor fd = fin.getFD();
                        engine.mediaPlayers[slot].reset();
                        engine.mediaPlayers[slot].setDataSource(fd, bindAsset.offset, bindAsset.length);
                        engine.mediaPlayers[slot].setVolume(engine.userSettings.snd_vol[slot] / 100f, engine.userSettings.snd_vol[slot] / 100f);
                        engine.mediaPlayers[slot].prepare();
                        return ok;
                    }
                } catch (Exception ex) {
                    DebugLog.log("se_load:");
                    DebugLog.log(ex);
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (Exception ex2) {
                        }
                    }
                }
            }
            try {
                AssetFileDescriptor afd = activity.getResources().getAssets().openFd("snd/" + filename + ".ogg");
                FileDescriptor fd = afd.getFileDescriptor();
                engine.mediaPlayers[slot].reset();
                engine.mediaPlayers[slot].setDataSource(fd, afd.getStartOffset(), afd.getLength());
                afd.close();
                engine.mediaPlayers[slot].setVolume(engine.userSettings.snd_vol[slot] / 100f, engine.userSettings.snd_vol[slot] / 100f);
                engine.mediaPlayers[slot].prepare();
            } catch (Exception ex) {
                console.addMessage("se_load:");
                console.addMessage("no=" + (slot - 1) + " file name=" + filename);
                console.addMessage("ＳＥデータのロードに失敗しました。");
                console.addMessage("SD mount = " + isMounted);
                console.setMode(isMounted ? 100 : 102);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Keeps the sign, so operand 0xFE gives -2 for the negative frame offsets.
     */
    private int readSignedByte(byte[] nums, int index) {
        return nums[index];
    }

    /**
     * volume runs from 0 to 100 and becomes 0.0 to 1.0. slot indexes the players directly, so 0 is
     * BGM and 1 and 2 are the effects; the value is kept in userSettings and saved with it.
     */
    private void setChannelVolume(int slot, int volume) {
        float vol = (float) volume / 100;
        engine.mediaPlayers[slot].setVolume(vol, vol);
        engine.userSettings.snd_vol[slot] = volume;
    }

    /**
     * Effect number 0 or 1 maps to player 1 or 2.
     */
    private void playSe(int slot, boolean loop) {
        DebugLog.log("se_play rep = " + loop);
        int chNo = slot + 1;
        engine.stateFlags[chNo].markPlaying(chNo, loop);
        try {
            engine.mediaPlayers[chNo].setLooping(loop);
            engine.mediaPlayers[chNo].start();
        } catch (Exception ex) {}
    }

    /**
     * Only the platform animation is stopped; running stays true, so resumeAnimations restarts the
     * same ones.
     */
    public static void stopAnimations(GameState gs) {
        for (int num = 0; num < 3; num++) {
            FrameAnimation anmData = gs.animations[num];
            if (anmData == null) continue;
            if (anmData.running) {
                anmData.animation.stop();
            }
        }
    }

    /**
     * Loads filename into the slot unless the slot already has that name, in which case it returns
     * true at once. The old bitmap is recycled first. A mounted package is tried through
     * readPackedFile, then the bundled img asset, where a leading "_" becomes "s_", e.g.
     * "_title.png" is read as "s_title.png".
     */
    private boolean loadImage(int slot, String filename) {
        boolean ok = true;
        if (!engine.imageSlots[slot].name.equals(filename)) {
            engine.imageSlots[slot].name = filename;
            if (engine.imageSlots[slot].bitmap != null) {
                engine.imageSlots[slot].bitmap.recycle();
                engine.imageSlots[slot].bitmap = null;
                System.gc();
            }
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isMounted) {
                byte[] bytes = advmActivity.readPackedFile(filename);
                if (bytes != null) {
                    engine.imageSlots[slot].bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    return ok;
                }
            }
            String renameFn = null;
            if (filename.startsWith("_")) {
                renameFn = filename.replaceFirst("_", "s_");
            } else {
                renameFn = filename;
            }
            try {
                byte[] img = advmActivity.readAsset(activity, "img", renameFn);
                if (img != null) {
                    engine.imageSlots[slot].bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                } else {
                    throw new Exception("File not found.");
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
                console.addMessage("load_image:  " + Integer.toString(slot) + " , " + filename);
                console.addMessage("rename = " + renameFn);
                console.addMessage("SD mount = " + isMounted);
                console.addMessage(ex.getClass().toString());
                console.addMessage(ex.getMessage());
                console.setMode(isMounted ? 100 : 102);
                ok = false;
            }
        }
        return ok;
    }

    private void inputStrings(int firstNo, int secondNo) {
        // Mode 1 edits two strings: vm_strs[firstNo] and vm_strs[secondNo] are shown and then
        // overwritten with what the user entered. There is no cancel path here.
        console.clearMessages();
        console.addMessage(engine.sysData.vm_strs[firstNo]);
        console.addMessage(engine.sysData.vm_strs[secondNo]);
        console.setMode(1);
        showConsoleDialog();
        while (console.isAwaitingAnswer()) {
            advanceFrame();
        }
        engine.sysData.vm_strs[firstNo] = console.getMessage(0);
        engine.sysData.vm_strs[secondNo] = console.getMessage(1);
        // Message 13 is posted and the console reset once both answers have been read.
        postAndWait(new GameMessage(activity, engine, 13));
        console.reset();
    }

    /**
     * Restarts only the animations whose running flag stayed true through stopAnimations.
     */
    public static void resumeAnimations(GameState gs) {
        for (int num = 0; num < 3; num++) {
            FrameAnimation anmData = gs.animations[num];
            if (anmData == null) continue;
            if (anmData.running) {
                anmData.animation.start();
            }
        }
    }

    /**
     * Returns false; case 26 ignores the result.
     */
    private boolean isAvailable(String url) {
        return false;
    }

    /**
     * Shows mode 2 input with a fixed prompt and the script's message, then runs frames until it
     * is answered. An exit returns "" without posting message 13 or resetting the console.
     */
    private String inputText(String message) {
        console.clearMessages();
        String ret = "";
        console.addMessage("テキストを入力して下さい。");
        console.addMessage(message);
        console.setMode(2);

        showConsoleDialog();
        boolean isCancel = false;
        while (console.isAwaitingAnswer()) {
            isCancel = advanceFrame();
            if (isCancel) break;
        }
        if (isCancel) {
            ret = "";
        } else {
            ret = console.getMessage(0);
            postAndWait(new GameMessage(activity, engine, 13));
            console.reset();
        }
        return ret;
    }

    /**
     * Requests player playerId's data at api/sync under baseUrl, writes hp into number register
     * 909, cut to a short, and up to ten booleans from "b" into flags 3090 to 3099. A failure, a
     * non-200 answer or success false reports an error and returns false.
     */
    private boolean syncPlayData(int playerId) {
        boolean ret = true;
        DownloadThread comm = new DownloadThread(activity, engine, engine.baseUrl, "api/sync?p=" + Integer.toString(playerId), 0L, true);
        try {
            comm.start();
            // Status 5 means the request has finished
            while (comm.getStatus() != DownloadThread.COMPLETED) {
                if (advanceFrame()) {
                    comm.cancel();
                    break;
                }
            }
            if (comm.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(new String(comm.getData(), "UTF-8"));
                if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    engine.sysData.vm_regs[909] = (short) data.getInt("hp");
                    JSONArray flg = data.getJSONArray("b");
                    for (int cnt = 0; cnt < flg.length() && cnt < 10; cnt++) {
                        setFlagBit(3090 + cnt, flg.getBoolean(cnt));
                    }
                } else {
                    console.addMessage("Method : CALL_SYNCPLAYDATA");
                    console.addMessage("Error : プレイデータを取得できませんでした。");
                    console.setMode(100);
                    ret = false;
                }
            } else {
                console.addMessage("Method : CALL_SYNCPLAYDATA");
                console.addMessage("Error : プレイデータを取得できませんでした。");
                console.setMode(100);
                ret = false;
            }
        } catch (Exception ex) {
            console.addMessage("Method : CALL_SYNCPLAYDATA");
            console.addMessage("Error : プレイデータを取得できませんでした。");
            console.setMode(100);
            ret = false;
        } finally {
            comm.deleteTempFile();
        }
        return ret;
    }

  /**
   * Types text into the selected layer at the text cursor with textStyle, waiting textDelay frames
   * per character, and returns the remainder that would start below the clip, with ESC 6 already
   * expanded. Unlike drawText3 it moves textCursorX and textCursorY, honours ESC 4 and ESC 5
   * vibration, and uses kinsokuMode both for the reserved column and for the character categories.
   */
  private String drawText2(String text) {
    Rect rect1=null;

    text=expandEscapes(engine,text);
    float offsetY2=engine.offsetY;
    int charWidth=engine.charWidth;
    int len3=text.length();
    char[] cbuf=new char[len3];

    // Usable line width is rounded down to a multiple of half of charWidth, which must be at least
    // 2. For example, width 305 and charWidth 24 give 300. wrapX is where the last full column of
    // charWidth begins.
    int w2buf=engine.clipRect.width-engine.clipRect.width%(charWidth/2);
    int wrapX=engine.clipRect.x+w2buf-charWidth;

    int nx=engine.textCursorX;
    int ny=engine.textCursorY;
    // ndelay is a local copy, so a key press can drop the delay for the rest of this text without
    // changing textDelay.
    int ndelay=engine.textDelay;
    int vibrating=0;
    // Colours changed by escapes last only for this call; each call starts again from textStyle.
    int textColor=engine.textStyle.textColor;
    int shadowColor=engine.textStyle.shadowColor;
    Paint grc=new Paint();
    text.getChars(0,len3,cbuf,0);

    Object ot;
    float width;
    int mode;
    String rest="";

    // When kinsokuMode is non-zero, one more column is reserved so that mode-1 characters have room
    // to hang past wrapX.
    if(engine.kinsokuMode!=0){
      wrapX-=charWidth;
    }

    for (int i=0;i<len3;i++) {
      if (cbuf[i]<' ') {
        switch (cbuf[i]) {
          case '\n':
            ny=engine.textStyle.lineSpacing+ny;
            nx=engine.clipRect.x;
            break;
          // ESC is followed by a command character. '0' and '2' carry six hex digits of RGB, so
          // the sequence is 8 characters long. ESC 0 FF8000 sets textColor to 0xFF8000, and i stops on
          // the last digit so the loop's i++ moves past it.
          case '\u001b':
            i++;
            switch (cbuf[i]) {
              case '1':
                textColor=engine.textStyle.textColor;
                break;
              case '3':
                shadowColor=engine.textStyle.shadowColor;
                break;
              case '4':
                // Vibration starts only while characters are being typed out with a delay.
                if(ndelay!=0) {
                  vibrate();
                  vibrating=1;
                }
                break;
              case '5':
                cancelVibrate();
                vibrating=0;
                break;
              case '6':
                // Skips the variable number; expandEscapes has already replaced such sequences
                // unless it failed.
                i++;
                break;
              case '0':
                i++;
                textColor=(Integer.valueOf(new String(cbuf,i,2),16)<<16)|
                   (Integer.valueOf(new String(cbuf,i+2,2),16)<<8)|
                    Integer.valueOf(new String(cbuf,i+4,2),16);
                i+=5;
                break;
              case '2':
                i++;
                shadowColor=(Integer.valueOf(new String(cbuf,i,2),16)<<16)|
                   (Integer.valueOf(new String(cbuf,i+2,2),16)<<8)|
                    Integer.valueOf(new String(cbuf,i+4,2),16);
                i+=5;
                break;
            }
            break;
        }
      } else {

        // Characters in this range are drawn as 22x22 bitmaps cut from pictogramBitmap, not as font
        // glyphs, so they have a fixed width.
        if(cbuf[i]>=(char)0xE63E && cbuf[i]<=(char)0xE757) {
          width=22;
        } else {
          width=engine.paintMain.measureText(cbuf, i, 1);
        }
        if(engine.kinsokuMode==0) {
          mode=0;
        } else {
          // The per-character mode from kinsokuTable controls wrapping. Mode 1 may go past wrapX into
          // the reserved column, mode 2 breaks as soon as it crosses wrapX, and any other value
          // breaks only at wrapX plus charWidth.
          ot=engine.kinsokuTable.get(new Character(cbuf[i]));
          if(ot==null){
            mode=0;
          } else {
            mode=((Integer)ot).intValue();
          }
        }

        // 折り返し判定（禁則処理を含む）
        if (nx + width > engine.clipRect.x + w2buf) {
          ny += engine.textStyle.lineSpacing;
          nx = engine.clipRect.x;
        } else
        if (nx + width > wrapX + charWidth) {
          if (mode != 1) {
            ny += engine.textStyle.lineSpacing;
            nx = engine.clipRect.x;
          }
        } else
        if (nx + width > wrapX && mode == 2) {
          ny += engine.textStyle.lineSpacing;
          nx = engine.clipRect.x;
        }
        // A character whose line would start below the clip bottom ends drawing, and the text from
        // it on is returned. With clip y 0, height 100 and lineSpacing 26, lines start at 0, 26,
        // 52 and 78, and a wrap to 104 stops.
        if(ny > engine.clipRect.y + engine.clipRect.height) {
          rest=text.substring(i,text.length());
          break;
        }
        // When kinsokuMode is non-zero, a space at the start of a wrapped line is neither drawn nor
        // advanced.
        if (nx != engine.clipRect.x || engine.kinsokuMode==0 ||
              cbuf[i]!=' ' && cbuf[i]!='　') {
          if (!(cbuf[i] >= (char)0xE63E && cbuf[i] <= (char)0xE757) &&
              (engine.textStyle.flags & 0x10)!=0) {
            engine.paintMain.setColor(0xFF000000 | shadowColor);
            engine.canvasLayers[engine.selectedScreen].drawText(cbuf, i, 1, nx + 1, ny + 1 + offsetY2, engine.paintMain);
          }
          if(cbuf[i]>=(char)0xE63E && cbuf[i]<=(char)0xE757){
            rect1=getCharRect(cbuf[i]);
            if(rect1!=null){
              RectF rectf=new RectF(nx,ny,nx+22,ny+22);
              grc.setColorFilter(new PorterDuffColorFilter(0xFF000000|textColor, PorterDuff.Mode.MULTIPLY));
              engine.canvasLayers[engine.selectedScreen].drawBitmap(engine.pictogramBitmap,rect1, rectf, grc);
            }
          } else{
            engine.paintMain.setColor(0xFF000000 | textColor);
            engine.canvasLayers[engine.selectedScreen].drawText(cbuf, i, 1, nx, ny + offsetY2, engine.paintMain);
          }
          nx += engine.textStyle.letterSpacing+width;
        }
      }
      // The cursor is stored after every character, so the script sees the position where typing
      // stopped.
      engine.textCursorX = nx;
      engine.textCursorY = ny;
      // Waits ndelay frames after each character. A non-zero keyTrigger skips the delay for the rest
      // of the text.
      if(ndelay!=0) {
        // With a delay, each character is shown on screen before the wait.
        clearDraw();
        for (int w=0;w<ndelay;w++) {
          if(advanceFrame()) {
            break;
          }
          if (engine.keyTrigger != 0) {
            ndelay=0;
            cancelVibrate();
            break;
          }
        }
      }
      // Stops drawing at once if an exit is requested while waiting.
      if (engine.exitRequested) {
        break;
      }
    }
    // Vibration started by ESC 4 is stopped here if no ESC 5 ended it.
    if(vibrating!=0) {
      cancelVibrate();
    }
    clearDraw();
    return rest;
  }


  /**
   * Stops SE number n, held by player n+1, and clears its state flags; errors are ignored.
   */
  private void stopSound(int n) {
    int mc = n + 1;
    try {
      engine.stateFlags[mc].reset();
      if (engine.mediaPlayers[mc].isPlaying()) {
        engine.mediaPlayers[mc].stop();
      }
    }
    catch (Exception e) {
    }
  }


  /**
    * テキストからエスケープシーケンスを削除します
    * @param src 削除する文字列
    * @return エスケープシーケンスが削除された文字列
   */
  private static String stripEscapes(String src) {
    ByteArrayOutputStream writer   =null;

    try {
      writer=new ByteArrayOutputStream();
      // The skip lengths match expandEscapes: 8 bytes for ESC 0 and 2, 2 for ESC 1, 3, 4 and 5,
      // and 3 for ESC 6. Other ESC bytes are kept. If anything throws, for example on an ESC as
      // the last byte, src is returned unchanged.
      byte[] srcbyte = src.getBytes();
      for (int i = 0,w=srcbyte.length; i < w; i++) {
        if (srcbyte[i] == '\033') {
//        先にその次の文字を処理していく
          switch (srcbyte[i+1]) {
//RGB色指定の場合飛び越えてその直後にジャンプ
            case '0':
            case '2':
              i += 7;
              break;
            case '1':
            case '3':
            case '4':
            case '5':
              i += 1;
              break;
            case '6':
              i += 2;

              break;
//            以外の場合はそのままにして下へジャンプ
            default:
              writer.write(srcbyte[i]);
              continue;
          }
        }
        else {
          writer.write(srcbyte[i]);
        }

      }

      return new String(writer.toByteArray());
    }
    catch (Exception e) {
    } finally{
      if(writer!=null){
        try{
          writer.flush();
          writer.close();
        }catch(Exception e){
        }
      }
    }
    return src;
  }


  /**
   * n is the SE number, so player n+1 is checked.
   */
  private boolean isSoundPlaying(int n){
    return engine.mediaPlayers[n+1].isPlaying();
  }


  /**
   * 1 after saveUserData; 0 after clear_usr_data or a repaired slot.
   */
  private int getSaveFlag(int i){
    return engine.userSettings.save_flgs[i];
  }


  /**
   * ログを1行追加。200行以上の場合は最も古い行を削除します
   * @param text 追加する文字列
   */
  private void pushLogLine(String text){
    if(engine.logLines.size()>=200){
      engine.logLines.removeElementAt(0);
    }
    engine.logLines.addElement(text);
  }


  /**
   * Drives the interpreter until exitRequested. A console already in error mode when this starts
   * ends the thread with an exception, which run() reports.
   */
  private void runStateMachine(){
    if(console.isErrorMode()){
      throw sneakyThrow(new Exception("Exception in Constructor"));
    }
    // Phase 0 loads data, phase 1 runs commands, and phase -1 waits on the console after the
    // loader starts. The loop ends only when engine.exitRequested is set.
    while(!engine.exitRequested){
      switch(engine.phase){
        case 0:
          // If initData fails, exit is requested and the loop ends; a loaded script moves to phase
          // 1 after one redraw and one frame.
          if (!initData()) {
            requestExit();
            continue;
          }
          engine.phase=1;
          clearDraw();
          advanceFrame();
          break;
        case 1:
          if (executeNext()) {
          } else {
            // A failed instruction shows the console and waits in phase -1; once the user answers,
            // exit is requested, so each VM error ends the run.
            showConsoleDialog();
            engine.phase=-1;
          }
          break;
        case -1:
          if(!console.isAwaitingAnswer()){
            engine.phase=1;
            requestExit();
          }
          advanceFrame();
          break;
      }
    }
  }


  /**
   * Splits text into lines as drawText2 would lay it out in logClipRect and appends them with
   * pushLogLine. Width is measured with paintMain but advanced with the log style's letterSpacing,
   * and the categories depend on logKinsokuMode.
   */
  private void addLog(String str){
    Bounds clip;
    OutputStreamWriter writer=null;
    ByteArrayOutputStream bos=null;
    int w2buf;
    int wrapX;

    str=expandEscapes(engine,str);

    // The log uses its own clip and style, set by cases 86 to 96.
    clip=engine.logClipRect;
    SceneState logStyle=engine.logTextStyle;

    int len=str.length();
    char[] chars=new char[len];

    int mode=0;
    int x=clip.x;

    // Uses the same wrap rules as drawText2 against logClipRect, so the log lines match how the
    // text was laid out.
    w2buf=clip.width-clip.width%(engine.charWidth/2);
    wrapX=clip.x+w2buf-engine.charWidth;

    try {
      // Lines are collected as bytes through an OutputStreamWriter in the default charset and
      // turned back into strings at each break.
      bos = new ByteArrayOutputStream(0);
      writer=new OutputStreamWriter(bos);

      str.getChars(0, len, chars, 0);
      // A nonzero logKinsokuMode reserves the extra column, as kinsokuMode does for drawText2.
      if(engine.logKinsokuMode!=0){
        wrapX-=engine.charWidth;
      }

      for (int i = 0; i < chars.length; i++) {
        if (chars[i] < ' ') {
            // A newline ends the current line without being stored in it.
            if (chars[i] == '\n') {
              x = clip.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
          }
          // エスケープシーケンスはそのままログに残す
          if (chars[i] == '\u001b') {
             switch(chars[i+1]){
              case '1':
              case '3':
              case '4':
              case '5':
                writer.write(chars,i,2);
                i += 1;
                break;

              case '0':
              case '2':
                writer.write(chars,i,8);
                i += 7;
                break;
              case '6':
                writer.write(chars,i,3);
                i += 2;
                break;
              default:
                writer.write(chars[i]);
                break;
            }
          }
        }
        else{
          float w1;
          if(chars[i]>=(char)0xE63E && chars[i]<=(char)0xE757){
            w1=22;
          } else{
            w1=engine.paintMain.measureText(chars, i, 1);
          }

          if(engine.logKinsokuMode==0){
            mode=0;
          }else{
            Object ot=engine.kinsokuTable.get(new Character(chars[i]));
            if(ot==null){
              mode=0;
            }else{
              mode=((Integer)ot).intValue();
            }
          }

          if(x+w1>clip.x+w2buf){
              x = clip.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
          }else if(x+w1>engine.charWidth+wrapX){
            if (!(mode == 1)) {
              x = clip.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
            }
          } else
          if (x + w1 > wrapX) {
            if (mode == 2) {
              x = clip.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
            }
          }


          // As in drawText2, a space at the start of a wrapped line is dropped when logKinsokuMode
          // is nonzero.
          if (x != clip.x || engine.logKinsokuMode==0 ||
              chars[i]!=' ' && chars[i]!='　') {
            writer.write(chars[i]);
          x += logStyle.letterSpacing + w1;
          }
        }
      }
      writer.flush();
      // No empty line is added for text that ended exactly at a break: "abc" followed by a newline
      // stores only "abc". An empty string still stores one empty line.
      if(bos.size()==0 && str.length()!=0){
        return;
      }
      pushLogLine(new String(bos.toByteArray()));
    } catch(Exception e) {
      // On failure the console shows the text that was being logged.
      console.addMessage("Method : log_add(String)");
      console.addMessage(str);
      console.setMode(100);
    } finally {
      if(writer!=null){
        try{
          writer.close();
        }catch(Exception e){
        }
      }
      if(bos!=null){
        try{
          bos.close();
        }catch(Exception e){
        }
      }
    }
  }


    /**
   * ユーザーデーターを初期化します
   * @param index ユーザーデータのインデックス
   * @return 書き込みに成功した場合true
   */
  private boolean clear_usr_data(int index) {
    FileOutputStream fileWriter=null;


    ObjectOutputStream objWriter=null;
    String filename="";
    boolean result=false;
    File file;

    // The flag is cleared in memory first and written to sys.dat; if that write fails, the slot
    // file is left as it was.
    engine.userSettings.save_flgs[index]=0;
    try {
//      システムデータを保存
      filename="/data/data/"+activity.getPackageName()+"/sys.dat";
      file=new File(filename);
      fileWriter = new FileOutputStream(file);
      objWriter = new ObjectOutputStream(fileWriter);
      objWriter.writeObject(engine.userSettings);
    }
    catch (Exception e) {
      console.addMessage("Method : clear_usr_data(" + index + ")");
      console.addMessage("フラグの書き込みに失敗しました");
      console.setMode(100);
      return result;
    } finally {
      if(objWriter!=null){
        try{
          objWriter.flush();
          objWriter.close();
        }catch(Exception e){
        }
      }
      if(fileWriter!=null){
        try{
          fileWriter.flush();
          fileWriter.close();
        }catch(Exception e){
        }
      }
    }
    // The slot file is then replaced with a fresh SysData, the same content initData writes for a
    // new slot.
    SysData udata = new SysData();
    try {
//      ユーザーデータを保存
      filename="/data/data/"+activity.getPackageName()+"/user"+Integer.toString(index)+".dat";
      file=new File(filename);
      fileWriter = new FileOutputStream(file);
      objWriter=new ObjectOutputStream(fileWriter);
      objWriter.writeObject(udata);
    } catch (Exception e) {
      console.addMessage("Method : clear_usr_data(" + index + ")");
      console.addMessage("データの書き込みに失敗しました");
      console.setMode(100);
      return result;
    } finally {
      if(objWriter!=null){
        try{
          objWriter.flush();
          objWriter.close();
        }catch(Exception e){
        }
      }
      if(fileWriter!=null){
        try{
          fileWriter.flush();
          fileWriter.close();
        }catch(Exception e){
        }
      }
    }

    return true;
  }

  /**
   * Pushes a copy of the frame entry at offset val; storeToFrame describes the frame layout. On a
   * bad frame pointer or position it only sets the console's error mode, and executeNext then
   * stops.
   */
  private void loadStackFp(int val) {
    Object ot;
    int size = stackSize();

    if (size < engine.framePointer) {
      console.addMessage("Method : stack_load_fp");
      console.addMessage("frame_pointerの値が異常です。");
      console.addMessage("stack=" + stackSize() +
                   " : frame pointer=" + engine.framePointer);
      console.setMode(100);
      return;
    }

    // Offset 0 means the slot just below the frame pointer. With framePointer 5 and val 0, the value is
    // taken from position 4.
    int pos=engine.framePointer - 1 + val;
    if (pos >= 0 && pos < size) {
      ot=peekStack(pos);
      pushValue(ot);
    } else {
      console.addMessage("Method : stack_load_fp");
      console.addMessage("指定されたポジションは、スタックの範囲内ではありません。");
      console.addMessage("stack=" + stackSize() +
                   " : frame pointer=" + engine.framePointer +
                   " : offset=" + val);
      console.setMode(100);
    }
  }


  /**
   * Shows the toast with duration 0.
   */
  private void showToast(String text){
    showToast(text, 0);
  }

	/**
	 * Runs one instruction at programCounter and returns false when it failed or the console
	 * entered error mode. Opcode numbers are the case labels, and operands follow the opcode as
	 * one byte or a big-endian word. Opcodes without a case do nothing except for the data segment
	 * check.
	 */
	private boolean executeNext() {

		boolean ok;
		int[] n = new int[10];
		Object[] tem = new Object[2];
		String[] str = new String[3];
		ok = true;

		// The opcode byte is read at programCounter, which then points past it. Operands are read from
		// there, and the error messages report it as the program counter.
		engine.currentOpcode = this.readByte(engine.vmCode, (engine.programCounter++));
		switch (engine.currentOpcode) {
		//===============================
		//          算術演算
		//===============================
		//"+"
		case 1:
			// If either side is a String both are joined as text, so 5 and "A" give "5A";
			// otherwise both must be Short and the sum is cut to 16 bits, so 30000 + 30000 gives
			// -5536.
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushValue(str[0] + str[1]);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] + n[1]);
			}
			break;
		//"-"
		case 2:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] - n[1]);
			break;
		//"*"
		case 3:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] * n[1]);
			break;
		//"/"
		case 4:
			// Integer division truncates toward zero, so -7 / 2 gives -3; a zero divisor throws
			// ArithmeticException out to run(), as does % with 0.
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] / n[1]);
			break;
		//"%"
		case 5:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] % n[1]);
			break;
		//"_"
		case 6:
			n[0] = this.popShort();
			// Two's complement negation: 5 becomes -5.
			n[1] = (~n[0]) + 1;
			this.pushShort(n[1]);
			break;
		//"++"
		case 7:
			n[0] = this.popShort();
			this.pushShort(n[0] + 1);
			break;
		//"--"
		case 8:
			n[0] = this.popShort();
			this.pushShort(n[0] - 1);
			break;
		//===============================
		//          比較演算
		//===============================
		//"=="
		case 9:
			// Comparisons use text when either side is a String, so Short 5 equals "5"; ordering
			// then follows String.compareTo, where "10" is less than "9". Results are pushed as 1
			// or 0.
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].equals(str[1]) ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] == n[1] ? 1 : 0);
			}
			break;
		//"!="
		case 10:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].equals(str[1]) ? 0 : 1);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] != n[1] ? 1 : 0);
			}
			break;
		//">"
		case 11:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) > 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] > n[1] ? 1 : 0);
			}
			break;
		//">="
		case 12:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) >= 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] >= n[1] ? 1 : 0);
			}
			break;
		//"<"
		case 13:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) < 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] < n[1] ? 1 : 0);
			}
			break;
		//"<="
		case 14:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) <= 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] <= n[1] ? 1 : 0);
			}
			break;
		//===============================
		//      Objectのスタッキング
		//===============================
		//スタックの先頭を捨てる
		case 15:
			this.popValue();
			break;
		//RET / RET_N : コマンドから呼び戻す
		//RET_Nはさらに捨てる値の個数をオペランドに持つ
		case 16:
		// The top value is the return value. Entries above the frame pointer are discarded, the
		// saved frame pointer and return address are popped, RET_N drops its count of arguments,
		// and the return value is pushed back. Example: arguments a, b; CALL makes the stack a, b,
		// pc, fp with framePointer 4; the function pushes r; RET_N 2 leaves only r.
		case 30:
			int popCount;
			if (engine.currentOpcode == 30) {
				// programCounter is not advanced past the count byte because it is replaced by the return
				// address below.
				popCount = this.readByte(engine.vmCode, engine.programCounter);
			} else {
				popCount = 0;
			}
			tem[0] = this.peekObject();
			n[0] = this.stackSize();
			if (n[0] < engine.framePointer) {
				console.addMessage("Method : RET or RET_N");
				console.addMessage("Stack Error.");
				console.addMessage("stack=" + n[0] + " : frame pointer="
						+ engine.framePointer);
				console.setMode(100);
				ok = false;
				break;
			}
			while (n[0]-- != engine.framePointer) {
				this.popValue();
			}
			engine.framePointer = this.popShort();
			// The address is masked to 0 to 65535 because it was stored as a signed Short.
			engine.programCounter = this.popShort() & 0xffff;
			n[1] = 0;
			while (n[1] < popCount) {
				this.popValue();
				n[1]++;
			}
			this.pushValue(tem[0]);
			break;
		//16ビットの定数をプッシュする
		case 17:
			// Constants are stored as unsigned words; pushShort wraps them, so 0xFFFF pushes -1.
			n[0] = this.readWord(engine.vmCode, engine.programCounter);
			engine.programCounter += 2;
			this.pushShort(n[0]);
			break;
		//文字列(String型)の定数(Constant)をプッシュする
		case 18:
			// The operand is the offset of a length byte in vmCode followed by that many Shift_JIS
			// bytes, e.g. offset 500 holding 5 decodes bytes 501 to 505. A decoding failure pushes
			// null.
			n[0] = this.readWord(engine.vmCode, engine.programCounter);
			engine.programCounter += 2;
			n[1] = this.readByte(engine.vmCode, n[0]);
			try {
				str[0] = new String(engine.vmCode, n[0] + 1, n[1], "SJIS");
			} catch (Exception e) {

			}
			this.pushValue(str[0]);
			break;
		//レジスタフラグをプッシュする
		case 19:
			// Flag n is bit n%8 of byte n>>3, so 19 reads bit 3 of byte 2. Sign extension of the
			// byte affects only higher bits, which the mask removes.
			n[0] = this.popShort();
			n[1] = n[0] % 8;
			n[2] = n[0] >> 3;
			n[3] = engine.sysData.vm_flgs[n[2]];
			n[3] = n[3] >> n[1];
			n[3] = n[3] & 1;
			this.pushShort(n[3]);
			break;
		//Varをプッシュする
		case 20:
			n[0] = this.popShort();
			n[1] = engine.sysData.vm_regs[n[0]];
			this.pushShort(n[1]);
			break;
		//文字列型のVarをプッシュする。
		case 21:
			n[0] = this.popShort();
			// A string variable that was never set is reported instead of pushing null.
			if (engine.sysData.vm_strs[n[0]] == null) {
				console.addMessage("Method : PUSH_VAR_STR");
				console.addMessage("Reg No. = " + n[0]);
				console.addMessage("Reg data(String) = null");
				console.addMessage("File=" + engine.sysData.vm_name
						+ ".vm : Prog Counter=" + (engine.programCounter - 1));
				console.setMode(100);
				ok = false;
				break;
			}
			tem[0] = new String(engine.sysData.vm_strs[n[0]]);
			this.pushValue(tem[0]);
			break;
		//レジスタフラグに一つあずける。
		//スタックの先端にある値がフラグに代入される。
		case 22:
			// The pushed order is flag number then value. Any nonzero value stores 1, and the
			// value is pushed back as the result of the assignment.
			n[2] = this.popShort();
			n[0] = this.popShort();
			n[1] = n[0] % 8;
			n[3] = n[0] >> 3;
			n[4] = (n[2] == 0 ? 0 : 1);
			n[4] = n[4] << n[1];
			n[5] = 1 << n[1];
			n[5] = ~n[5];
			engine.sysData.vm_flgs[n[3]] &= n[5];
			engine.sysData.vm_flgs[n[3]] |= n[4];
			this.pushShort(n[2]);
			break;
		//数値変数(VAR)に一つあずける。
		//スタックの先頭値をVAR番号で指定されるVARに保存する。
		case 23:
			// The pushed order is register number then value; the stored value is cut to 16 bits
			// and pushed back.
			n[0] = this.popShort();
			n[1] = this.popShort();
			engine.sysData.vm_regs[n[1]] = (short) n[0];
			this.pushShort(engine.sysData.vm_regs[n[1]]);
			break;
		//Stringのreg。
		case 24:
			// The pushed order is string variable number then text; the text stays on the stack as
			// the result.
			str[0] = (String) this.popValue();
			n[0] = this.popShort();
			engine.sysData.vm_strs[n[0]] = str[0];
			this.pushValue(engine.sysData.vm_strs[n[0]]);
			break;
		//GOTO
		case 25:
			n[0] = this.readWord(engine.vmCode, engine.programCounter);
			// programCounter is not advanced past the operand because the jump replaces it.
			engine.programCounter = n[0];
			break;
		//値が0ならジャンプ
		case 26:
			// The operand is read and skipped before the test, so when no jump happens execution
			// continues after it; case 27 does the same for nonzero values.
			n[1] = this.readWord(engine.vmCode, engine.programCounter);
			engine.programCounter += 2;
			n[0] = this.popShort();
			if (n[0] == 0) {
				engine.programCounter = n[1];
			}
			break;
		//値が0でなければジャンプ
		case 27:
			n[1] = this.readWord(engine.vmCode, engine.programCounter);
			engine.programCounter += 2;
			n[0] = this.popShort();
			if (n[0] != 0) {
				engine.programCounter = n[1];
			}
			break;
		//SYSTEM_CALL
		case 28:
			// The operand word holds callType in its low 4 bits and the call number in the next
			// 12, so 0x0161 runs call 22 with type 1. programCounter still points at the operand
			// during the call.
			n[2] = this.readWord(engine.vmCode, engine.programCounter);
			n[0] = (n[2] & 0x0000000f);
			engine.currentCall = n[1] = (n[2] >> 4) & 0x00000fff;
			if (!this.runCommand(n[1], n[0])) {
				ok = false;
			}
			// When vmReloaded is set, the operand word is not skipped and the flag is cleared for
			// the next call.
			if (!engine.vmReloaded) {
				engine.programCounter += 2;
			} else {
				engine.vmReloaded = false;
			}
			break;
		//CALL
		case 29:
			// The return address is the byte after the operand. framePointer becomes the stack
			// size after it and the old frame pointer are pushed, so the first local sits at index
			// framePointer.
			n[1] = this.readWord(engine.vmCode, engine.programCounter);
			engine.programCounter += 2;
			this.pushShort(engine.programCounter);
			this.pushShort(engine.framePointer);
			engine.framePointer = this.stackSize();
			engine.programCounter = n[1];
			break;
		//DB 0x20,WORDのオペランドを持つ
		case 32:
			// Sets the start of the data segment; the check after the switch stops the VM when
			// execution reaches it.
			n[0] = this.readWord(engine.vmCode, engine.programCounter);
			engine.dataStart = n[0];
			engine.programCounter += 2;
			break;
		// スタック操作------------------------------------------------
		//WORDのオペランドを読み飛ばす
		case 33:
			engine.programCounter += 2;
			break;
		//DUP
		case 34:
			// Pushes the same object again; Short and String values are immutable, so the two
			// entries cannot diverge.
			tem[0] = this.peekObject();
			this.pushValue(tem[0]);
			break;
		//--------------ビット演算--------------------------------------
		//NOT
		case 35:
			n[0] = this.popShort();
			// Logical not on the lowest bit: 0 gives 1, 1 gives 0, and 2 gives 1.
			n[1] = (~n[0]) & 1;
			this.pushShort(n[1]);
			break;
		//OR
		case 36:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] | n[1]);
			break;
		//XOR
		case 37:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] ^ n[1]);
			break;
		//AND
		case 38:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] & n[1]);
			break;
		//先頭の2つを入れ替える
		case 40:
			// Swaps the two top entries, so 1, 2 becomes 2, 1.
			tem[0] = this.popValue();
			tem[1] = this.popValue();
			this.pushValue(tem[0]);
			this.pushValue(tem[1]);
			break;
		//SYSTEM_EXIT;
		case 39:
			this.requestExit();
			break;
		// スタック操作------------------------------------------------
		//PUSH_FRAME
		case 47:// DB 0x2f,byte length
			// Reserves n locals by pushing n zeros.
			n[1] = this.readByte(engine.vmCode, (engine.programCounter++));
			n[0] = 0;
			while (n[0] < n[1]) {
				this.pushShort(0);
				n[0]++;
			}
			break;
		//LOAD_STACK_FP
		case 48:// DB 0x30,byte address
			// The operand byte is a signed frame offset.
			this.loadStackFp(this.readSignedByte(engine.vmCode,
					(engine.programCounter++)));
			break;
		case 49:// LOAD_STACK_FP_1
			this.loadStackFp(1);
			break;
		case 50:// LOAD_STACK_FP_2
			this.loadStackFp(2);
			break;
		case 51:// LOAD_STACK_FP_3
			this.loadStackFp(3);
			break;
		case 52:// LOAD_STACK_FP_4
			this.loadStackFp(4);
			break;
		case 53:// LOAD_STACK_FP_m2
			this.loadStackFp(-2);
			break;
		case 54:// LOAD_STACK_FP_m3
			this.loadStackFp(-3);
			break;
		case 55:// LOAD_STACK_FP_m4
			this.loadStackFp(-4);
			break;
		case 56:// DB 0x38,byte address
			this.storeToFrame(this.readSignedByte(engine.vmCode,
					(engine.programCounter++)));
			break;
		case 57:// STORE_STACK_FP_1
			this.storeToFrame(1);
			break;
		case 58:// STORE_STACK_FP_2
			this.storeToFrame(2);
			break;
		case 59:// STORE_STACK_FP_3
			this.storeToFrame(3);
			break;
		case 60:// STORE_STACK_FP_4
			this.storeToFrame(4);
			break;
		case 61:// STORE_STACK_FP_m2
			this.storeToFrame(-2);
			break;
		case 62:// STORE_STACK_FP_m3
			this.storeToFrame(-3);
			break;
		case 63:// STORE_STACK_FP_m4
			this.storeToFrame(-4);
			break;
			//---------------------------------------------------------
		}
		// A nonzero dataStart marks the data segment set by opcode 32. Running into it aborts the VM.
		if ((engine.dataStart != 0) && (engine.programCounter >= engine.dataStart)) {
			console.addMessage("VM Error");
			console.addMessage("prog_counter=" + engine.programCounter + " : data_segment="
					+ engine.dataStart);
			console.setMode(100);
			ok = false;
		}
		// A frame load or store out of range sets the error mode only; it stops the VM too.
		return ok && !console.isErrorMode();
	}

	/**
	 * Stops BGM player 0 and clears its state flags; errors are ignored.
	 */
	private void stopMainSound() {
		try {
			engine.stateFlags[0].reset();
			if (engine.mediaPlayers[0].isPlaying()) {
				engine.mediaPlayers[0].stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the top value into the frame entry at offset n without popping it, the same way the
	 * assignment opcodes leave their value on the stack.
	 */
	private void storeToFrame(int n) {
		Object tem;
		tem = this.peekObject();// DUPと同じ
		int size = this.stackSize();
		if (size < engine.framePointer) {
			console.addMessage("Method : stack_store_fp");
			console.addMessage("frame_pointerの値が異常です。");
			console.addMessage("stack=" + this.stackSize() + " : frame pointer="
					+ engine.framePointer);
			console.setMode(100);
		} else {
			// Index framePointer-1 holds the saved frame pointer and framePointer-2 the return address. With
			// framePointer=5, an offset of 1 gives index 5, the first local, and an offset of -2 gives
			// index 2, the last value pushed before CALL.
			int pos = (engine.framePointer - 1) + n;
			if ((pos >= 0) && (pos < size)) {
				this.setStackValue(tem, pos);
			} else {
				console.addMessage("Method : stack_store_fp");
				console.addMessage("指定されたポジションは、スタックの範囲内ではありません。");
				console.addMessage("stack=" + this.stackSize() + " : frame pointer="
						+ engine.framePointer + " : offset=" + n);
				console.setMode(100);
			}
		}
	}

	/**
	 * Returns null instead of throwing for a position outside the stack.
	 */
	private Object peekStack(int offset) {
		Object lret = null;
		try {
			lret = engine.vmStack.elementAt(offset);
		} catch (Exception e) {

		}
		return lret;
	}

	/**
	 * Stops both effect players, 1 and 2.
	 */
	private void stopAllSe() {
		for (int n = 1; n < 3; n++) {
			try {
				engine.stateFlags[n].reset();
				if (engine.mediaPlayers[n].isPlaying()) {
					engine.mediaPlayers[n].stop();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pattern 0 ms off, 1000 ms on with repeat index 0, so vibration continues until
	 * cancelVibrate.
	 */
	private void vibrate() {
		engine.vibrator.vibrate(new long[] {0, 1000}, 0);
	}

	/**
	 * Values are cut to 16 bits, so 70000 becomes 4464.
	 */
	private void pushShort(int value) {
		engine.vmStack.addElement(Short.valueOf((short) value));
	}

	/**
	 * Returns the 1-based position of the lowest set bit, e.g. 12 (0b1100) gives 3; 0 gives 0.
	 */
	private int findLowestSetBit(int n) {
		int N = 0;
		int L = 0;

		if (n != 0) {
			while (true) {
				//ループ終了条件
				if (N >= 32) {
					break;
				}
				if ((n & 1) == 1) {
					break;
				}
				n = n >> 1;
				N++;
			}
			L = N + 1;
		}

		return L;

	}

	private void cancelVibrate() {
		engine.vibrator.cancel();
	}

	/**
	 *  矩形描画
	 */
	private void drawRectangle() {
		// Fills the clip rectangle on the selected layer and homes the text cursor, clearing the
		// text area before new text.
		engine.paintShape.setStyle(Paint.Style.FILL);
		// bgColor is used as RGB with the alpha forced to opaque.
		engine.paintShape.setColor(engine.bgColor | 0xff000000);
		int left = engine.clipRect.x;
		int top = engine.clipRect.y;
		int right = engine.clipRect.width + left;
		int bottom = engine.clipRect.height + top;

		engine.canvasLayers[engine.selectedScreen].drawRect(new Rect(left, top, right,
				bottom), engine.paintShape);

		engine.textCursorX = engine.clipRect.x;
		engine.textCursorY = engine.clipRect.y;

	}

    //*****************************************************************************
    //*****************************************************************************
    // sys.dat・user*.dat・kidoku.dat を確認・作成・修復し、最初のシナリオを読み込む
    private boolean initData(){
        boolean result=false;
        FileOutputStream fosData=null;
        ObjectOutputStream oosData=null; //system data(sys.dat)
        String errMsg="";
        
        DebugLog.log("---------- data_init:");
        
        try{
            //構造体の初期化
            engine.userSettings = new UserSettings();
            engine.sysData= new SysData(); 
            engine.kidokuTable = new KidokuTable();
            //------------------------------------------
            //システムファイルのチェック
            File defautSysFile= new File("/data/data/"+ activity.getPackageName() + "/sys.dat");
            // First run: default settings, ten empty slots and an empty read table are written. If
            // any write fails, sys.dat is deleted so the next start runs this branch again.
            if ( defautSysFile.exists()==false ){
                DebugLog.log("--- data_init: no sys.dat");
                //----------------------------------------------------------------
                try {
                    //システム初期化
                    errMsg="ファイルを作れませんでした(sys.dat)";
                    defautSysFile.createNewFile();
                    // sys.dat
                    fosData=new FileOutputStream(defautSysFile);
                    oosData=new ObjectOutputStream(fosData);
                    oosData.writeObject( engine.userSettings);
                    oosData.flush();
                
                    oosData.close();
                    // user?.dat(10個)
                    for ( int i=0; i<10; i++ ){
                        errMsg="ファイルを作れませんでした(user"+Integer.toString(i)+".dat)";
                        String datapath = "/data/data/"+ activity.getPackageName() + "/user" + Integer.toString(i) + ".dat";
                        File saveFile=new File( datapath );
                        saveFile.delete();
                        saveFile.createNewFile();
                        fosData=new FileOutputStream(saveFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( engine.sysData );
                        oosData.flush();
                        oosData.close();
                    }
                    
                    // 既読データ kidoku.dat(1個)
                    errMsg="ファイルを作れませんでした(kidoku.dat)";
                    File kidokuFile=new File("/data/data/"+ activity.getPackageName() + "/kidoku.dat");
                    kidokuFile.delete();
                    kidokuFile.createNewFile();
                    fosData=new FileOutputStream(kidokuFile);
                    oosData=new ObjectOutputStream(fosData);
                    oosData.writeObject( engine.kidokuTable);
                    oosData.flush();
                    oosData.close();
                }catch(Exception ex){
                	
                	//ファイル生成に失敗したら削除
                	try{
                		defautSysFile.delete();
                	} catch(Exception e){
                		/*ignore*/
                	}
                	
                    console.addMessage("data_init:");
                    console.addMessage( ex.getClass().toString() );
                    console.addMessage( ex.getMessage() );
                    console.addMessage( errMsg );
                    console.setMode( 100 );
                    result=false;
                    if ( oosData!=null ){
                        try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    if ( fosData!=null ){
                        try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    oosData=null; fosData=null;
                    return result;
                } finally{
                    if ( oosData!=null ){
                        try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    if ( fosData!=null ){
                        try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    oosData=null; fosData=null;
                }
     
            }
            else{
                DebugLog.log("--- data_init: sys.dat there.");
                //----------------------------------------------------
                //システム読み込み
                boolean isRecover=false;
                FileInputStream fisData=null; 
                ObjectInputStream oisData=null;
                //sys.dat
                try{
                	fisData= new FileInputStream(defautSysFile);
                	oisData= new ObjectInputStream(fisData);
                	engine.userSettings= (UserSettings)oisData.readObject(); 
                } catch(Exception ex){
                	DebugLog.log("sys.dat: " + ex.getLocalizedMessage());
                    isRecover=true;
                } finally{
                	//ファイルをクローズ確認
                    try{ if(oisData != null) oisData.close();} catch(Exception ex2){/*ignore*/}
                    try{ if(fisData != null) fisData.close();} catch(Exception ex2){/*ignore*/}
                }
                       
                // An unreadable sys.dat is replaced by defaults, and a toast tells the user.
                if ( isRecover==true ){
                	//回復   
                    try{
                        errMsg="ファイルを読み込めませんでした(sys.dat)";
                        //システム初期化
                        engine.userSettings=null;
                        System.gc();
                        defautSysFile.delete();
                        defautSysFile.createNewFile();
                        engine.userSettings= new UserSettings();
                        
                        fosData=new FileOutputStream(defautSysFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( engine.userSettings);
                        oosData.flush();
                        showToast("システム情報ファイルは\n破損していたため初期化されました。");
                    }catch(Exception ex){
                        console.addMessage("data_init:");
                        console.addMessage( ex.getClass().toString() );
                        console.addMessage( ex.getMessage() );
                        console.addMessage( errMsg );
                        console.setMode( 100 );
                         result=false;
                         
                         if ( oosData!=null ){
                             try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         if ( fosData!=null ){
                             try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         oosData=null; fosData=null;
                         return result;
                    }finally{
                       if ( oosData!=null ){
                           try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                       }
                       if ( fosData!=null ){
                           try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                       }
                       oosData=null; fosData=null; isRecover=false;
                    }
                    isRecover=false;
                }   
                
                //----------------------------------------------------
                //既読データ読み込み
                //kidoku.dat
                isRecover=false;
                fisData=null;
                oisData=null;
                File kidokuFile= new File("/data/data/"+ activity.getPackageName() + "/kidoku.dat");
                try{
                	fisData= new FileInputStream(kidokuFile);
                    oisData= new ObjectInputStream(fisData);
                    engine.kidokuTable= (KidokuTable)oisData.readObject(); 
                } catch(Exception ex){
                	DebugLog.log("kidoku.dat: " + ex.getLocalizedMessage());
                    isRecover=true;
                }
                finally{
                	//ファイルをクローズ確認
                    try{ if(oisData != null) oisData.close();} catch(Exception ex2){/*ignore*/}
                    try{ if(fisData != null) fisData.close();} catch(Exception ex2){/*ignore*/}
                }
                // An unreadable read table is replaced by an empty one in the same way.
                if ( isRecover==true ){
                    //回復
                    isRecover=false;
                    try{
                        errMsg="ファイルを読み込めませんでした(kidoku.dat)";
                        engine.kidokuTable=null;
                        System.gc();
                        kidokuFile.delete();
                        kidokuFile.createNewFile();
                        engine.kidokuTable= new KidokuTable();
                   
                        fosData=new FileOutputStream(kidokuFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( engine.kidokuTable);
                        oosData.flush();
                        showToast("既読情報ファイルは\n破損していたため初期化されました。");
                       
                    }catch(Exception ex){
                        console.addMessage("data_init:");
                        console.addMessage( ex.getClass().toString() );
                        console.addMessage( ex.getMessage() );
                        console.addMessage( errMsg );
                        console.setMode( 100 );
                         result=false;
                         if ( oosData!=null ){
                             try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         if ( fosData!=null ){
                             try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         oosData=null; fosData=null;
                         return result;
                    }finally{
                        if ( oosData!=null ){
                            try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                        }
                        if ( fosData!=null ){
                            try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                        }
                        oosData=null; fosData=null; isRecover=false;
                    }
                    isRecover=false;
                }

                //----------------------------------------------------
                //セーブデータ0〜9読み込み
                Boolean allItsOKflg=true;
                // Each slot file is read only to check that it deserializes; its content is loaded
                // later by the load calls.
                for ( int i=0; i<10 ; i++ ){
                    String i_str=Integer.toString(i);
                    String datapath = "/data/data/"+ activity.getPackageName() + "/user" + i_str + ".dat";
                    File saveFile=new File( datapath );
                    fisData=null;
                    oisData=null;
                    try{
                        isRecover=false;
                        fisData= new FileInputStream( saveFile );
                        oisData= new ObjectInputStream( fisData );
                        oisData.readObject();
                    } catch(Exception ex){
                    	DebugLog.log("user" + i_str + ".dat: " + ex.getLocalizedMessage());
                        isRecover=true;
                    } finally{
                        try{ if (oisData!=null ) oisData.close();}catch(Exception ex2){/*ignore*/}
                        try{ if (fisData!=null ) fisData.close();}catch(Exception ex2){/*ignore*/}
                    }
                    if ( isRecover==true ){
                    	if ( allItsOKflg == true ) allItsOKflg=false;
                        try{
                            //セーブデータ初期化
                            errMsg="ファイルを読み込めませんでした(usr" + i_str + ".dat)";
                            // The slot flag is cleared so the replaced slot reads as empty.
                            engine.userSettings.save_flgs[i]=0;
                            saveFile.delete();
                            saveFile.createNewFile();
                            fosData=new FileOutputStream( saveFile );
                            oosData = new ObjectOutputStream( fosData );
                            SysData data= new SysData();
                            oosData.writeObject(data);
                            oosData.flush();
                            //save0とsave9は警告しない
                            if ( i > 0 && i< 9 ){
                               showToast("セーブデータ"+ i_str +"は\n破損していたため初期化されました。");
                            }
                        }catch(Exception ex){
                            console.addMessage("data_init:");
                            console.addMessage( ex.getClass().toString() );
                            console.addMessage( ex.getMessage() );
                            console.addMessage( errMsg );
                            console.setMode( 100 );
                             result=false;
                             if ( oosData!=null ){
                                 try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                             }
                             if ( fosData!=null ){
                                 try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                             }
                             oosData=null; fosData=null;
                             return result;
                        }finally{
                            if ( oosData!=null ){
                                try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                            }
                            if ( fosData!=null ){
                                try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                            }
                            oosData=null; fosData=null; isRecover=false;
                        }
                        isRecover=false;
                    }
                }//save
                // The cleared flags are written back to sys.dat only when some slot was replaced.
                if ( allItsOKflg == false ){
                    saveSystemData();
                }
        
            }//システムファイルのチェック
            try{
                DebugLog.log("pkg name=" +  engine.userSettings.use_name);
                // Makes the package last in use current again; errors here are ignored.
                if ( engine.userSettings.use_name.equals("")!=true){
                    advmActivity.applyUseName( engine.userSettings.use_name);
                }
            } catch(Exception ex){
                /*ignore*/
            }    
        }catch(Exception ex){
            /*ignore*/
        }
      //****************************************************************************
      //****************************************************************************                
           
        engine.sysData.vm_name="s_start";
        // Whatever happened in the outer try, execution begins with script s_start; only a missing
        // start script or a failed repair returns false.
        if (!loadScript( engine.sysData.vm_name ) ){
            console.addMessage( "sce_load(data.user.vm_name)" );
            result=false;
        } else{
            loadVm( engine.sysData.vm_name );
            DebugLog.log("data_init vm=" +  engine.sysData.vm_name );
            result=true;
        }
        
        return result;
    }
    
    //*****************************************************************************
    // vmStack の末尾を取り出す（失敗時は null）
    private Object popValue(){
         Object obj=null;
        try{
           
            obj= engine.vmStack.lastElement();
           
            engine.vmStack.removeElementAt(engine.vmStack.size() -1 );
            return obj;
        }catch(Exception ex){
            obj=null;
        }
        
        return obj;
    }//*********************************************************************************

	/**
	 * Returns null on an empty stack.
	 */
	private Object peekObject()
	{
		Object obj = null;
		try
		{
			obj = engine.vmStack.lastElement();
		}
		catch(Exception e)
		{
		}
		return obj;
	}

	private void clearStack()
	{
		engine.vmStack.removeAllElements();
	}

	private int stackSize()
	{
		return engine.vmStack.size();
	}

	/**
	 * Returns -1 on an empty stack. A top value that is not a Short is still removed before the
	 * cast fails, and -1 is returned.
	 */
	private short popShort()
	{
		short ret = -1;
		try
		{
			Object obj = engine.vmStack.lastElement();
			engine.vmStack.removeElementAt(engine.vmStack.size()-1);
			ret = ((Short)obj).shortValue();
		}
		catch(Exception e)
		{
		}

		return ret;
	}

	private void clearLog()
	{
		engine.logLines.removeAllElements();
	}

	/**
	 * Repeat timers are set to -1, the off value that advanceFrame skips.
	 */
	private void resetInputState()
	{
		engine.prevKeyState = 0;
		engine.rawKeyState = 0;
		engine.keyState = 0;
		engine.keyTrigger = 0;
		engine.keyRepeat = 0;
		engine.pendingKeyPresses = 0;
		for (int i=0; i<32; i++)
			engine.keyRepeatTimers[i] = -1;
		engine.gesture = 0;
	}

	// Waits for the frame signal, then advances the per-frame counters.
	private synchronized boolean advanceFrame()
	{
		// Synchronized on this runner. It sleeps 1 ms between checks, and the return value is
		// exitRequested, which callers treat as a reason to abandon their wait.
		do
		{
			if (frameTick)
			{
				frameTick = false;
				// While paused or while a dialog is open, the signal is used up without advancing the
				// counters, and the loop keeps waiting for the next one.
				if (!engine.exitRequested && (engine.paused || dialogOpen))
					continue;

				// The previous frame's state moves into prevKeyState before keyState takes the
				// current rawKeyState, so the edge detection below compares two consecutive frames.
				engine.prevKeyState = engine.keyState;
				engine.keyState = engine.rawKeyState;
				// keyTrigger keeps only the bits that are set now but were clear last frame, e.g.
				// previous 0b0101 and current 0b0110 give (0b0011 & 0b0110) = 0b0010.
				engine.keyTrigger = ((engine.keyState ^ engine.prevKeyState) & engine.keyState);
				// Clears bits 20 to 25 of rawKeyState (mask 0x03F00000) after they are copied, so
				// those bits last for one frame only.
				engine.rawKeyState &= 0xFC0FFFFF;

				engine.touchReleased = engine.touchReleasePending;
				engine.touchReleasePending = false;

				// Values gathered in pendingKeyPresses during the frame become visible in keyRepeat
				// for exactly one frame.
				engine.keyRepeat = engine.pendingKeyPresses;
				engine.pendingKeyPresses = 0;
				int palno = 1;
				// Entries below zero are off. An active entry counts down once per frame; on
				// reaching zero it sets bit i of keyRepeat and reloads with 2, so after its first hit
				// it fires every second frame.
				for (int i=0; i<32; i++, palno<<=1)
				{
					if (engine.keyRepeatTimers[i] < 0) continue;
					if (--engine.keyRepeatTimers[i] == 0)
					{
						engine.keyRepeat |= palno;
						engine.keyRepeatTimers[i] = 2;
					}
				}

				return engine.exitRequested;
			}
			try{Thread.sleep(1);}catch(Exception e){}
		}while(true);
	}

	/**
	 * enabled is set before the show message is posted and cleared only after the hide message has
	 * been handled.
	 */
	private void showSandglass()
	{
		engine.sandglassAnimation.enabled = true;
		postAndWait(new GameMessage(activity, engine, 4));
	}

	private void hideSandglass()
	{
		postAndWait(new GameMessage(activity, engine, 5));
		engine.sandglassAnimation.enabled = false;
	}

	/**
	 * Returns the save time of slot n as year/month/day hour:minute:second with two-digit fields
	 * padded by a leading zero. An unsaved slot or a stored time of 0 gives ""; a read failure is
	 * reported and rethrown.
	 */
	public String getSaveTime(int n) throws IOException, ClassNotFoundException
	{
		String strDate = "";
		if (engine.userSettings.save_flgs[n] == 0)
			return strDate;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in = new File(fn);
			fis = new FileInputStream(in);
			ois = new ObjectInputStream(fis);
			SysData tmp = (SysData) ois.readObject();
			if (tmp.time != 0)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new java.util.Date(tmp.time));
				int yr = calendar.get(Calendar.YEAR);
				int mon = calendar.get(Calendar.MONTH)+1;
				int day = calendar.get(Calendar.DATE);
				int hr = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				int sec = calendar.get(Calendar.SECOND);
				strDate  = String.valueOf(yr) + "/";
				strDate += String.valueOf(mon<10?"0":"") + String.valueOf(mon) + "/";
				strDate += String.valueOf(day<10?"0":"") + String.valueOf(day);
				strDate += " ";
				strDate += String.valueOf(hr<10?"0":"") + String.valueOf(hr) + ":";
				strDate += String.valueOf(min<10?"0":"") + String.valueOf(min) + ":";
				strDate += String.valueOf(sec<10?"0":"") + String.valueOf(sec);
			}
		}
		catch(Exception e)
		{
			console.addMessage("Method : get_save_time(" + n + ")");
			console.addMessage("データの読み込みに失敗しました");
			console.setMode(100);
			throw e;
		}
		finally
		{
			if (ois != null)
				try {ois.close();} catch (Exception e) {}
			if (fis != null)
				try {fis.close();} catch (Exception e) {}
		}
		return strDate;
	}


	/**
	 * Only sets the flag; the loops in this class notice it at their next check, and advanceFrame
	 * returns it.
	 */
	public void requestExit()
	{
		engine.exitRequested = true;
	}

	/**
	 * Flag n is bit n%8 of byte n/8, e.g. 3093 is bit 5 of byte 386; only that bit changes.
	 */
	public void setFlagBit(int n, boolean value)
	{
		int i = n / 8;
		int s = n % 8;
		byte clearMask = (byte) ~(1 << s);
		byte bitValue = value ? (byte) (1 << s) : 0;
		engine.sysData.vm_flgs[i] = (byte) ((clearMask & engine.sysData.vm_flgs[i]) | bitValue);
	}

	/**
	 * Replaces all current variables with slot n and returns the package name stored with them. An
	 * unsaved slot or a read failure is reported and thrown unchecked; the callers catch it.
	 */
	public String loadUserData(int n)
	{
		String result = "";
		if (engine.userSettings.save_flgs[n] == 0)
		{
			console.addMessage("Method : load_usr_data(" + n + ")");
			console.addMessage("データがありません");
			console.setMode(100);
			throw sneakyThrow(new Exception());
		}
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in = new File(fn);
			fis = new FileInputStream(in);
			ois = new ObjectInputStream(fis);
			engine.sysData = (SysData)ois.readObject();
			
			result = engine.sysData.jar_name;
		}
		catch(Exception e)
		{
			console.addMessage("Method : load_usr_data(" + n + ")");
			console.addMessage("データの読み込みに失敗しました");
			console.setMode(100);
			throw sneakyThrow(e);
		}
		finally
		{
			if (ois != null)
				try {ois.close();} catch (Exception e) {}
			if (fis != null)
				try {fis.close();} catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Reads slot n and fills save_time in the same format as getSaveTime. Any failure returns a
	 * new SysData instead of throwing.
	 */
	public SysData readUserData(int n)
	{
		SysData result = null;
		String dateStr = "";
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in = new File(fn);
			fis = new FileInputStream(in);
			ois = new ObjectInputStream(fis);
			result = (SysData)ois.readObject(); 
			if (result.time != 0)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new java.util.Date(result.time));
				int yr = calendar.get(Calendar.YEAR);
				int mon = calendar.get(Calendar.MONTH)+1;
				int day = calendar.get(Calendar.DATE);
				int hr = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				int sec = calendar.get(Calendar.SECOND);
				dateStr  = String.valueOf(yr) + "/";
				dateStr += String.valueOf(mon<10?"0":"") + String.valueOf(mon) + "/";
				dateStr += String.valueOf(day<10?"0":"") + String.valueOf(day);
				dateStr += " ";
				dateStr += String.valueOf(hr<10?"0":"") + String.valueOf(hr) + ":";
				dateStr += String.valueOf(min<10?"0":"") + String.valueOf(min) + ":";
				dateStr += String.valueOf(sec<10?"0":"") + String.valueOf(sec);
			}
			result.save_time = dateStr;
		}
		catch(Exception e)
		{
			result = new SysData();
		}
		finally
		{
			if (ois != null)
				try {ois.close();} catch (Exception e) {}
			if (fis != null)
				try {fis.close();} catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Merges a range of the current variables into slot file n: iDest 0 copies iSize flag bits
	 * from bit iStart, 1 number registers and 2 strings. The slot is read, changed and written
	 * back, so its other values keep what was saved.
	 */
	public boolean saveUserDataPart(int n, int iDest, int iStart, int iSize)
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		SysData sysdata = null;
		int i, k;

		// iStart1 is the first byte and iStart2 the bit within it.
		int iStart1 = iStart/8;
		int iStart2 = iStart%8;

		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in  = new File(fn);
			fis = new FileInputStream(in);
			ois = new ObjectInputStream(fis);
			sysdata = (SysData)ois.readObject();
		}
		catch(Exception e)
		{
			console.addMessage("Method: save_usr_data_part(" + n + "," + iDest + "," + iStart + "," + iSize + ")");
			console.addMessage("データの読み込みに失敗しました");
			console.setMode(100);
			return false;
		}
		finally
		{
			if (ois != null)
				try {ois.close();} catch (Exception e) {}
			if (fis != null)
				try {fis.close();} catch (Exception e) {}
		}

		switch (iDest)
		{
			case 0:
				// Copy iSize flag bits starting at bit iStart from the current data
				k = iSize;
				// The mask is built as in loadUserData: for iStart 10 and iSize 3, only bits 2 to
				// 4 of byte 1 are taken from the current data.
				while (k > 0)
				{
					int mask = 0;
					for (i = 0; i < 8; i++)
					{
						mask >>= 1;
						if (iStart2 <= 0 && k > 0)
							mask |= 0x80;
						
						if (iStart2 <= 0)
						{
							k--;
						}
						iStart2--;
					}
					
					sysdata.vm_flgs[iStart1] &= ~mask;
					sysdata.vm_flgs[iStart1] |= engine.sysData.vm_flgs[iStart1] & mask;
					iStart1++;
				}
				break;
			case 1:
				for (i = 0; i < iSize; i++)
					sysdata.vm_regs[iStart+i] = engine.sysData.vm_regs[iStart+i];
				break;
			case 2:
				for (i = 0; i < iSize; i++)
					sysdata.vm_strs[iStart+i] = engine.sysData.vm_strs[iStart+i];
				break;
		}

		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in = new File(fn);
			fos = new FileOutputStream(in);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(sysdata);
		}
		catch(Exception e)
		{
			console.addMessage("Method: save_usr_data_part(" + n + "," + iDest + "," + iStart + "," + iSize + ")");
			console.addMessage("データの書き込みに失敗しました");
			console.setMode(100);
			return false;
		}
		finally
		{
			if (oos != null)
			{
				try {oos.flush(); oos.close();} catch (Exception e) {}
			}
			if (fos != null)
			{
				try {fos.flush(); fos.close();} catch (Exception e) {}
			}
		}
		return true;
	}

	/**
	 * Starts or continues fetching fn.pkg into pkgDir, returning false only when external storage
	 * is not mounted. If a download for the same name is in progress or failed, it waits with the
	 * sandglass until that download completes, is cancelled or reports CONTINUE.
	 */
	public boolean loadPackage(String fn)
	{

		advanceFrame();

		boolean hasStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!hasStorage)
			return false;

		// state stays 0 unless the current download is for this same package.
		int state = 0;
		if (packageDownload != null)
		{
			if (this.pendingPackage.equals(fn))
				state = packageDownload.getStatus();
		}
		switch (state)
		{
			case DownloadThread.DOWNLOADING:
			case DownloadThread.FAILED:
			case DownloadThread.EXCEPTION_FAILED:
			case DownloadThread.ERROR_FAILED:
				{
					showSandglass();
					boolean brk = false;
					while (!brk)
					{
						if (advanceFrame()) break;

						switch (packageDownload.getStatus())
						{
							case DownloadThread.COMPLETED:
							case DownloadThread.CANCEL:
							case DownloadThread.CONTINUE:
								brk = true;
								break;
						}
					}
					hideSandglass();
					if(!engine.exitRequested)
						DebugLog.log("jar_comm fin. stat=" + packageDownload.getStatus());
					break;
				}

			// Any other download is cancelled and discarded, then a new one starts without
			// waiting. The local file's modification time is passed along, and useJar later treats
			// a 304 answer as keeping that file.
			case DownloadThread.IDLE:
				if (packageDownload != null)
				{
					DebugLog.log("jar_comm not null !!!");
					packageDownload.cancel();
					try
					{
						packageDownload.join();
					}catch(Exception e){}
					packageDownload.deleteTempFile();
					packageDownload = null;
					System.gc();
				}
				if (engine.exitRequested)
					break;
				DebugLog.log("jar_comm new and start.");
				File file = new File(advmActivity.pkgDir, fn + ".pkg");
				long time = 0;
				if (file.exists())
					time = file.lastModified();
				pendingPackage = fn;
				packageDownload = new DownloadThread(activity, engine, engine.baseUrl, fn + ".pkg", time, false);
				packageDownload.start();
				break;
		}

		return true;
	}

	/**
	 * Frees engine's resources and drops every view and dialog reference; the runner cannot be
	 * used afterwards.
	 */
	public void release()
	{
		engine.releaseResources();
		engine = null;

		if (console != null)
			console.dispose();
		console = null;
		configDialog = null;
		log = null;
		save = null;
		draw = null;
		view = null;
		if (layout != null)
			layout.removeAllViews();
		layout = null;
	}

	/**
	 * Reads m.vm into engine.vmCode, first from a mounted package, then from the bundled vm
	 * assets. A missing file is reported and returns false, leaving the previous code in place.
	 */
	public boolean loadScript(String m)
	{
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String fn = m + ".vm";
		byte[] buf = null;
		DebugLog.log("sce_load: fn=" + m + " SD=" + isMounted);

		// The packed file is looked up with the name as given; only the asset lookup uses the "s_"
		// form.
		if (isMounted)
			buf = advmActivity.readPackedFile(fn);
		if (fn.startsWith("_"))
			fn = fn.replaceFirst("_", "s_");
		if (buf == null)
		{
			buf = advmActivity.readAsset(activity, "vm", fn);
			if (buf == null)
			{
				console.addMessage("sce_load( " + m + " )");
				console.addMessage("ファイル " + fn + " が見つかりません");
				console.setMode(isMounted ? 100 : 102);
				return false;
			}
		}

		engine.vmCode = null;
		System.gc();
		{
			int size = buf.length;
			engine.vmCode = new byte[size];
			// vmCode receives its own copy of the bytes.
			System.arraycopy(buf, 0, engine.vmCode, 0, size);
		}
		return true;
	}

	/**
	 * Computes the scaled screen rectangle, builds the view layout and creates console,
	 * configDialog, log and save. It needs the wall bitmap and sandglass view, which the
	 * constructor loads only when an activity instance exists.
	 */
	public void initScreen()
	{
		String lastStep = "";
		try
		{
			lastStep = "DisplyaMetrics Get.";
			DisplayMetrics met = new DisplayMetrics();
			Display disp = activity.getWindowManager().getDefaultDisplay();
			disp.getMetrics(met);
			Configuration config = activity.getResources().getConfiguration();
			// In portrait the two sizes are swapped, so the layout is computed for landscape.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				DebugLog.log("★縦状態");
				engine.viewWidth = met.heightPixels;
				engine.viewHeight = met.widthPixels;
			}
			else
			{
				DebugLog.log("★横状態");
				engine.viewWidth = met.widthPixels;
				engine.viewHeight = met.heightPixels;
			}

			DebugLog.log("=================================================================");
			DebugLog.log("scr_w: " + engine.viewWidth);
			DebugLog.log("scr_h: " + engine.viewHeight);
			// The larger ratio keeps the whole 640x480 image visible. For a 1280x720 view, w is
			// 0.5 and h 0.667, so the screen becomes 960x720 at x 160, y 0.
			float w = (float) 640 / (float) engine.viewWidth;
			float h = (float) 480 / (float) engine.viewHeight;
			engine.screenScale = (w > h) ? w : h;

			DebugLog.log("rate w=" + w + " h=" + h);
			engine.screenBounds.width  = Math.round(640.0f/engine.screenScale);
			engine.screenBounds.height = Math.round(480.0f/engine.screenScale);
			engine.screenBounds.x = (engine.viewWidth - engine.screenBounds.width) / 2;
			engine.screenBounds.y = (engine.viewHeight - engine.screenBounds.height) / 2;
			DebugLog.log("screen: x=" + engine.screenBounds.x + " y=" + engine.screenBounds.y + " w=" + engine.screenBounds.width
					+ " h=" + engine.screenBounds.height + " density=" + met.density);
			engine.flushRect     = new Bounds(0, 0, engine.screenBounds.width, engine.screenBounds.height);
			engine.clipRect = new Bounds(0, 0, engine.screenBounds.width, engine.screenBounds.height);
			// The log clip starts 20 px in and is 35 px narrower than the screen; its height
			// starts at 0 until case 93 sets it.
			engine.logClipRect  = new Bounds(20, 0, engine.screenBounds.width - 35, 0);

			lastStep = "set main_layout.";
			layout = new AbsoluteLayout(activity);
			lastStep = "set wall_view.";
			// The wall image is tiled behind the drawing view, which sits at screenBounds.
			engine.backgroundDrawable = new BitmapDrawable(engine.wallBitmap);
			engine.backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			view = new View(activity);
			view.setBackgroundDrawable(engine.backgroundDrawable);
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
			layout.addView(view);

			lastStep = "advmDraw set.";
			draw = new advmDraw(activity, engine);
			draw.setLayoutParams(new AbsoluteLayout.LayoutParams(engine.screenBounds.width, engine.screenBounds.height, engine.screenBounds.x, engine.screenBounds.y));
			layout.addView(draw);


			engine.sandglassAnimation.updateLayout(engine);

			console = new DialogController(activity, engine);
			configDialog = new ConfigDialog(activity, engine);
			log     = new advmLog(activity, engine);
			save    = new advmSave(activity, engine, this);
		}
		catch (Exception e)
		{
			throw sneakyThrow(new Exception(e.getClass().toString() + "\n" + e.getMessage() + "\n" + lastStep, e));
		}
	}

	/**
	 * Parses the header of engine.vmCode, links the script to its entry in kidokuTable and clears
	 * the VM stack. Execution then starts at offset 19.
	 */
	public void loadVm(String vm_name){
		InputStream in = null;
		DataInputStream dis = null;
		long vm_ver = 0L;
		try{
			in = new ByteArrayInputStream(engine.vmCode);

			//VMヘッダの読み込み
			dis = new DataInputStream(in);
			// Header fields are read big-endian by DataInputStream: one byte, an 8-byte version, a
			// 2-byte entry count kept in (count+7)/8 bytes (10 gives 2), a 4-byte int and the
			// 2-byte data segment start.
			int kidoku_ver = dis.readByte();
			vm_ver = dis.readLong();//VMVer
			int rom_count = dis.readUnsignedShort();
			int rom_size = (rom_count + 7)/8;
			int idx = dis.readInt();

			engine.dataStart = dis.readUnsignedShort();
			engine.programCounter = 19;
			// kidokuStatus is reset so that saveKidokuData writes nothing for a script without a
			// table.
			engine.kidokuStatus = 0;
			//既読テーブルとVMのバージョンを照合
			if(0 != rom_count){
				// The loop runs once; every branch ends in break.
				while(true){
					engine.vmState = (VmStateEntry)engine.kidokuTable.kidoku_tbl.get(vm_name);
					if(null == engine.vmState){
						engine.vmState = new VmStateEntry(vm_name, vm_ver, (short)rom_count, rom_size);
						engine.kidokuTable.kidoku_tbl.put(vm_name, engine.vmState);
						// kidokuStatus records the outcome: 1 means a new entry, 3 means the
						// stored version differed and the entry was replaced, and 2 means it
						// matched. It stays 0 when rom_count is 0 or the header read failed, and
						// saveKidokuData then writes nothing.
						engine.kidokuStatus = 1;
						break;
					}else{
						if(engine.vmState.vm_ver != vm_ver){
							engine.vmState = null;
							engine.vmState = new VmStateEntry(vm_name, vm_ver, (short)rom_count, rom_size);
							engine.kidokuTable.kidoku_tbl.put(vm_name, engine.vmState);
							engine.kidokuStatus = 3;
							break;
						}else{
							engine.kidokuStatus = 2;
							break;
						}
					}
				}
			}
		}catch(Exception e2){
			// A header read failure is only logged; vm_ver stays 0, and dataStart and
			// programCounter keep whatever they had been set to.
			DebugLog.log("scr_reset:");
			DebugLog.log(e2);
		}finally{
			if(null != dis){
				try{
					dis.close();
				}catch(Exception e){}
			}
			if(null != in){
				try{
					in.close();
				}catch(Exception e){}
			}
		}

		// The name and version are recorded even when the header could not be read.
		engine.sysData.vm_name = vm_name;
		engine.sysData.vm_ver = vm_ver;
		//-----------------------------------------
		//staｃｋの消去
		//-----------------------------------------
		clearStack();
	}

	/**
	 * Asks the drawing view to draw a frame; cases 41, 72 and 73 and copyRect set flushRect or
	 * drawMode before calling.
	 */
	public void clearDraw(){
		draw.drawFrame();
	}

	//ユーザーデータのセーブ
	public boolean saveUserData(int id) {
		boolean flag = true;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;

		Date date = Calendar.getInstance().getTime();
		engine.sysData.time = date.getTime();
		// jar_name records the package in use so that a later load can switch back to it.
		engine.sysData.jar_name = engine.userSettings.use_name;

		try {
			File f = new File("/data/data/" + activity.getPackageName() + "/user" + Integer.toString(id) + ".dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(engine.sysData);
		} catch (Exception e) {
			try {
				console.addMessage("Method : save_usr_data(" + id + ")");
				console.addMessage("データの書き込みに失敗しました");
				console.setMode(100);
			} finally {
			}

			return false;
		} finally {
			if (null != oos) {
				try {
					oos.flush();
					oos.close();
				} catch (Exception e) {
				}
			}
			if (null != fos) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		engine.userSettings.save_flgs[id] = 1;
		try {
			File f = new File("/data/data/" + activity.getPackageName() + "/sys.dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(engine.userSettings);
		} catch (Exception e) {
			try {
				console.addMessage("Method : save_usr_data(" + id + ")");
				console.addMessage("フラグの書き込みに失敗しました");
				console.setMode(100);
			} finally {
			}

			flag = false;
		} finally {
			if (null != oos) {
				try {
					oos.flush();
					oos.close();
				} catch (Exception e) {
				}
			}
			if (null != fos) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return flag;
	}

	public void showConsoleDialog(){
		// awaitingAnswer is set before posting, so repeated calls show only one dialog while it is up.
		if(console.isAwaitingAnswer() == false){
			console.setAwaitingAnswer(true);
			postAndWait(new GameMessage(activity, engine, 0, console));
		}
	}

	/**
	 * Finishes the pending package download: waits for it, records the package in userSettings,
	 * moves a newly downloaded file over pendingPackage + ".pkg" and applies the name. With no
	 * download it returns true and changes nothing.
	 */
	public boolean useJar(){
		DebugLog.log("jar_use: jar_name=" + pendingPackage);

		boolean flag = true;
		if(null != packageDownload){
			body:
			try{
				//----------------------------------
				//通信の終了を待つ
				//----------------------------------
				DebugLog.log("in jar_use: comm stat=" + packageDownload.getStatus());
				// Statuses below COMPLETED are still in progress, so only then is the sandglass
				// shown while waiting.
				if(packageDownload.getStatus() < DownloadThread.COMPLETED){
					showSandglass();
					boolean r_flag = false;
					while(r_flag == false){
						r_flag = advanceFrame();
						//5～7で待ち終了
						switch(packageDownload.getStatus()){
							case DownloadThread.COMPLETED:
							case DownloadThread.CANCEL:
							case DownloadThread.CONTINUE:
								r_flag = true;
								break;
							default:
								break;
						}
					}
					hideSandglass();
				}
				// If an exit is already requested, nothing is applied and pendingPackage is kept,
				// but the finally block still releases packageDownload.
				if(engine.exitRequested){
					break body;
				}

				DebugLog.log("in jar_use: res_code=" + packageDownload.getResponseCode() + " stat" + packageDownload.getStatus());
				// State 7 and response 304 both keep the existing package and only record its
				// name. Any other response moves the downloaded file over pendingPackage + ".pkg".
				if(packageDownload.getStatus() == DownloadThread.CONTINUE){
					engine.userSettings.use_name = new String(pendingPackage);
				}else{
					int res_code = packageDownload.getResponseCode();
					if(res_code != HttpURLConnection.HTTP_NOT_MODIFIED){
						DebugLog.log("modified. make new file.");

						//--------------------------------------------------------
						//更新されたのでここで保存する
						//--------------------------------------------------------
						File w_file = packageDownload.getFile();

						engine.userSettings.use_name = new String(pendingPackage);
						engine.userSettings.use_lastmodified = packageDownload.getLastModified();

						// The file's time is set to the server's last-modified value, which
						// loadPackage passes along with the next request.
						boolean r_setlm = w_file.setLastModified(engine.userSettings.use_lastmodified);
						DebugLog.log("setLastModified: " + ((r_setlm) ? "OK" : "NG"));
						//ファイル名の変更
						//既存ファイルがあれば削除から移し替え
						File w_fileNew = new File(advmActivity.pkgDir, pendingPackage + ".pkg");
						if(w_fileNew.exists()){
							w_fileNew.delete();
						}
						// Any older copy is deleted first; the rename result is not checked.
						w_file.renameTo(w_fileNew);
						saveSystemData();
					}else{
						//--------------------------------------------------------
						//変更なし(304)
						//--------------------------------------------------------
						engine.userSettings.use_name = new String(pendingPackage);
					}
				}
				// use_name is written to sys.dat here only in the modified branch; otherwise it is
				// saved by the next saveSystemData, such as the one in run()'s finally block.
				advmActivity.applyUseName(pendingPackage);

				pendingPackage = "";
			}catch(Exception e){
				flag = false;
				console.addMessage("jar_use : file=" + pendingPackage + ".pkg");
				console.addMessage("class: " + e.getClass().toString());
				console.addMessage("message: " + e.getMessage());
				console.setMode(100);
				DebugLog.log(e);
			}finally{
				packageDownload.deleteTempFile();
				packageDownload = null;
				System.gc();
			}
		}
		return flag;
	}

	/**
	 * Writes userSettings to sys.dat; failures are ignored.
	 */
	public void saveSystemData(){
		//システムデータのセーブ
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try{
			File f = new File("/data/data/" + activity.getPackageName() + "/sys.dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream( fos );
			oos.writeObject( engine.userSettings );
			oos.flush();
			oos.close();

		}catch(Exception e){
		}finally{
			if(null != oos){
				try{
					oos.flush();
					oos.close();
				}catch(Exception e){
				}
			}
			if(null != fos){
				try{
					fos.flush();
					fos.close();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Writes kidokuTable only after loadVm has linked a script, putting vmState back under its
	 * name first; failures are ignored.
	 */
	public void saveKidokuData(){
		//既読データのセーブ
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try{
			if(engine.kidokuStatus != 0){
				//VMのヘッダデータもここで保存
				String vm_name = engine.vmState.vm_name;
				engine.kidokuTable.kidoku_tbl.put(vm_name, engine.vmState);

				File f = new File("/data/data/" + activity.getPackageName() + "/kidoku.dat");
				fos = new FileOutputStream(f);

				oos = new ObjectOutputStream( fos );
				oos.writeObject( engine.kidokuTable );
				oos.flush();
				oos.close();
			}
		}catch(Exception e){
		}finally{
			if(null != oos){
				try{
					oos.flush();
					oos.close();
				}catch(Exception e){
				}
			}
			if(null != fos){
				try{
					fos.flush();
					fos.close();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Starts the frame timer and runs the interpreter. An Error or Exception is logged with the
	 * phase, opcode and call names and shown in the console until it is answered. The finally
	 * block saves settings and the read table, stops the download, stops the timer and finishes
	 * the activity.
	 */
	@Override
	public void run() {
		try {
			frameTick = false;
			ticker = new Timer();
			timerTask = new TimeoutTask(this);
			// Period 50 ms with no initial delay.
			ticker.scheduleAtFixedRate(timerTask, 0, 50);
			runStateMachine();
		} catch (Error e) {
			// The Error branch logs the same details twice with a collection request in between,
			// then reports to the console as the Exception branch does.
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			if(0 <= engine.currentOpcode && 0 <= engine.currentCall){
				DebugLog.log("mode=" + engine.phase + " cmd=" + engine.currentOpcode+":"+commandNames[engine.currentOpcode] + " call" + engine.currentCall+":"+callNames[engine.currentCall] );
			}
			System.gc();
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			if(0 <= engine.currentOpcode && 0 <= engine.currentCall){
				DebugLog.log("mode=" + engine.phase + " cmd=" + engine.currentOpcode+":"+commandNames[engine.currentOpcode] + " : call=" + engine.currentCall+":"+callNames[engine.currentCall] );
			}
			System.gc();
			if(0 <= engine.currentOpcode && 0 <= engine.currentCall){
				console.addMessage(" cmd=" + commandNames[engine.currentOpcode] + " : call=" + callNames[engine.currentCall]);
			}
			console.addMessage(e.getClass().toString());
			console.addMessage(e.getMessage());
			console.setMode(100);
			showConsoleDialog();
			boolean r_flag = false;
			// The error stays on screen until the console is no longer awaiting an answer or advanceFrame
			// returns true.
			while(console.isAwaitingAnswer() && r_flag == false){
				r_flag = advanceFrame();
			}
		} catch (Exception e) {
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			// A negative currentOpcode or currentCall (no command or no call run yet) cannot index its
			// table, so the names are logged only when both are 0 or more.
			if(0 <= engine.currentOpcode && 0 <= engine.currentCall){
				DebugLog.log("mode=" + engine.phase + " cmd=" + engine.currentOpcode +":"+commandNames[engine.currentOpcode] + " : call=" + engine.currentCall+":"+callNames[engine.currentCall] );
			}
			System.gc();
			if(0 <= engine.currentOpcode && 0 <= engine.currentCall){
				console.addMessage(" cmd=" + commandNames[engine.currentOpcode] + " : call=" + callNames[engine.currentCall]);
			}
			console.addMessage(e.getClass().toString());
			console.addMessage(e.getMessage());
			console.setMode(100);
			showConsoleDialog();
			boolean r_flag = false;
			while(console.isAwaitingAnswer() && r_flag == false){
				r_flag = advanceFrame();
			}
		} finally {
			DebugLog.log("--game main stop!!!");
			// Settings and the read table are saved even after an error, so repaired files and
			// read marks persist.
			saveSystemData();
			saveKidokuData();
			if(null != packageDownload){
				if(packageDownload.isAlive()){
					DebugLog.log("jar_comm setBreak and join.");
					packageDownload.cancel();
					try{
						packageDownload.join();
					}catch(Exception f){
					}
				}
				packageDownload.deleteTempFile();
				packageDownload = null;
			}
			// The timer is cancelled before the activity is finished.
			ticker.cancel();
			timerTask.cancel();
			DebugLog.log("--game main finish called.");

			activity.finish();
		}
	}
}
