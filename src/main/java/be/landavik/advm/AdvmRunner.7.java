package be.landavik.advm;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AbsoluteLayout;

import be.landavik.advm.save.SysData;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class AdvmRunner extends Thread
{
	public advmActivity activity = null;
	public GameEngine engine = null;
	public SeekBarState console = null;
	public ConfigDialog gameState = null;
	public advmLog log = null;
	public advmSave save = null;
	public advmDraw draw = null;
	public View	view = null;
	public AbsoluteLayout layout = null;
	private DownloadThread pending = null;
	private String message = "";
	boolean busy;

	private static boolean running = false;

	private Object peekObject()
	{
		Object obj = null;
		try
		{
			// Returns null when the queue is empty instead of throwing.
			obj = engine.messageQueue.lastElement();
		}
		catch(Exception e)
		{
		}
		return obj;
	}

	private void clearStack()
	{
		engine.messageQueue.removeAllElements();
	}

	private int stackSize()
	{
		return engine.messageQueue.size();
	}

	private short popShort()
	{
		short ret = -1;
		try
		{
			Object obj = engine.messageQueue.lastElement();
			// The element is removed before the cast, so a non-Short top is still popped, and -1
			// is returned for it as well as for an empty queue.
			engine.messageQueue.removeElementAt(engine.messageQueue.size()-1);
			ret = ((Short)obj).shortValue();
		}
		catch(Exception e)
		{
		}

		return ret;
	}

	private void clearSubStack()
	{
		engine.choices.removeAllElements();
	}

	private void resetVmState()
	{
		engine.delayMax = 0;
		engine.delayCount = 0;
		engine.retryCount = 0;
		engine.retryMax = 0;
		engine.speed = 0;
		engine.option = 0;
		for (int i=0; i<32; i++)
			engine.palette[i] = -1;
		engine.tick = 0;
	}

	// Waits for the frame signal, then advances the per-frame counters.
	private synchronized boolean advanceFrame()
	{
		do
		{
			if (busy)
			{
				busy = false;
				// While still loading or running, the signal is used up without advancing the
				// counters, and the loop keeps waiting for the next one.
				if (!engine.initialized && (engine.loading || running))
					continue;

				// The previous frame's state moves into delayMax before retryCount takes the
				// current delayCount, so the edge detection below compares two consecutive frames.
				engine.delayMax = engine.retryCount;
				engine.retryCount = engine.delayCount;
				// retryMax keeps only the bits that are set now but were clear last frame, e.g.
				// previous 0b0101 and current 0b0110 give (0b0011 & 0b0110) = 0b0010.
				engine.retryMax = ((engine.retryCount ^ engine.delayMax) & engine.retryCount);
				// Clears bits 20 to 25 of delayCount (mask 0x03F00000) after they are copied, so
				// those bits last for one frame only.
				engine.delayCount &= 0xFC0FFFFF;

				engine.saveDone = engine.pendingSave;
				engine.pendingSave = false;

				// Values gathered in option during the frame become visible in speed for exactly
				// one frame.
				engine.speed = engine.option;
				engine.option = 0;
				int palno = 1;
				// Entries below zero are off. An active entry counts down once per frame; on
				// reaching zero it sets bit i of speed and reloads with 2, so after its first hit
				// it fires every second frame.
				for (int i=0; i<32; i++, palno<<=1)
				{
					if (engine.palette[i] < 0) continue;
					if (--engine.palette[i] == 0)
					{
						engine.speed |= palno;
						engine.palette[i] = 2;
					}
				}

				// True means an exit was requested through requestExit, so callers stop waiting.
				return engine.initialized;
			}
			try{Thread.sleep(1);}catch(Exception e){}
		}while(true);
	}

	private void pauseEngine()
	{
		// active is set before message 4 is posted and cleared only after message 5 completes, so
		// it covers the whole paused span.
		engine.mainView.active = true;
		postAndWait(new GameMessage(activity, engine, 4));
	}

	private void resumeEngine()
	{
		postAndWait(new GameMessage(activity, engine, 5));
		engine.mainView.active = false;
	}

	public String getSaveTime(int n) throws IOException, ClassNotFoundException
	{
		// Returns an empty string when slot n is unused or holds no time. Otherwise the format is
		// yyyy/MM/dd HH:mm:ss in the default time zone.
		String strDate = "";
		if (engine.soundPlayer.save_flgs[n] == 0)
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
			console.clearMessage("Method : get_save_time(" + n + ")");
			console.clearMessage("データの読み込みに失敗しました");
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


	public void requestExit()
	{
		engine.initialized = true;
	}

	public void setFlgBit(int n, boolean bool)
	{
		// Bit n lives in byte n/8 at bit n%8, with the low bit first: n=11 gives byte 1, mask
		// 0x08. The same order is used when saveUserDataPart copies flags.
		int i = n / 8;
		int s = n % 8;
		byte b = (byte) ~(1 << s);
		byte idx = bool ? (byte) (1 << s) : 0;
		engine.musicPlayer.vm_flgs[i] = (byte) ((b & engine.musicPlayer.vm_flgs[i]) | idx);
	}

	public String loadUserData(int n)
	{
		String result = "";
		if (engine.soundPlayer.save_flgs[n] == 0)
		{
			console.clearMessage("Method : load_usr_data(" + n + ")");
			console.clearMessage("データがありません");
			console.setMode(100);
			throw rethrow$(new Exception());
		}
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			String fn = "/data/data/"+ activity.getPackageName() + "/user" +Integer.toString(n)+ ".dat";
			File in = new File(fn);
			fis = new FileInputStream(in);
			ois = new ObjectInputStream(fis);
			// The whole live SysData is replaced by the loaded one, not merged with it.
			engine.musicPlayer = (SysData)ois.readObject();
			
			result = engine.musicPlayer.jar_name;
		}
		catch(Exception e)
		{
			console.clearMessage("Method : load_usr_data(" + n + ")");
			console.clearMessage("データの読み込みに失敗しました");
			console.setMode(100);
			throw rethrow$(e);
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

	public SysData readUserData(int n)
	{
		// Never returns null: any read failure yields a new SysData. save_time stays empty when no
		// time is stored.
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

	public boolean saveUserDataPart(int n, int iDest, int iStart, int iSize)
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		SysData sysdata = null;
		int i, k;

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
			console.clearMessage("Method: save_usr_data_part(" + n + "," + iDest + "," + iStart + "," + iSize + ")");
			console.clearMessage("データの読み込みに失敗しました");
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

		// Any other iDest writes the file back unchanged.
		switch (iDest)
		{
			case 0:
				// Copy iSize flag bits starting at bit iStart from the current data
				k = iSize;
				while (k > 0)
				{
					int mask = 0;
					// Step i of this loop ends up as bit i of mask, because each bit enters at
					// 0x80 and is shifted right once per later step. For iStart=10 and iSize=3
					// this is byte 1, mask 0x1C. The first byte skips its iStart2 low bits.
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
					
					// Only the masked bits come from the live flags; every other bit keeps its
					// stored value.
					sysdata.vm_flgs[iStart1] &= ~mask;
					sysdata.vm_flgs[iStart1] |= engine.musicPlayer.vm_flgs[iStart1] & mask;
					iStart1++;
				}
				break;
			case 1:
				for (i = 0; i < iSize; i++)
					sysdata.vm_regs[iStart+i] = engine.musicPlayer.vm_regs[iStart+i];
				break;
			case 2:
				for (i = 0; i < iSize; i++)
					sysdata.vm_strs[iStart+i] = engine.musicPlayer.vm_strs[iStart+i];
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
			console.clearMessage("Method: save_usr_data_part(" + n + "," + iDest + "," + iStart + "," + iSize + ")");
			console.clearMessage("データの書き込みに失敗しました");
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

	public boolean loadPackage(String fn)
	{
		boolean isSuccess = true;

		// Waits for one frame signal before checking storage or the download.
		advanceFrame();

		boolean hasStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!hasStorage)
			return false;

		// The status is read only when the pending download is for this same name. Otherwise state
		// 0 cancels and removes the old download before a new one starts.
		int state = 0;
		if (pending != null)
		{
			if (this.message.equals(fn))
				state = pending.getStatus();
		}
		switch (state)
		{
			case  1:
			case  2:
			case  3:
			case  4:
				{
					pauseEngine();
					boolean brk = false;
					// The engine stays paused until the status reaches 5, 6 or 7 or an exit is
					// requested.
					while (!brk)
					{
						if (advanceFrame()) break;

						switch (pending.getStatus())
						{
							case  5:
							case  6:
							case  7:
								brk = true;
								break;
						}
					}
					resumeEngine();
					if(!engine.initialized)
						Logger.log("jar_comm fin. stat=" + pending.getStatus());
					break;
				}

			case 0:
				if (pending != null)
				{
					Logger.log("jar_comm not null !!!");
					pending.cancel();
					try
					{
						pending.join();
					}catch(Exception e){}
					pending.deleteTempFile();
					pending = null;
					System.gc();
				}
				if (engine.initialized)
					break;
				Logger.log("jar_comm new and start.");
				File file = new File(advmActivity.dataDir, fn + ".pkg");
				// The existing package's modification time is passed on, or 0 when there is no
				// file.
				long time = 0;
				if (file.exists())
					time = file.lastModified();
				message = fn;
				pending = new DownloadThread(activity, engine, engine.scriptName, fn + ".pkg", time, false);
				pending.start();
				break;
		}

		// Always true; false comes only from unmounted external storage.
		return isSuccess;
	}

	public void release()
	{
		engine.releaseResources();
		engine = null;

		if (console != null)
			console.dispose();
		console = null;
		gameState = null;
		log = null;
		save = null;
		draw = null;
		view = null;
		if (layout != null)
			layout.removeAllViews();
		layout = null;
	}

	public boolean loadScript(String m)
	{
		boolean ssd_flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String fn = m + ".vm";
		byte[] buf = null;
		Logger.log("sce_load: fn=" + m + " SD=" + ssd_flag);

		if (ssd_flag)
			buf = advmActivity.readSdFile(fn);
		// The SD card is read with the name as given. Only the resource lookup uses the "s_"
		// prefix.
		if (fn.startsWith("_"))
			fn = fn.replaceFirst("_", "s_");
		if (buf == null)
		{
			buf = advmActivity.readResourceFile(activity, "vm", fn);
			if (buf == null)
			{
				console.clearMessage("sce_load( " + m + " )");
				console.clearMessage("ファイル " + fn + " が見つかりません");
				console.setMode(ssd_flag ? 100 : 102);
				return false;
			}
		}

		// The old buffer is dropped before the new one is allocated, so the two are not held at
		// the same time.
		engine.saveBuffer = null;
		System.gc();
		{
			int size = buf.length;
			engine.saveBuffer = new byte[size];
			System.arraycopy(buf, 0, engine.saveBuffer, 0, size);
		}
		return true;
	}

	public void initScreen()
	{
		String lastStep = "";
		try
		{
			// lastStep names the step in progress and is added to the rethrown exception.
			lastStep = "DisplyaMetrics Get.";
			DisplayMetrics met = new DisplayMetrics();
			Display disp = activity.getWindowManager().getDefaultDisplay();
			disp.getMetrics(met);
			Configuration config = activity.getResources().getConfiguration();
			// In portrait the two sides are swapped, so the layout is always computed as
			// landscape.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				Logger.log("★縦状態");
				engine.viewWidth = met.heightPixels;
				engine.viewHeight = met.widthPixels;
			}
			else
			{
				Logger.log("★横状態");
				engine.viewWidth = met.widthPixels;
				engine.viewHeight = met.heightPixels;
			}

			Logger.log("=================================================================");
			Logger.log("scr_w: " + engine.viewWidth);
			Logger.log("scr_h: " + engine.viewHeight);
			float w = (float) 640 / (float) engine.viewWidth;
			float h = (float) 480 / (float) engine.viewHeight;
			// The larger ratio is used so that 640x480 fits inside the view and is centred. An
			// 800x480 view gives a ratio of 1.0, a 640x480 scene and x=80, y=0.
			engine.volume = (w > h) ? w : h;

			Logger.log("rate w=" + w + " h=" + h);
			engine.currentScene.width  = Math.round(640.0f/engine.volume);
			engine.currentScene.height = Math.round(480.0f/engine.volume);
			engine.currentScene.x = (engine.viewWidth - engine.currentScene.width) / 2;
			engine.currentScene.y = (engine.viewHeight - engine.currentScene.height) / 2;
			Logger.log("screen: x=" + engine.currentScene.x + " y=" + engine.currentScene.y + " w=" + engine.currentScene.width
					+ " h=" + engine.currentScene.height + " density=" + met.density);
			engine.nextScene     = new Margin(0, 0, engine.currentScene.width, engine.currentScene.height);
			engine.previousScene = new Margin(0, 0, engine.currentScene.width, engine.currentScene.height);
			engine.overlayScene  = new Margin(20, 0, engine.currentScene.width - 35, 0);

			lastStep = "set main_layout.";
			layout = new AbsoluteLayout(activity);
			lastStep = "set wall_view.";
			engine.backgroundDrawable = new BitmapDrawable(engine.bufferA);
			engine.backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			view = new View(activity);
			view.setBackgroundDrawable(engine.backgroundDrawable);
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
			// The background view is added before draw, so draw sits on top of it.
			layout.addView(view);

			lastStep = "advmDraw set.";
			draw = new advmDraw(activity, engine);
			draw.setLayoutParams(new AbsoluteLayout.LayoutParams(engine.currentScene.width, engine.currentScene.height, engine.currentScene.x, engine.currentScene.y));
			layout.addView(draw);


			engine.mainView.attach(engine);

			console = new SeekBarState(activity, engine);
			gameState = new ConfigDialog(activity, engine);
			log     = new advmLog(activity, engine);
			save    = new advmSave(activity, engine, this);
		}
		catch (Exception e)
		{
			throw rethrow$(new Exception(e.getClass().toString() + "\n" + e.getMessage() + "\n" + lastStep, e));
		}
	}
}
