/*
 * Exercises package download, install and reuse, HTTP text reads and the sync call against a
 * FileServer on port 18080 that serves a temporary folder. serve starts a fresh server before each
 * test, and stopServer stops whichever one the field holds. Tests that stop or replace the server
 * therefore null or reassign the field to keep that teardown right. Packages are built with
 * writePackage and moved into the served folder, and failure dialogs are read and answered through
 * AppTest helpers.
 */
package be.landavik.advm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import server.FileServer;

/** Packages, downloads and server calls against the server stand-in at base_url. */
public class PackageTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File served;
	FileServer server;

	@Before
	public void serve() throws Exception {
		served = folder.newFolder();
		// The port matches the full URL used in the HTTP test.
		server = new FileServer(served, 18080);
	}

	@After
	public void stopServer() {
		// Null when a test stopped the server and did not start another.
		if (server != null) server.stop();
	}

	/** A script that stores value in number register reg and ends. */
	static byte[] setting(int reg, int value) {
		return new Script().num(reg).num(value).op(23, Script.POP, Script.EXIT).build();
	}

	/** Writes <name>.pkg into the served folder, made the same way as a local package. */
	File servePackage(String name, Object... entries) throws Exception {
		File pkg = writePackage(name, entries);
		File target = new File(served, name + ".pkg");
		// The move takes the file away from where writePackage put it, so no local copy exists
		// unless a test writes one.
		Files.move(pkg.toPath(), target.toPath());
		// A day in the past, so the later check that the local copy carries the same time to the
		// second cannot pass just because the copy is new.
		target.setLastModified(System.currentTimeMillis() - 86400000L);
		return target;
	}

	static Script download(String name) {
		// Call 20 names the package. Form 0 of call 76 fetches it from the server, and the local
		// tests below use form 1.
		return new Script().str(name).sys(20).sys(76, 0);
	}

	@Test
	public void downloadedPackageIsInstalledUsedAndRememberedAtTheNextStart() throws Exception {
		File remote = servePackage("game", "s_two.vm", setting(1, 42), "s_start.vm", setting(2, 7));
		// Call 21 switches to s_two, and its store into register 1 proves the downloaded package
		// is in use.
		start(download("game").str("s_two").sys(21));
		waitForEnd();
		assertEquals(42, vm().vm_regs[1]);
		File local = new File(pkgDir, "game.pkg");
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(remote.lastModified() / 1000, local.lastModified() / 1000);
		assertFalse(new File(pkgDir, "game.pkg.tmp").exists());
		controller.pause().stop().destroy();
		// The relaunch makes no package call, so s_start comes from the remembered package and
		// sets register 2 to 7.
		launch();
		waitForEnd();
		assertEquals("game", engine().userSettings.use_name);
		assertEquals(7, vm().vm_regs[2]);
	}

	@Test
	public void notModifiedKeepsTheLocalPackage() throws Exception {
		servePackage("game", "s_two.vm", setting(1, 1));
		// The local copy is newer than the served one, which is dated a day back, so its value 2
		// is used.
		writePackage("game", "s_two.vm", setting(1, 2));
		start(download("game").str("s_two").sys(21));
		waitForEnd();
		assertEquals(2, vm().vm_regs[1]);
		assertEquals("game", engine().userSettings.use_name);
	}

	@Test
	public void packageMissingOnTheServerEndsTheGameWithoutALocalCopy() throws Exception {
		// With no local copy the failure dialog ends the game, so register 1 = 5 never runs and
		// register 1 stays 0.
		start(download("game").num(1).num(5).op(23, Script.POP, Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("ゲームを終了します"));
		ok(d);
		waitForEnd();
		assertEquals(0, vm().vm_regs[1]);
	}

	@Test
	public void packageMissingOnTheServerGoesOnOfflineWithALocalCopy() throws Exception {
		// The server has no game.pkg, but this local copy lets the script go on and set register 1
		// to 3.
		writePackage("game", "s_two.vm", setting(1, 3));
		start(download("game").str("s_two").sys(21));
		waitForEnd();
		assertEquals(3, vm().vm_regs[1]);
		assertEquals("game", engine().userSettings.use_name);
	}

	@Test
	public void localPackageIsMadeThePackageInUse() throws Exception {
		writePackage("local", "s_two.vm", setting(1, 4));
		start(new Script().str("local").sys(76, 1).str("s_two").sys(21));
		waitForEnd();
		assertEquals(4, vm().vm_regs[1]);
		assertEquals("local", engine().userSettings.use_name);
	}

	@Test
	public void missingLocalPackageShowsTheStorageError() throws Exception {
		start(new Script().str("none").sys(76, 1).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).startsWith("SDカードの状態を確認して下さい。"));
		ok(d);
		waitForEnd();
	}

	@Test
	public void httpRequestReturnsShiftJisTextFromBaseUrlOrAFullUrl() throws Exception {
		Files.write(new File(served, "a.txt").toPath(), "はじめ".getBytes("Shift_JIS"));
		new File(served, "dir").mkdir();
		Files.write(new File(served, "dir/b.txt").toPath(), "next".getBytes("Shift_JIS"));
		// Op 24 stores call 77's text into string registers 1 (a name relative to base_url), 2 (a
		// full URL) and 3 (a missing file, whose error dialog is dismissed below).
		start(new Script().num(1).str("a.txt").call(77).op(24, Script.POP)
				.num(2).str("http://localhost:18080/dir/b.txt").call(77).op(24, Script.POP)
				.num(3).str("missing.txt").call(77).op(24, Script.POP, Script.EXIT));
		AlertDialog d = dialog();
		ok(d);
		waitForEnd();
		assertEquals("はじめ", vm().vm_strs[1]);
		assertEquals("next", vm().vm_strs[2]);
	}

	@Test
	public void syncSetsRegisterAndFlagsOrShowsAnErrorWhenNotSuccessful() throws Exception {
		new File(served, "api").mkdir();
		// Each file is named with its query, so each sync number gets its own reply; p=4 answers
		// success false.
		Files.write(new File(served, "api/sync?p=3").toPath(),
				"{\"success\":true,\"data\":{\"hp\":120,\"b\":[true,false,true]}}".getBytes("UTF-8"));
		Files.write(new File(served, "api/sync?p=4").toPath(), "{\"success\":false}".getBytes("UTF-8"));
		start(new Script().num(3).sys(53).num(4).sys(53).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("プレイデータを取得できませんでした。"));
		assertEquals(120, vm().vm_regs[909]);
		// Flags 3090 and 3092 set: bits 2 and 4 of byte 386.
		assertEquals(0x14, vm().vm_flgs[386] & 0x1c);
		ok(d);
		waitForEnd();
	}

	@Test
	public void unreachableServerAsksToRetryOrEnd() throws Exception {
		// The server is down before start, so the first download fails and asks to retry; a new
		// server comes up before retry is pressed, so the retry succeeds.
		server.stop();
		server = null;
		servePackage("game", "s_two.vm", setting(1, 6));
		start(download("game").str("s_two").sys(21));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("リトライしますか？"));
		server = new FileServer(served, 18080);
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitForEnd();
		assertEquals(6, vm().vm_regs[1]);
		controller.pause().stop().destroy();
		server.stop();
		server = null;
		new File(pkgDir, "game.pkg").delete();
		// Second round: no server and no local copy, so declining the retry ends the game before
		// register 1 = 5.
		start(download("game").num(1).num(5).op(23, Script.POP, Script.EXIT));
		d = dialog();
		press(d, DialogInterface.BUTTON_NEGATIVE);
		waitForEnd();
		assertEquals(0, vm().vm_regs[1]);
	}

	static DownloadThread downloadThread() {
		// Scans every live thread for a DownloadThread; null when none is running.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DownloadThread) return (DownloadThread) t;
		return null;
	}

	@Test
	public void backWhileTheRetryQuestionIsOnItsWayEndsTheGameWithoutAnErrorBox() throws Exception {
		server.stop();
		server = null;
		start(new Script().num(1).str("a.txt").call(77).op(24, Script.POP, Script.EXIT));
		waitFor(() -> downloadThread() != null && downloadThread().getStatus() == 1);
		DownloadThread comm = downloadThread();
		// The UI thread is not run from here on, so the question is asked but not yet shown.
		while (comm.getStatus() != 2) Thread.sleep(5);
		Thread.sleep(100);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits for the download thread to finish before checking that the game ended.
		comm.join();
		waitForEnd();
		// The retry dialog was created, as the latest shadow dialog shows, yet BACK ended the
		// game.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("リトライしますか？"));
	}
}
