package be.landavik.advm;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

import be.landavik.advm.ui.AlertDialogFragment;
import be.landavik.advm.ui.AlertListener;
import jp.co.fandc.dragonsraid_trial.R;

/**
 * The start: builds the runner's screen, shows it and starts the script VM. Forwards BACK, the
 * soft buttons and pause/resume to the engine.
 */
public class advmActivity extends FragmentActivity implements AlertListener {
	static AdvmRunner runner;
	static advmActivity instance;
	// Soft buttons 0-5 that CALL_ENABLEBUTTON shows in the options menu.
	static boolean[] flags = new boolean[6];
	static Hashtable sharedTable;
	// Kinsoku: characters that may not start a line, and characters that may not end one.
	static char[] noLineStartChars = "、。，．・：；？！゛゜ヽヾゝゞ々ー）］｝」』〉》】ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ,.:;?!)]}".toCharArray();
	static char[] noLineEndChars = "（［｛「『〈《【([{".toCharArray();
	// True while the script waits for input (CALL_KEYWAIT, CALL_WAITFRAME).
	static boolean inputWait;
	// Entries of the package in use: name -> SaveSlot (package, data offset and size).
	static Hashtable assetIndex = new Hashtable();
	// Where packages (<name>.pkg) and downloads are kept.
	static File pkgDir;

	ActivityHandler handler;
	Toast toast;
	int[] flagIndexMap = {0, 1, 2, 3, 4, 5};
	// The screen's magnification of 640x480 in percent.
	int displayScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new ActivityHandler(this);
		pkgDir = new File(Environment.getExternalStorageDirectory(), getPackageName());
		pkgDir.mkdirs();
		try {
			runner = new AdvmRunner(this, "advm");
			runner.initScreen();
			setContentView(runner.layout);
			displayScale = Math.round(100 / runner.engine.screenScale);
			runner.start();
		} catch (Exception e) {
			DebugLog.log(e);
			Bundle args = new Bundle();
			args.putInt("message", R.string.start_error);
			AlertDialogFragment alert = new AlertDialogFragment();
			alert.setArguments(args);
			alert.show(getSupportFragmentManager(), "alert");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (runner != null) runner.engine.paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (runner != null) runner.engine.paused = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (runner != null) {
			runner.requestExit();
			try {
				runner.join(2000);
			} catch (InterruptedException e) {
			}
			runner.release();
			runner = null;
		}
		instance = null;
	}

	// The log and save screens take every key while they have focus, so BACK is taken here first.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || runner == null) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			if (runner.log.isActive()) {
				post(8);
			} else if (runner.save.isActive()) {
				post(10);
			} else if (runner.engine.backKeyCaptured) {
				pressButton(0);
			} else {
				runner.requestExit();
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (inputWait) {
			for (int n = 0; n < flags.length; n++) {
				if (flags[n]) menu.add(Menu.NONE, n, n, getString(R.string.soft_button, n));
			}
		}
		return menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		pressButton(item.getItemId());
		return true;
	}

	// Soft button n is one-frame input bit 0x100000 << n.
	private void pressButton(int n) {
		runner.engine.rawKeyState |= 0x100000 << n;
		runner.engine.pendingKeyPresses |= 0x100000 << n;
	}

	private void post(int what) {
		handler.sendMessage(handler.obtainMessage(what, new GameMessage(this, runner.engine, what)));
	}

	// Redraws the frame behind the log or save screen once it has closed.
	void redrawScene(GameState gameState) {
		runner.clearDraw();
	}

	@Override
	public void onDialogCancelled(android.content.DialogInterface dialog) {
		finish();
	}

	@Override
	public void onDialogButtonClicked(android.content.DialogInterface dialog, int messageId) {
		finish();
	}

	// Bytes of assets/<dir>/<name>, or null when there is no such asset.
	static byte[] readAsset(Context context, String dir, String name) {
		try (InputStream in = context.getAssets().open(dir + "/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	// Bytes of a file of the package in use, or null when it holds none by that name.
	static byte[] readPackedFile(String name) {
		SaveSlot entry = (SaveSlot) assetIndex.get(name);
		if (entry == null) return null;
		try (RandomAccessFile file = new RandomAccessFile(new File(pkgDir, entry.packName + ".pkg"), "r")) {
			byte[] data = new byte[entry.length];
			file.seek(entry.offset);
			file.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	// Makes <name>.pkg the package in use: a zip of stored entries, indexed by the local headers.
	static void applyUseName(String name) throws IOException {
		Hashtable index = new Hashtable();
		try (RandomAccessFile file = new RandomAccessFile(new File(pkgDir, name + ".pkg"), "r")) {
			byte[] head = new byte[30];
			long pos = 0;
			while (pos + head.length <= file.length()) {
				file.seek(pos);
				file.readFully(head);
				ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				// The entries end where the central directory starts.
				if (header.getInt(0) != 0x04034b50) break;
				int size = header.getInt(18);
				byte[] entryName = new byte[header.getShort(26) & 0xffff];
				file.readFully(entryName);
				long data = pos + head.length + entryName.length + (header.getShort(28) & 0xffff);
				String entry = new String(entryName, "UTF-8");
				index.put(entry, new SaveSlot(name, entry, (int) data, size));
				pos = data + size;
			}
		}
		assetIndex = index;
	}

	static boolean hasLocalFile(String fileName) {
		return new File(pkgDir, fileName).exists();
	}
}
