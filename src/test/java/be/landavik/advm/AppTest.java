package be.landavik.advm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import be.landavik.advm.save.KidokuTable;
import be.landavik.advm.save.SysData;
import be.landavik.advm.save.UserSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a device would, with the host's part done: the app's data folder, mounted
 * storage and, where a test gives scripts, a package "test" in use that holds them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	ActivityController<advmActivity> controller;
	advmActivity activity;
	File dataDir;
	File pkgDir;

	@Before
	public void prepareHost() {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		dataDir = new File("/data/data/" + name);
		dataDir.mkdirs();
		for (File f : dataDir.listFiles()) f.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pkgDir = new File(Environment.getExternalStorageDirectory(), name);
		pkgDir.mkdirs();
		for (File f : pkgDir.listFiles()) f.delete();
		advmActivity.flags = new boolean[6];
		advmActivity.assetIndex = new Hashtable();
		advmActivity.inputWait = false;
	}

	@After
	public void stopApp() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Writes <name>.pkg: a zip of stored entries, given as name, bytes pairs. */
	File writePackage(String name, Object... entries) throws Exception {
		File file = new File(pkgDir, name + ".pkg");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry((String) entries[i]);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return file;
	}

	void writeObject(String file, Object o) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dataDir, file)))) {
			out.writeObject(o);
		}
	}

	/** The save files of an earlier start, with the package in use named in sys.dat. */
	UserSettings writeSaveFiles(String useName) throws Exception {
		UserSettings settings = new UserSettings();
		settings.use_name = useName;
		writeObject("sys.dat", settings);
		writeObject("kidoku.dat", new KidokuTable());
		for (int i = 0; i < 10; i++) writeObject("user" + i + ".dat", new SysData());
		return settings;
	}

	/** Starts the app with s_start.vm and further entries in the package "test" in use. */
	void start(Script start, Object... entries) throws Exception {
		Object[] all = new Object[entries.length + 2];
		all[0] = "s_start.vm";
		all[1] = start.build();
		System.arraycopy(entries, 0, all, 2, entries.length);
		writePackage("test", all);
		writeSaveFiles("test");
		launch();
	}

	void launch() {
		controller = Robolectric.buildActivity(advmActivity.class).setup();
		activity = controller.get();
	}

	/** Runs the UI thread's messages until the condition holds; fails after 20 seconds. */
	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForEnd() {
		waitFor(() -> activity.isFinishing());
	}

	void waitForInput() {
		waitFor(() -> advmActivity.inputWait);
	}

	GameState engine() {
		return advmActivity.runner.engine;
	}

	SysData vm() {
		return engine().sysData;
	}

	/** The active screen layer. */
	Bitmap screen() {
		return engine().screenBitmaps[engine().activeScreen];
	}

	/** Pixels in the area that are not black. */
	int lit(Bitmap b, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((b.getPixel(i, j) & 0xffffff) != 0) n++;
		return n;
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		advmActivity.runner.draw.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A touch held until a frame has seen it. */
	void tap() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		waitFor(() -> (engine().keyState & 0x80000) != 0);
		touch(MotionEvent.ACTION_UP, 10, 10);
	}

	/** Waits for a dialog to show and returns it. */
	AlertDialog dialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void ok(AlertDialog d) {
		press(d, DialogInterface.BUTTON_POSITIVE);
	}
}
