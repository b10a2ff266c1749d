/*
 * Drives the script's input calls on a 640x480 landscape screen and checks the number registers
 * the script fills. Each test appends to the shared Script s, starts it with go, then sends key
 * events to the drawing view, touches, BACK or menu selections to the activity. The helpers wait
 * on the engine's keyState bits so a press is not released before a frame records it. All script
 * building must come before go, since go appends EXIT and starts the VM.
 */
package be.landavik.advm;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Input calls, with keys and touches given to the view and BACK and the menu to the activity. */
@Config(qualifiers = "w640dp-h480dp-land")
public class InputTest extends AppTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts from an empty script.
	 */
	Script s = new Script();

	/** Number register r = system call cmd with the arguments pushed first. */
	void put(int r, int cmd, int form, int... args) {
		// The register number is pushed first so it sits below the arguments and the call's
		// result; op 23 then POP follow the call.
		s.num(r);
		for (int a : args) s.num(a);
		s.call(cmd, form).op(23, Script.POP);
	}

	void go() throws Exception {
		// EXIT is appended here, so anything added to s after go never runs.
		start(s.op(Script.EXIT));
		waitForInput();
	}

	short[] regs(int n) {
		// Skips register 0, so regs(3) gives registers 1 to 3, the ones put writes in these tests.
		return Arrays.copyOfRange(vm().vm_regs, 1, n + 1);
	}

	void key(int action, int code) {
		KeyEvent e = new KeyEvent(action, code);
		// Calls the draw view's handlers directly, not through the activity, so the activity's own
		// BACK and menu handling is not involved.
		if (action == ACTION_DOWN) advmActivity.runner.draw.onKeyDown(code, e);
		else advmActivity.runner.draw.onKeyUp(code, e);
	}

	/** A key held until a frame has seen it. */
	void hit(int code, int bit) {
		key(ACTION_DOWN, code);
		// Releasing before a frame has read keyState could lose the press; bit is the engine's
		// mask for code, for example 0x10000 for ENTER.
		waitFor(() -> (engine().keyState & bit) != 0);
		key(ACTION_UP, code);
	}

	void touched() {
		// 0x80000 is the keyState bit watched after a touch down, so the next touch event is only
		// sent once a frame has taken in the first.
		waitFor(() -> (engine().keyState & 0x80000) != 0);
	}

	@Test
	public void waitFrameAndKeyWaitWithACountWaitFramesKeyWaitWaitsForAKey() throws Exception {
		// Each half brackets a 10-frame wait, once with call 34 and once with call 16 in form 1,
		// and stores call 85 into registers 1 and 2; the final plain call 16 waits for a key.
		s.sys(84).num(10).sys(34);
		put(1, 85, 0);
		s.sys(84).num(10).sys(16, 1);
		put(2, 85, 0);
		s.sys(16);
		go();
		// Register 2 is only set after the second counted wait, so a non-zero value means both
		// timings are stored.
		waitFor(() -> vm().vm_regs[2] != 0);
		// 10 frames of 50 ms.
		assertTrue(vm().vm_regs[1] > 300);
		assertTrue(vm().vm_regs[2] > 300);
		// The 200 ms pause shows the last wait does not end on its own: the activity is still
		// running until ENTER is hit.
		Thread.sleep(200);
		assertFalse(activity.isFinishing());
		hit(KEYCODE_ENTER, 0x10000);
		waitForEnd();
	}

	@Test
	public void dPadAndEnterKeysReachTheEngineThroughTheView() throws Exception {
		int[] codes = {KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_ENTER};
		// Parallel to codes; DPAD_CENTER and ENTER share bit 0x10000.
		int[] bits = {0x10000, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000};
		for (int i = 1; i <= 6; i++) {
			s.sys(16);
			put(i, 33, 1, 1);
		}
		go();
		for (int i = 0; i < 6; i++) hit(codes[i], bits[i]);
		waitForEnd();
		// CENTER and ENTER both read 17, matching their shared bit; UP, LEFT, RIGHT and DOWN read
		// 13 to 16.
		assertArrayEquals(new short[] {17, 13, 14, 15, 16, 17}, regs(6));
	}

	@Test
	public void getKeyReportsHeldNewAndRepeatedKeys() throws Exception {
		s.sys(16);
		put(1, 33, 0);
		put(2, 33, 1, 1);
		put(3, 33, 1, 2);
		s.num(1).sys(34);
		put(4, 33, 0);
		put(5, 33, 1, 1);
		put(6, 33, 1, 2);
		// A held key repeats on its 15th frame, then every second frame.
		s.num(13).sys(34);
		put(7, 33, 1, 2);
		s.num(1).sys(34);
		put(8, 33, 1, 2);
		s.num(1).sys(34);
		put(9, 33, 1, 2);
		go();
		// UP is never released, so every later read in the script sees it still held.
		key(ACTION_DOWN, KEYCODE_DPAD_UP);
		waitForEnd();
		// Frame 1: held, new and repeat all give 13. Frame 2: held 13, new and repeat 0. 13 frames
		// later is frame 15, so repeat gives 13; frame 16 gives 0 and frame 17 gives 13 again.
		assertArrayEquals(new short[] {13, 13, 13, 13, 0, 0, 13, 0, 13}, regs(9));
	}

	@Test
	public void aKeyIsNewOnlyInTheFrameThatFirstSeesIt() throws Exception {
		s.sys(16).sys(16);
		put(1, 33, 0);
		put(2, 33, 1, 1);
		go();
		key(ACTION_DOWN, KEYCODE_DPAD_UP);
		// Waiting for UP's bit makes sure a frame has seen UP before DOWN arrives, so only DOWN is
		// new at the second wait.
		waitFor(() -> (engine().keyState & 0x1000) != 0);
		key(ACTION_DOWN, KEYCODE_DPAD_DOWN);
		waitForEnd();
		// UP, still held, is the lowest key held; DOWN is the new one.
		assertArrayEquals(new short[] {13, 16}, regs(2));
	}

	@Test
	public void clearKeyForgetsAHeldKey() throws Exception {
		// After the key wait, call 54 forgets UP, so held, new and repeat all read 0 although UP
		// is never released.
		s.sys(16).sys(54);
		put(1, 33, 0);
		s.num(1).sys(34);
		put(2, 33, 0);
		put(3, 33, 1, 2);
		go();
		key(ACTION_DOWN, KEYCODE_DPAD_UP);
		waitForEnd();
		assertArrayEquals(new short[] {0, 0, 0}, regs(3));
	}

	@Test
	public void getTouchReportsHeldBeganReleasedAndWhere() throws Exception {
		s.sys(16);
		// Forms 0, 1, 3 and 4 of call 104 go into registers 1, 2, 4 and 5; register 3 is never
		// written.
		for (int f : new int[] {0, 1, 3, 4}) put(1 + f, 104, f);
		// Loops one frame at a time on call 104 in form 2 through JPF, so the reads that follow
		// only happen once the release is seen.
		s.label("l").num(1).sys(34).call(104, 2).jump(Script.JPF, "l");
		for (int f : new int[] {0, 1, 3, 4}) put(6 + f, 104, f);
		go();
		touch(ACTION_DOWN, 100, 200);
		touched();
		touch(ACTION_UP, 110, 220);
		waitForEnd();
		// Registers 3 and 8 stay 0. Before release held and began are 1 at (100,200); after it
		// both are 0 and the place is the release point (110,220).
		assertArrayEquals(new short[] {1, 1, 0, 100, 200, 0, 0, 0, 110, 220}, regs(10));
	}

	@Test
	public void getGestureReportsASwipeOnce() throws Exception {
		s.sys(16).sys(16);
		put(1, 105, 0);
		put(2, 105, 0);
		go();
		touch(ACTION_DOWN, 100, 100);
		touched();
		// The first move that makes a swipe fixes it.
		touch(ACTION_MOVE, 220, 130);
		touch(ACTION_UP, 100, 100);
		// ENTER ends the second wait.
		hit(KEYCODE_ENTER, 0x10000);
		waitForEnd();
		// The move is 120 right and 30 down, so the first read gives 4; the second read gives 0
		// although the finger came back to its start.
		assertArrayEquals(new short[] {4, 0}, regs(2));
	}

	int swipe(int dx, int dy) {
		touch(ACTION_DOWN, 200, 200);
		touch(ACTION_UP, 200 + dx, 200 + dy);
		// Read straight after the up, with no frame wait in between.
		return engine().gesture;
	}

	@Test
	public void aSwipeGoes96AlongAndAtMost48Across() throws Exception {
		s.sys(16);
		go();
		// From these calls: 4 is right, 3 left, 2 down, 1 up and 0 none. 95 along is too short,
		// and 49 across is too far off the axis.
		assertEquals(4, swipe(96, 48));
		assertEquals(3, swipe(-96, -48));
		assertEquals(2, swipe(48, 96));
		assertEquals(1, swipe(0, -96));
		assertEquals(0, swipe(95, 0));
		assertEquals(0, swipe(96, 49));
	}

	@Test
	public void getCursorGivesWhereTextGoesNext() throws Exception {
		// Registers 1 and 2 take forms 0 and 1 of call 103 before "AB" is printed, and registers 3
		// and 4 take them after. x moves on past 50, and y stays at 300, the second number given
		// to call 12.
		s.num(0).sys(15).num(40).num(300).num(560).num(100).sys(12);
		put(1, 103, 0);
		put(2, 103, 1);
		s.str("AB").sys(14);
		put(3, 103, 0);
		put(4, 103, 1);
		// Uses start instead of go, since nothing here waits for input.
		start(s.op(Script.EXIT));
		waitForEnd();
		assertEquals(40, vm().vm_regs[1]);
		assertTrue(vm().vm_regs[3] > 50);
		assertEquals(300, vm().vm_regs[4]);
	}

	void back() {
		// Goes through the activity's dispatchKeyEvent, unlike key, so the activity's BACK
		// handling runs.
		activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
	}

	@Test
	public void backEndsTheGame() throws Exception {
		// Register 1 would become 1 if the wait returned normally; reading 0 at the end shows BACK
		// ended the script before that store.
		s.sys(16).num(1).num(1).op(23, Script.POP);
		go();
		back();
		waitForEnd();
		assertEquals(0, vm().vm_regs[1]);
	}

	@Test
	public void afterBackKeyGetBackIsSoftButtonZero() throws Exception {
		// Call 129 comes before the wait; after BACK, the key read in form 1 gives 21.
		s.sys(129).sys(16);
		put(1, 33, 1, 1);
		go();
		back();
		waitForEnd();
		assertEquals(21, vm().vm_regs[1]);
	}

	Menu menu() {
		Menu m = new MenuBuilder(activity);
		// Fills the menu the same way the framework does before showing it.
		activity.onPrepareOptionsMenu(m);
		return m;
	}

	@Test
	public void anEnabledButtonIsOfferedWhileTheScriptWaitsAndSetsItsBit() throws Exception {
		// Call 133 enables button 2, enables button 4 and then disables it again, before the
		// script waits.
		s.num(2).num(1).sys(133).num(4).num(1).sys(133).num(4).num(0).sys(133).sys(16);
		put(1, 33, 1, 1);
		go();
		// Button 4 was disabled again.
		Menu m = menu();
		assertEquals(1, m.size());
		activity.onOptionsItemSelected(m.getItem(0));
		waitForEnd();
		// 23 is what the key read gives for button 2 once it is selected.
		assertEquals(23, vm().vm_regs[1]);
		// The script no longer waits.
		assertEquals(0, menu().size());
	}
}
