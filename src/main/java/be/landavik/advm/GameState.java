/*
 * Holds the mutable state of one running game as public fields that other classes read and write
 * directly: bitmaps and canvases for drawing, media players, key and touch input, the VM's code,
 * stack and program counter, text layout and the message log. No field is synchronized;
 * DownloadThread polls exitRequested from its own thread, and its abort() sets it.
 * releaseResources drops the image, animation and canvas references so the collector can reclaim
 * their memory.
 */
package be.landavik.advm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import be.landavik.advm.save.KidokuTable;
import be.landavik.advm.save.SysData;
import be.landavik.advm.save.UserSettings;
import be.landavik.advm.save.VmStateEntry;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameState
{
	/**
	 * Set by DownloadThread.abort(). Every DownloadThread wait and read loop stops at its next
	 * check once this is true.
	 */
	public boolean			exitRequested = false;
	public boolean			interrupted = false;
	public String			baseUrl;

	public Bitmap			wallBitmap, mainBitmap, pictogramBitmap;
	public Bitmap[]			screenBitmaps = new Bitmap[3];
	public Bitmap			overlayBitmap;
	public Bitmap[]			frameBitmaps = new Bitmap[30];
	/**
	 * releaseResources dereferences each of the five slots, so each must hold an entry before it
	 * is called.
	 */
	public ImageEntry[]		imageSlots = new ImageEntry[5];
	public BitmapDrawable	backgroundDrawable;
	public FrameAnimation[]	animations = new FrameAnimation[3];
	public SandglassAnimation	sandglassAnimation;
	public Canvas			canvasMain;
	public Canvas[]			canvasLayers = new Canvas[3];
	public Canvas			canvasOverlay;
	public Paint			paintMain;
	public Paint			paintShape;
	public AudioManager		audioManager;
	public MediaPlayer[]	mediaPlayers = new MediaPlayer[3];
	public StateFlags[]		stateFlags = new StateFlags[3];

	public int				limT;
	public int				conT;
	public int				activeScreen	= 0;
	public int				autoT;
	public int				waitCounter;
	public float			fontSpacing;
	public float			offsetY;
	public int				rawKeyState = 0;
	public int				prevKeyState = 0;
	public int				keyState = 0;
	public int				keyTrigger  = 0;
	public boolean			touchReleasePending = false;
	public boolean			touchReleased = false;

	public int				touchPosX = 0;
	public int				touchPosY = 0;
	public int				touchStartX = 0;
	public int				touchStartY = 0;
	public int				gesture = 0;
	public int				keyRepeat = 0;
	public int				pendingKeyPresses = 0;
	/**
	 * 32 timers, each starting at -1.
	 */
	public int[]			keyRepeatTimers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1};
	public boolean			backKeyCaptured;
	public int				pendingCount = 0;
	public int				pendingStep = 0;
	public int				programCounter, dataStart;
	public Vector			vmStack;
	public int				waitCount;
	public byte[]			vmCode;
	public boolean			vmReloaded = false;
	public int				kidokuStatus = 0;
	public VmStateEntry		vmState;
	public boolean			loadedFromSave = false;
	public long 			lastTick = 0L;

	public int				currentOpcode = -1;
	public int 				currentCall = -1;

	public int				scrollOffsetX = 0;
	public int				scrollOffsetY = 0;
	public Bounds			screenBounds;
	public float			screenScale;
	public Bounds			flushRect;
	public Bounds			clipRect;
	public SceneState		textStyle = new SceneState();
	public int				textCursorX = 0;
	public int				textCursorY = 0;
	public int				selectedScreen;
	public int				charWidth;
	public int				kinsokuMode = 1;
	public Bounds			logClipRect;
	public SceneState		logTextStyle = new SceneState();

	public int				logFrameColor, logBgColor, logTitleColor;
	public Vector			logLines;
	public boolean			paused;
	public int				logKinsokuMode = 1;
	public String			logTitle = "HISTORY";
	public Hashtable		kinsokuTable;
	public int				lastError;
	public Random			random = new Random();
	public long				startTime;
	public Vibrator			vibrator;
	public int				framePointer = 0;
	public int				drawMode, fadeType, phase;
	public int				bgColor, textDelay;
	public boolean			logEnabled;
	public int				viewWidth, viewHeight;

	public KidokuTable		kidokuTable;
	public UserSettings		userSettings;
	public SysData			sysData;

    /*
     * ----------------------------------------------------------------------------------------------------
     *  画像リソースの参照を外す(GCに任せる)
     * ----------------------------------------------------------------------------------------------------
     * 
     */
    public void releaseResources()
	{
    	// Only clears references; no bitmap is recycled, so memory returns only once nothing else
    	// refers to it.
    	int n = 0;
		wallBitmap = null;
		mainBitmap = null;
		pictogramBitmap = null;
		for(n = 0; n < screenBitmaps.length; ++n)
		{
			screenBitmaps[n] = null;
		}
		overlayBitmap = null;
		for(n = 0; n < frameBitmaps.length; ++n)
		{
			frameBitmaps[n] = null;
		}
		for(n = 0; n < imageSlots.length; ++n)
		{
			// Clearing the entry's own fields also empties it for any other holder of the same
			// object, not only this array.
			imageSlots[n].bitmap = null;
			imageSlots[n].name = null;
			imageSlots[n] = null;
		}
		for(n = 0; n < animations.length; ++n)
		{
			// Animation slots may be empty; a present one is released before its reference is
			// dropped.
			if(animations[n] != null)
			{
				animations[n].release();
				animations[n] = null;
			}
		}
        backgroundDrawable = null;
		canvasMain = null;
		for(n = 0; n < canvasLayers.length; ++n)
		{
			canvasLayers[n] = null;
		}
		// Media players, paints, the audio manager and the VM fields are left as they are.
		canvasOverlay = null;
	}
}
