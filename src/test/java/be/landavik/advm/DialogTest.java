/*
 * Drives the script's input and settings dialogs through Robolectric and checks what reaches the
 * VM's string and number registers and the engine's settings. find walks a dialog's view tree for
 * widgets of one type, in tree order. field checks one edit box's shown text before typing into
 * it, so each test proves the dialog was prefilled from the registers and then sets the answer.
 * Other tests cover a toast and the two error texts for a missing script, with storage mounted or
 * removed.
 */
package be.landavik.advm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DialogTest extends AppTest {
	/**
	 * Collects views of the type from the dialog's decor view depth-first, parent before children,
	 * so index 0 is the first such widget in layout order.
	 */
	static <T> List<T> find(AlertDialog d, Class<T> type) {
		List<T> out = new ArrayList<>();
		walk(d.getWindow().getDecorView(), type, out);
		return out;
	}

	static <T> void walk(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), type, out);
	}

	EditText field(AlertDialog d, int i, String shown, String typed) {
		EditText e = find(d, EditText.class).get(i);
		assertEquals(shown, e.getText().toString());
		e.setText(typed);
		return e;
	}

	@Test
	public void inputNameFillsTwoStringsAnEmptyFieldOrCancelKeepsTheOld() throws Exception {
		start(new Script().num(1).str("Yamada").op(24, Script.POP).num(2).str("Taro").op(24, Script.POP)
				.num(1).num(2).sys(128).num(1).num(2).sys(128).op(Script.EXIT));
		AlertDialog d = dialog();
		field(d, 0, "Yamada", "Suzuki");
		// An empty second field leaves vm_strs[2] at Taro rather than clearing it, and the second
		// dialog opens with the values the first OK stored.
		field(d, 1, "Taro", "");
		ok(d);
		d = dialog();
		assertEquals("Suzuki", vm().vm_strs[1]);
		assertEquals("Taro", vm().vm_strs[2]);
		field(d, 0, "Suzuki", "X");
		field(d, 1, "Taro", "Y");
		// Cancel discards both typed values, so the registers keep Suzuki and Taro.
		d.cancel();
		waitForEnd();
		assertEquals("Suzuki", vm().vm_strs[1]);
		assertEquals("Taro", vm().vm_strs[2]);
	}

	@Test
	public void inputTextPushesTheAnswerAndCancelTheOldValue() throws Exception {
		Script s = new Script();
		for (int r = 3; r <= 5; r++) s.num(r).str("old").call(97).op(24, Script.POP);
		start(s.op(Script.EXIT));
		AlertDialog d = dialog();
		assertEquals("テキストを入力して下さい。", message(d));
		field(d, 0, "old", "new");
		ok(d);
		d = dialog();
		// Unlike the name dialog, OK on an empty field stores an empty string in register 4.
		// Cancel later leaves register 5 at old.
		field(d, 0, "old", "");
		ok(d);
		d = dialog();
		field(d, 0, "old", "x");
		d.cancel();
		waitForEnd();
		assertEquals("new", vm().vm_strs[3]);
		assertEquals("", vm().vm_strs[4]);
		assertEquals("old", vm().vm_strs[5]);
	}

	@Test
	public void screenSettingsGoToRegisters900To902() throws Exception {
		start(new Script().num(900).num(1).op(23, Script.POP).sys(131, 0).op(Script.EXIT));
		List<Spinner> s = find(dialog(), Spinner.class);
		// Register 900 was set to 1 before the dialog opened, so the first spinner starts at
		// position 1. OK writes the three spinner positions to registers 900, 901 and 902.
		assertEquals(1, s.get(0).getSelectedItemPosition());
		s.get(0).setSelection(2);
		s.get(1).setSelection(5);
		s.get(2).setSelection(1);
		ok(dialog());
		waitForEnd();
		assertEquals(2, vm().vm_regs[900]);
		assertEquals(5, vm().vm_regs[901]);
		assertEquals(1, vm().vm_regs[902]);
	}

	float volume(int n) {
		return shadowOf(engine().mediaPlayers[n]).getLeftVolume();
	}

	@Test
	public void soundSettingsApplyLiveAndCancelRestoresThem() throws Exception {
		start(new Script().sys(131, 1).sys(131, 1).op(Script.EXIT));
		AlertDialog d = dialog();
		List<SeekBar> b = find(d, SeekBar.class);
		assertEquals(50, b.get(0).getProgress());
		// Sliders run 0-100 and apply at once: progress 80 gives player 0 a left volume of 0.8
		// before OK is pressed.
		b.get(0).setProgress(80);
		assertEquals(0.8f, volume(0), 0.001);
		ok(d);
		d = dialog();
		b = find(d, SeekBar.class);
		assertEquals(80, b.get(0).getProgress());
		b.get(1).setProgress(20);
		b.get(2).setProgress(90);
		assertEquals(0.2f, volume(1), 0.001);
		assertEquals(0.9f, volume(2), 0.001);
		// Cancel restores the values the dialog opened with. Players 1 and 2 go back to 0.5,
		// player 0 keeps the 0.8 that the first OK stored, and snd_vol keeps 80 and 50.
		d.cancel();
		waitForEnd();
		assertEquals(0.8f, volume(0), 0.001);
		assertEquals(0.5f, volume(1), 0.001);
		assertEquals(0.5f, volume(2), 0.001);
		assertEquals(80, engine().userSettings.snd_vol[0]);
		assertEquals(50, engine().userSettings.snd_vol[1]);
	}

	@Test
	public void softLabelShowsAToast() throws Exception {
		start(new Script().num(0).str("Saved").sys(60).op(Script.EXIT));
		waitForEnd();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingScriptShowsTheErrorAndOkEnds() throws Exception {
		start(new Script().str("nofile").sys(21).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d), message(d).startsWith("エラーが発生しました。"));
		assertTrue(message(d).contains("ファイル nofile.vm が見つかりません"));
		ok(d);
		waitForEnd();
	}

	@Test
	public void withoutStorageAMissingScriptShowsTheStorageError() throws Exception {
		start(new Script().sys(16).str("nofile").sys(21).op(Script.EXIT));
		waitForInput();
		// Storage is removed only after the script waits for input, so the tap lets the script go
		// on to load the missing script with storage gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap();
		AlertDialog d = dialog();
		assertTrue(message(d), message(d).startsWith("SDカードの状態を確認して下さい。"));
		ok(d);
		waitForEnd();
	}
}
