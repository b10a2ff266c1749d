package be.landavik.advm;
import android.view.View;
import android.widget.AbsoluteLayout;

import be.landavik.advm.save.VmStateEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AdvmRunner extends Thread {

	private static boolean running;

	private Timer ticker;
	private TimerTask timerTask;
	boolean busy;

	public advmActivity activity = null;
	public GameEngine engine = null;

	public DialogController console = null;
	public ConfigDialog gameState = null;

	public advmLog log = null;
	public advmSave save = null;
	public advmDraw draw = null;
	public View view = null;
	public AbsoluteLayout layout = null;

	private DownloadThread pending = null;
	private String message = "";

	public void loadVm(String vm_name){
		InputStream in = null;
		DataInputStream dis = null;
		long vm_ver = 0L;
		try{
			in = new ByteArrayInputStream(engine.saveBuffer);

			//VMヘッダの読み込み
			dis = new DataInputStream(in);
			// The header must be read in this order: byte, long, unsigned short, int, unsigned
			// short. kidoku_ver and idx are read only to step past them.
			int kidoku_ver = dis.readByte();
			vm_ver = dis.readLong();//VMVer
			int rom_count = dis.readUnsignedShort();
			// Rounds up to whole bytes at 8 entries per byte, so 20 entries give 3 bytes and 16
			// give 2.
			int rom_size = (rom_count + 7)/8;
			int idx = dis.readInt();

			engine.touchY = dis.readUnsignedShort();
			engine.touchX = 19;
			engine.selectedChoice = 0;
			//既読テーブルとVMのバージョンを照合
			if(0 != rom_count){
				// Every branch breaks, so this loop runs exactly once.
				while(true){
					engine.graphicsHelper = (VmStateEntry)engine.textRenderer.kidoku_tbl.get(vm_name);
					if(null == engine.graphicsHelper){
						engine.graphicsHelper = new VmStateEntry(vm_name, vm_ver, (short)rom_count, rom_size);
						engine.textRenderer.kidoku_tbl.put(vm_name, engine.graphicsHelper);
						// selectedChoice records the outcome: 1 means a new entry, 3 means the
						// stored version differed and the entry was replaced, and 2 means it
						// matched. It stays 0 when rom_count is 0 or the header read failed, and
						// saveKidokuData then writes nothing.
						engine.selectedChoice = 1;
						break;
					}else{
						if(engine.graphicsHelper.vm_ver != vm_ver){
							engine.graphicsHelper = null;
							engine.graphicsHelper = new VmStateEntry(vm_name, vm_ver, (short)rom_count, rom_size);
							engine.textRenderer.kidoku_tbl.put(vm_name, engine.graphicsHelper);
							engine.selectedChoice = 3;
							break;
						}else{
							engine.selectedChoice = 2;
							break;
						}
					}
				}
			}
		}catch(Exception e2){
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

		// This runs even if the header read failed, in which case vm_ver is still 0.
		engine.musicPlayer.vm_name = vm_name;
		engine.musicPlayer.vm_ver = vm_ver;
		//-----------------------------------------
		//staｃｋの消去
		//-----------------------------------------
		clearStack();
	}

	public void clearDraw(){
		draw.drawFrame();
	}

	//ユーザーデータのセーブ
	public boolean saveUserData(int id) {
		boolean flag = true;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;

		Date date = Calendar.getInstance().getTime();
		engine.musicPlayer.time = date.getTime();
		engine.musicPlayer.jar_name = engine.soundPlayer.use_name;

		try {
			File f = new File("/data/data/" + activity.getPackageName() + "/user" + Integer.toString(id) + ".dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(engine.musicPlayer);
		} catch (Exception e) {
			try {
				console.clearMessage("Method : save_usr_data(" + id + ")");
				console.clearMessage("データの書き込みに失敗しました");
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

		// This is set only after the user file was written, so a failed user save leaves the slot
		// flag untouched. id must lie within save_flgs.
		engine.soundPlayer.save_flgs[id] = 1;
		try {
			File f = new File("/data/data/" + activity.getPackageName() + "/sys.dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(engine.soundPlayer);
		} catch (Exception e) {
			try {
				console.clearMessage("Method : save_usr_data(" + id + ")");
				console.clearMessage("フラグの書き込みに失敗しました");
				console.setMode(100);
			} finally {
			}

			// The user file is already written at this point; only the flag file failed.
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

	public void startLoader(){
		// Handled is set before posting, so repeated calls show only one loader while it is up.
		if(console.isHandled() == false){
			console.setHandled(true);
			GameMessage game = new GameMessage(activity, engine, 0, console);
			postAndWait(game);
		}
	}

	public boolean useJar(){
		DebugLog.log("jar_use: jar_name=" + message);

		boolean flag = true;
		if(null != pending){
			body:
			try{
				//----------------------------------
				//通信の終了を待つ
				//----------------------------------
				DebugLog.log("in jar_use: comm stat=" + pending.getState());
				// States below 5 mean the transfer is still running. Frames are pumped until the
				// state reaches 5 to 7 or advanceFrame returns true.
				if(pending.getState() < 5){
					pauseEngine();
					boolean r_flag = false;
					while(r_flag == false){
						r_flag = advanceFrame();
						//5～7で待ち終了
						switch(pending.getState()){
							case 5:
							case 6:
							case 7:
								r_flag = true;
								break;
							default:
								break;
						}
					}
					resumeEngine();
				}
				// If the engine is already initialized, nothing is applied and message is kept,
				// but the finally block still releases pending.
				if(engine.initialized){
					break body;
				}

				DebugLog.log("in jar_use: res_code=" + pending.getResponseCode() + " stat" + pending.getState());
				// State 7 and response 304 both keep the existing package and only record its
				// name. Any other response moves the downloaded file over message + ".pkg".
				if(pending.getState() == 7){
					engine.soundPlayer.use_name = new String(message);
				}else{
					int res_code = pending.getResponseCode();
					if(res_code != 304){
						DebugLog.log("modified. make new file.");

						//--------------------------------------------------------
						//更新されたのでここで保存する
						//--------------------------------------------------------
						File w_file = pending.getFile();

						engine.soundPlayer.use_name = new String(message);
						engine.soundPlayer.use_lastmodified = pending.getLastModified();

						// The timestamp is set on the downloaded file before it is renamed, and it
						// is saved to sys.dat afterwards.
						boolean r_setlm = w_file.setLastModified(engine.soundPlayer.use_lastmodified);
						DebugLog.log("setLastModified: " + ((r_setlm) ? "OK" : "NG"));
						//ファイル名の変更
						//既存ファイルがあれば削除から移し替え
						File w_fileNew = new File(advmActivity.pkgDir, message + ".pkg");
						if(w_fileNew.exists()){
							w_fileNew.delete();
						}
						w_file.renameTo(w_fileNew);
						saveSystemData();
					}else{
						//--------------------------------------------------------
						//変更なし(304)
						//--------------------------------------------------------
						engine.soundPlayer.use_name = new String(message);
					}
				}
				advmActivity.applyJar(message);

				message = "";
			}catch(Exception e){
				flag = false;
				console.clearMessage("jar_use : file=" + message + ".pkg");
				console.clearMessage("class: " + e.getClass().toString());
				console.clearMessage("message: " + e.getMessage());
				console.setMode(100);
				DebugLog.log(e);
			}finally{
				pending.release();
				pending = null;
				System.gc();
			}
		}
		return flag;
	}

	public void saveSystemData(){
		//システムデータのセーブ
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try{
			File f = new File("/data/data/" + activity.getPackageName() + "/sys.dat");
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream( fos );
			oos.writeObject( engine.soundPlayer );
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

	public void saveKidokuData(){
		//既読データのセーブ
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try{
			if(engine.selectedChoice != 0){
				//VMのヘッダデータもここで保存
				String vm_name = engine.graphicsHelper.vm_name;
				// The current entry is put back so the written table holds its latest state.
				engine.textRenderer.kidoku_tbl.put(vm_name, engine.graphicsHelper);

				File f = new File("/data/data/" + activity.getPackageName() + "/kidoku.dat");
				fos = new FileOutputStream(f);

				oos = new ObjectOutputStream( fos );
				oos.writeObject( engine.textRenderer );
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

	@Override
	public void run() {
		try {
			busy = false;
			ticker = new Timer();
			timerTask = new TimeoutTask(this);
			// Ticks start immediately and repeat every 50 ms, which is 20 per second.
			ticker.scheduleAtFixedRate(timerTask, 0, 50);
			runStateMachine();
		} catch (Error e) {
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			DebugLog.log("mode=" + engine.gameMode + " cmd=" + engine.prevIndex+":"+commandNames[engine.prevIndex] + " call" + engine.nextIndex+":"+callNames[engine.nextIndex] );
			System.gc();
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			DebugLog.log("mode=" + engine.gameMode + " cmd=" + engine.prevIndex+":"+commandNames[engine.prevIndex] + " : call=" + engine.nextIndex+":"+callNames[engine.nextIndex] );
			System.gc();
			console.clearMessage(" cmd=" + commandNames[engine.prevIndex] + " : call=" + callNames[engine.nextIndex]);
			console.clearMessage(e.getClass().toString());
			console.clearMessage(e.getMessage());
			console.setMode(100);
			startLoader();
			boolean r_flag = false;
			// The error stays on screen until the console is no longer handled or advanceFrame
			// returns true.
			while(console.isHandled() && r_flag == false){
				r_flag = advanceFrame();
			}
		} catch (Exception e) {
			DebugLog.log(e.getClass());
			DebugLog.log(e.getMessage());
			// A negative prevIndex cannot index commandNames, so the command name is logged only
			// when it is 0 or more.
			if(0 <= engine.prevIndex){
				DebugLog.log("mode=" + engine.gameMode + " cmd=" + engine.prevIndex +":"+commandNames[engine.prevIndex] + " : call=" + engine.nextIndex+":"+callNames[engine.nextIndex] );
			}
			System.gc();
			if(0 <= engine.prevIndex){
				console.clearMessage(" cmd=" + commandNames[engine.prevIndex] + " : call=" + callNames[engine.nextIndex]);
			}
			console.clearMessage(e.getClass().toString());
			console.clearMessage(e.getMessage());
			console.setMode(100);
			startLoader();
			boolean r_flag = false;
			while(console.isHandled() && r_flag == false){
				r_flag = advanceFrame();
			}
		} finally {
			DebugLog.log("--game main stop!!!");
			// System and read data are saved before the activity finishes, on every exit path.
			saveSystemData();
			saveKidokuData();
			if(null != pending){
				if(pending.isAlive()){
					DebugLog.log("jar_comm setBreak and join.");
					// The download is cancelled and joined so it cannot outlive the runner before
					// it is released.
					pending.cancel();
					try{
						pending.join();
					}catch(Exception f){
					}
				}
				pending.release();
				pending = null;
			}
			ticker.cancel();
			timerTask.cancel();
			DebugLog.log("--game main finish called.");

			activity.finish();
		}
	}
}
