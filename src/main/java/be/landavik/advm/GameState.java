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

/**
 * Plain public fields shared by the activity, the runner and DownloadThread; no method here
 * synchronizes access to them.
 */
public class GameState
{
	/**
	 * Also serves as the stop signal for DownloadThread: abort() sets it true, and its wait, read
	 * and dialog loops stop at their next check.
	 */
	public boolean			initialized = false;
	public boolean			interrupted = false;
	public String			scriptName;

	public Bitmap			bufferA, bufferC, bufferB;
	public Bitmap[]			spriteBitmaps = new Bitmap[3];
	public Bitmap			overlayBitmap;
	public Bitmap[]			frameBitmaps = new Bitmap[30];
	public ImageEntry[]		imageSlots = new ImageEntry[5];
	public BitmapDrawable	backgroundDrawable;
	public FrameAnimation[]	sceneLayers = new FrameAnimation[3];
	public SandglassAnimation	mainView;
	public Canvas			canvasMain;
	public Canvas[]			canvasLayers = new Canvas[3];
	public Canvas			canvasOverlay;
	public Paint			paintMain;
	public Paint			paintText;
	public AudioManager		audioManager;
	public MediaPlayer[]	mediaPlayers = new MediaPlayer[3];
	public StateFlags[]		stateFlags = new StateFlags[3];

	public int				limT;
	public int				conT;
	public int				counter	= 0;
	public int				autoT;
	public int				waitCounter;
	public float			offsetX;
	public float			offsetY;
	public int				delayCount = 0;
	public int				delayMax = 0;
	public int				retryCount = 0;
	public int				retryMax  = 0;
	public boolean			pendingSave = false;
	public boolean			saveDone = false;

	public int				stage = 0;
	public int				chapter = 0;
	public int				sceneIndex = 0;
	public int				frameIndex = 0;
	public int				tick = 0;
	public int				speed = 0;
	public int				option = 0;
	public int[]			palette = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1};
	public boolean			needsRedraw;
	public int				pendingCount = 0;
	public int				pendingStep = 0;
	public int				touchX, touchY;
	public Vector			messageQueue;
	public int				waitCount;
	public byte[]			saveBuffer;
	public boolean			finished = false;
	public int				selectedChoice = 0;
	public VmStateEntry		vmState;
	public boolean			inputLocked = false;
	public long 			lastTick = 0L;

	public int				prevIndex = -1;
	public int 				nextIndex = -1;

	public int				soundVolume = 0;
	public int				musicVolume = 0;
	public Bounds			currentScene;
	public float			volume;
	public Bounds			nextScene;
	public Bounds			previousScene;
	public SceneState		sceneState = new SceneState();
	public int				shakeX = 0;
	public int				shakeY = 0;
	public int				cursorX;
	public int				cursorY;
	public int				animSpeed = 1;
	public Bounds			overlayScene;
	public SceneState		overlaySceneState = new SceneState();

	public int				fadeMax, fadeCount, fadeStep;
	public Vector			choices;
	public boolean			loading;
	public int				textSpeed = 1;
	public String			logTitle = "HISTORY";
	public Hashtable		variables;
	public int				lastError;
	public Random			random = new Random();
	public long				startTime;
	public Vibrator			vibrator;
	public int				lastKey = 0;
	public int				fadeOut, fadeType, phase;
	public int				choiceIndex, selectedItem;
	public boolean			skipMode;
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
    	// Only drops references. Nothing is recycled, so memory returns when the GC collects it.
    	// Media players, paints, audio and the counters are left as they are.
    	int n = 0;
		bufferA = null;
		bufferC = null;
		bufferB = null;
		for(n = 0; n < spriteBitmaps.length; ++n)
		{
			spriteBitmaps[n] = null;
		}
		overlayBitmap = null;
		for(n = 0; n < frameBitmaps.length; ++n)
		{
			frameBitmaps[n] = null;
		}
		// Every one of the five slots must hold an ImageEntry. A null slot throws
		// NullPointerException here, before the scene layers and canvases are cleared.
		for(n = 0; n < imageSlots.length; ++n)
		{
			imageSlots[n].bitmap = null;
			imageSlots[n].name = null;
			imageSlots[n] = null;
		}
		for(n = 0; n < sceneLayers.length; ++n)
		{
			// Scene layers may be empty. A filled one gets release() before its reference is
			// dropped.
			if(sceneLayers[n] != null)
			{
				sceneLayers[n].release();
				sceneLayers[n] = null;
			}
		}
        backgroundDrawable = null;
		canvasMain = null;
		for(n = 0; n < canvasLayers.length; ++n)
		{
			canvasLayers[n] = null;
		}
		canvasOverlay = null;
	}
}
