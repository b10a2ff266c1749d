/*
 * Runs scripts that use device services and checks their effects through Robolectric shadows. The
 * tests cover the sandglass view and the vibrator until a tap lets the script go on, and a browser
 * intent for a pushed address. They also cover registers filled from a random value, a timer, the
 * package name and the display scale, and a frame loop that stalls while the activity is paused.
 */
package be.landavik.advm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.AbsoluteLayout.LayoutParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

@Config(qualifiers = "w640dp-h480dp-land")
public class DeviceTest extends AppTest {
	static final int POP = Script.POP;

	@Test
	public void sandglassAndVibratorRunUntilStopped() throws Exception {
		start(new Script().sys(80).sys(74).sys(16).sys(81).sys(75).op(Script.EXIT));
		waitForInput();
		SandglassAnimation s = engine().sandglassAnimation;
		ShadowVibrator v = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertSame(advmActivity.runner.layout, s.view.getParent());
		LayoutParams p = (LayoutParams) s.view.getLayoutParams();
		// Centred on the 640x480 screen.
		assertArrayEquals(new int[] {277, 229, 86, 22}, new int[] {p.x, p.y, p.width, p.height});
		assertEquals(View.VISIBLE, s.view.getVisibility());
		assertTrue(s.enabled && s.animation.isRunning());
		assertTrue(v.isVibrating());
		tap();
		waitForEnd();
		assertNull(s.view.getParent());
		assertFalse(s.enabled || s.animation.isRunning());
		assertFalse(v.isVibrating());
	}

	@Test
	public void browserOpensTheAddress() throws Exception {
		start(new Script().str("http://localhost/a").sys(79).op(Script.EXIT));
		waitForEnd();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost/a", i.getDataString());
	}

	@Test
	@Config(qualifiers = "w1280dp-h960dp-land")
	public void randomTimerSleepPackageNameAndDisplayScale() throws Exception {
		start(new Script().num(0).call(18).op(24, POP)
				.num(0).num(6).call(82).op(23, POP)
				.num(1).num(0).call(82).op(23, POP)
				.sys(84).num(300).sys(71)
				.num(2).call(85).op(23, POP)
				.num(3).call(134).op(23, POP).op(Script.EXIT));
		waitForEnd();
		short[] r = vm().vm_regs;
		assertEquals("test", vm().vm_strs[0]);
		// R0 gets a value within bounds 0 and 6, with the upper bound excluded, and with bounds 1
		// and 0 R1 is 0. R2 must be at least the 300 ms slept.
		assertTrue(r[0] >= 0 && r[0] < 6);
		assertEquals(0, r[1]);
		assertTrue(r[2] >= 300 && r[2] < 5000);
		// At 1280x960 the screen is twice 640x480, so displayScale is 200 percent.
		assertEquals(200, r[3]);
	}

	@Test
	public void engineWaitsWhileTheActivityIsPaused() throws Exception {
		// R0 counts frames.
		start(new Script().label("l").num(0).num(0).op(20, 7, 23, POP).num(1).sys(34).jump(Script.JMP, "l"));
		waitFor(() -> vm().vm_regs[0] > 2);
		controller.pause();
		int n = vm().vm_regs[0];
		Thread.sleep(400);
		// onPause sets engine.paused. A frame already under way may still add one to the count,
		// which is why n + 1 is allowed.
		assertTrue(vm().vm_regs[0] <= n + 1);
		controller.resume();
		waitFor(() -> vm().vm_regs[0] > n + 3);
	}
}
