/*
 * Covers save files in dataDir: damaged ones rebuilt with a toast, the save and load list screens
 * with their confirm dialogs and colours, whole and partial save and load calls, and read flags
 * kept per script version in kidoku.dat. Files are read back with Java deserialization. restart
 * ends a run, damages chosen files, replaces s_start in the test package and launches again, so
 * the next run sees the files the earlier one left.
 */
package be.landavik.advm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import be.landavik.advm.save.KidokuTable;
import be.landavik.advm.save.SysData;
import be.landavik.advm.save.UserSettings;
import be.landavik.advm.save.VmStateEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Save files, the save/load screen, the data calls and read flags. */
public class SaveTest extends AppTest {
	static final int P = Script.POP;

	Object read(String file) throws Exception {
		// try-with-resources closes the stream; callers cast the object themselves.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dataDir, file)))) {
			return in.readObject();
		}
	}

	SysData user(int n) throws Exception {
		return (SysData) read("user" + n + ".dat");
	}

	/** Ends this start and starts again with the files kept, s_start now s, damaged files garbage. */
	void restart(Script s, String... damaged) throws Exception {
		waitForEnd();
		controller.pause().stop().destroy();
		// Three bytes that are no serialized object, so reading them fails and the file counts as
		// damaged.
		for (String f : damaged) Files.write(new File(dataDir, f).toPath(), new byte[] {1, 2, 3});
		// Rewriting s_start makes the relaunch run s with no other call.
		writePackage("test", "s_start.vm", s.build());
		launch();
		waitForEnd();
	}

	static Script nums(Script s, int... v) {
		for (int x : v) s.num(x);
		return s;
	}

	ListView list() {
		// list(0) stays null until the list has an adapter, so this waits for both the screen and
		// its rows.
		waitFor(() -> advmActivity.runner.save.isActive() && list(0) != null);
		return (ListView) advmActivity.runner.save.getChildAt(1);
	}

	SoundPlayer list(int row) {
		ListView l = (ListView) advmActivity.runner.save.getChildAt(1);
		// Each row is a SoundPlayer holding the slot fields read in the tests.
		return l.getAdapter() == null ? null : (SoundPlayer) l.getAdapter().getItem(row);
	}

	@Test
	public void laterStartReadsTheFilesAndRebuildsDamagedOnesWithANotice() throws Exception {
		// The first run saves slots 3 and 5 with call 67.
		start(new Script().num(3).sys(67).num(5).sys(67).op(Script.EXIT));
		restart(new Script().num(1).num(5).call(65).op(23, P).num(2).num(3).call(65).op(23, P, Script.EXIT),
				"user0.dat", "user3.dat", "user9.dat", "kidoku.dat");
		// Call 65 reports slot 5 saved (1) and slot 3 as 0, because its damaged file was rebuilt
		// empty.
		assertEquals(1, vm().vm_regs[1]);
		assertEquals(0, vm().vm_regs[2]);
		UserSettings sys = (UserSettings) read("sys.dat");
		assertEquals(0, sys.save_flgs[3]);
		assertEquals(1, sys.save_flgs[5]);
		assertEquals(0, user(3).time);
		assertTrue(user(5).time != 0);
		user(0);
		user(9);
		read("kidoku.dat");
		// Four files were damaged but there are only two toasts: user0 and user9, never saved, are
		// rebuilt without one.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("セーブデータ3は\n破損していたため初期化されました。"));
		assertTrue(ShadowToast.showedToast("既読情報ファイルは\n破損していたため初期化されました。"));
	}

	@Test
	public void damagedSysDatIsRebuiltWithANotice() throws Exception {
		writeSaveFiles("test");
		Files.write(new File(dataDir, "sys.dat").toPath(), new byte[] {1});
		launch();
		waitForInput();
		// An empty use_name shows sys.dat was replaced by a fresh default.
		assertEquals("", ((UserSettings) read("sys.dat")).use_name);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("システム情報ファイルは\n破損していたため初期化されました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveScreenSavesAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws Exception {
		// String registers 2 and 3 become "Chapter" and "Room" and register 7 becomes 1. Slot 2 is
		// saved, register 7 becomes 2, and call 132 in form 0 opens the save screen.
		start(new Script().num(2).str("Chapter").op(24, P).num(3).str("Room").op(24, P).num(7).num(1).op(23, P)
				.num(2).sys(67).num(7).num(2).op(23, P).sys(132, 0).op(Script.EXIT));
		ListView l = list();
		assertEquals(8, l.getAdapter().getCount());
		assertFalse(list(0).saved);
		// Row 1 is slot 2, so row n shows slot n + 1, with string registers 2 and 3 as its two
		// lines.
		SoundPlayer row = list(1);
		assertTrue(row.saved);
		assertEquals(2, row.slot);
		assertEquals("Chapter", row.line1);
		assertEquals("Room", row.line2);
		assertTrue(row.saveTime.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Row 0 is empty, so the click saves slot 1 at once, with no dialog; user0.dat gets the
		// same data.
		l.performItemClick(null, 0, 0);
		assertTrue(list(0).saved);
		assertEquals("Chapter", list(0).line1);
		assertEquals(2, user(1).vm_regs[7]);
		assertEquals(2, user(0).vm_regs[7]);
		// Flag 4000 is on in both files while saving, off again after.
		assertEquals(1, user(1).vm_flgs[500] & 1);
		assertEquals(1, user(0).vm_flgs[500] & 1);
		// 4000 = 500 * 8, so flag 4000 is bit 0 of byte 500.
		assertEquals(0, vm().vm_flgs[500]);
		assertEquals(1, ((UserSettings) read("sys.dat")).save_flgs[1]);

		// Row 1 is already used, so the click asks first. NO keeps 1 in user2.dat, and OK
		// overwrites it with 2.
		l.performItemClick(null, 1, 1);
		AlertDialog d = dialog();
		assertTrue(message(d).contains("上書きしてもよろしいですか？"));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, user(2).vm_regs[7]);
		l.performItemClick(null, 1, 1);
		ok(dialog());
		assertEquals(2, user(2).vm_regs[7]);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForEnd();
	}

	@Test
	public void loadScreenLoadsAUsedSlotSwitchingPackageAndScript() throws Exception {
		writePackage("test", "s_start.vm", new Script().sys(132, 1).op(Script.EXIT).build());
		writePackage("other", "s_two.vm", new Script().num(8).call(83).op(23, P, Script.EXIT).build());
		UserSettings u = writeSaveFiles("test");
		// Marks slot 3 as used, matching the user3.dat written below.
		u.save_flgs[3] = 1;
		writeObject("sys.dat", u);
		SysData save = new SysData();
		save.jar_name = "other";
		save.vm_name = "s_two";
		save.vm_ver = 1;
		save.vm_regs[7] = 9;
		writeObject("user3.dat", save);
		launch();
		ListView l = list();
		l.performItemClick(null, 0, 0);
		AlertDialog d = dialog();
		assertTrue(message(d).contains("セーブデータがありません。"));
		ok(d);
		// Row 0 is slot 1, which is empty and shows the no-data message; row 2 is slot 3.
		l.performItemClick(null, 2, 2);
		waitForEnd();
		assertEquals("other", engine().userSettings.use_name);
		assertEquals("s_two", vm().vm_name);
		assertEquals(9, vm().vm_regs[7]);
		// s_two's call 83 gives 1 to register 8, showing the run came from a load.
		assertEquals(1, vm().vm_regs[8]);
	}

	@Test
	public void closingTheEmptySlotMessageLeavesALaterErrorItsOwnDialog() throws Exception {
		// After the load screen, call 62 with 2 and "a,1" raises an error dialog about anim[2].
		writePackage("test", "s_start.vm", new Script().sys(132, 1).num(2).str("a,1").sys(62).op(Script.EXIT).build());
		writeSaveFiles("test");
		// Runs twice, closing the no-data message with OK and then by cancel, and checks that the
		// later error gets its own dialog each time.
		for (boolean cancel : new boolean[] {false, true}) {
			launch();
			list().performItemClick(null, 0, 0);
			AlertDialog d = dialog();
			assertTrue(message(d).contains("セーブデータがありません。"));
			if (cancel) d.cancel();
			else ok(d);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Waits until a dialog newer than d is the latest.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
			AlertDialog error = dialog();
			assertTrue(message(error), message(error).contains("anim[2] = null"));
			assertFalse(message(error), message(error).contains("セーブデータがありません。"));
			ok(error);
			waitForEnd();
			controller.pause().stop().destroy();
		}
		controller = null;
	}

	@Test
	public void saveScreenShowsTheColoursTheScriptSets() throws Exception {
		// Call 87 sets the message background, call 94 its text colour and call 95 the screen
		// background.
		start(new Script().str("#0000FF").sys(87).str("#FFFF00").sys(94).str("#000080").sys(95).sys(132, 0).op(Script.EXIT));
		list();
		advmSave save = advmActivity.runner.save;
		TextView message = (TextView) save.getChildAt(0);
		assertEquals(0xff0000ff, ((ColorDrawable) message.getBackground()).getColor());
		assertEquals(0xffffff00, message.getCurrentTextColor());
		assertEquals(0xff000080, ((ColorDrawable) save.getBackground()).getColor());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForEnd();
	}

	@Test
	public void wholeSaveLoadCheckClearAndTimestamp() throws Exception {
		// On the first pass call 83 is false, so the script sets register 9 to 11, saves slot 4,
		// zeroes register 9 and loads slot 4. Once at loaded, call 83 gives 1, call 65 finds slot
		// 4 used and call 59 gives its save time as text. Call 66 then clears slot 4, so the last
		// call 65 gives 0.
		start(new Script().call(83).jump(Script.JPT, "loaded")
				.num(9).num(11).op(23, P).num(4).sys(67).num(9).num(0).op(23, P).num(4).sys(68)
				.label("loaded").num(2).call(83).op(23, P).num(3).num(4).call(65).op(23, P)
				.num(1).num(4).call(59).op(24, P).num(4).sys(66).num(4).num(4).call(65).op(23, P, Script.EXIT));
		waitForEnd();
		assertEquals(11, vm().vm_regs[9]);
		assertEquals(1, vm().vm_regs[2]);
		assertEquals(1, vm().vm_regs[3]);
		assertTrue(vm().vm_strs[1].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(0, vm().vm_regs[4]);
		assertEquals(0, user(4).time);
	}

	@Test
	public void partialSaveAndLoadCopyOnlyTheNamedFlagsNumbersAndStrings() throws Exception {
		Script s = new Script().num(9).num(11).op(23, P).num(6).str("c").op(24, P).num(4).sys(67);
		// Flags 5 to 10 are set only after the whole save of slot 4, so that file starts with no
		// flags.
		for (int f = 5; f <= 10; f++) s.num(f).num(1).op(22, P);
		s.num(8).num(12).op(23, P).num(9).num(0).op(23, P).num(5).str("b").op(24, P).num(6).str("").op(24, P);
		// Flags 6-8 saved, 7-9 loaded: both cross the edge of bytes 0 and 1.
		nums(s, 4, 0, 6, 3).sys(67, 1);
		nums(s, 4, 0, 7, 3).sys(68, 1);
		nums(s, 4, 1, 8, 1).sys(67, 1);
		nums(s, 4, 2, 5, 1).sys(67, 1);
		nums(s, 4, 1, 9, 1).sys(68, 1);
		nums(s, 4, 2, 6, 1).sys(68, 1);
		start(s.op(Script.EXIT));
		waitForEnd();
		SysData file = user(4);
		// Flag n is bit n mod 8 of byte n / 8: saving flags 6 to 8 gives 0xc0 in byte 0 and 1 in
		// byte 1.
		assertEquals((byte) 0xc0, file.vm_flgs[0]);
		assertEquals(1, file.vm_flgs[1]);
		assertEquals(12, file.vm_regs[8]);
		assertEquals(11, file.vm_regs[9]);
		assertEquals("b", file.vm_strs[5]);
		// Flags 5 to 10 were on in the VM (0xe0 and 7); loading 7 to 9 from the file turns 9 off,
		// so byte 1 is 5.
		assertEquals((byte) 0xe0, vm().vm_flgs[0]);
		assertEquals(5, vm().vm_flgs[1]);
		assertEquals(11, vm().vm_regs[9]);
		assertEquals("c", vm().vm_strs[6]);
	}

	@Test
	public void loadingASlotNeverSavedShowsAnError() throws Exception {
		// Slot 7 was never saved, so loading it shows the no-data error.
		start(new Script().num(7).sys(68).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("データがありません"));
		ok(d);
		waitForEnd();
	}

	@Test
	public void readFlagsAreKeptAcrossStartsAndResetByANewScriptVersion() throws Exception {
		Script s = new Script().num(1).num(10).call(70).op(23, P).num(2).num(10).call(70).op(23, P, Script.EXIT);
		// Gives the script a read-flag table big enough for flag 10.
		s.flagCount = 20;
		start(s);
		waitForEnd();
		assertEquals(0, vm().vm_regs[1]);
		// The first read of flag 10 gives 0 and marks it, so the second gives 1.
		assertEquals(1, vm().vm_regs[2]);
		restart(s);
		assertEquals(1, vm().vm_regs[1]);
		s.version = 2;
		restart(s);
		assertEquals(0, vm().vm_regs[1]);
		VmStateEntry e = (VmStateEntry) ((KidokuTable) read("kidoku.dat")).kidoku_tbl.get("s_start");
		assertEquals(2, e.vm_ver);
		// 10 = 8 + 2, so flag 10 is bit 2 of byte 1, which is 4.
		assertEquals(4, e.flgs[1]);
	}
}
