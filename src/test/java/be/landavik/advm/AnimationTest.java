/*
 * Drives frame animations through scripts and checks the views they produce. The tests cover how a
 * sequence string picks frames from the 86x22 sheet and sets their durations, where the view is
 * placed and whether it runs. They also cover the error dialogs for a frame past the sheet and for
 * a sequence given before its animation exists.
 */
package be.landavik.advm;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsoluteLayout.LayoutParams;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w640dp-h480dp-land")
public class AnimationTest extends AppTest {
	/** Animation n: the 86x22 frames of assets/img/s_sandglass.png with a sequence. */
	static Script load(Script s, int n, String seq) {
		return s.num(n).str("_sandglass").num(86).num(22).sys(61).num(n).str(seq).sys(62);
	}

	/**
	 * Animation views are added on the UI thread, so this waits until animation n's view sits in
	 * the runner's layout before a test inspects it.
	 */
	FrameAnimation shown(int n) {
		FrameAnimation a = engine().animations[n];
		waitFor(() -> a.view.getParent() == advmActivity.runner.layout);
		return a;
	}

	void assertAt(View v, int x, int y) {
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		assertArrayEquals(new int[] {x, y, 86, 22}, new int[] {p.x, p.y, p.width, p.height});
	}

	@Test
	public void sheetIsCutSequencedShownAtAPointAndStopped() throws Exception {
		start(load(new Script(), 0, "a,2,c,3").num(0).num(0).num(100).num(50).sys(63, 1).sys(16)
				.num(0).sys(64).op(Script.EXIT));
		waitForInput();
		FrameAnimation a = shown(0);
		assertEquals(3, a.frames.length);
		assertEquals(86, ((BitmapDrawable) a.frames[2]).getBitmap().getWidth());
		// The sequence a,2,c,3 names frames 0 and 2 of the three-frame sheet, so the animation has
		// two frames and its second is frames[2]. The durations 160 and 240 are 2 and 3 times 80
		// ms.
		assertEquals(2, a.animation.getNumberOfFrames());
		assertSame(a.frames[2], a.animation.getFrame(1));
		assertEquals(160, a.animation.getDuration(0));
		assertEquals(240, a.animation.getDuration(1));
		assertAt(a.view, 100, 50);
		assertTrue(a.animation.isRunning());
		assertEquals(View.VISIBLE, a.view.getVisibility());
		tap();
		waitForEnd();
		assertNull(a.view.getParent());
	}

	@Test
	public void frameBeyondTheSheetIsAnErrorAndItsDialogPausesAnimations() throws Exception {
		// Shown at the text cursor: the text window's origin.
		Script s = load(new Script(), 0, "a,1").num(200).num(100).num(300).num(90).sys(12).num(0).sys(63);
		start(load(s, 1, "a,1,d,1").op(Script.EXIT));
		AlertDialog d = dialog();
		// The letter d is frame 3, but the sheet holds only frames 0-2, so loading animation 1
		// fails and the message names it.
		assertTrue(message(d).contains("no=1 seq=[a,1,d,1]"));
		FrameAnimation a = shown(0);
		assertAt(a.view, 200, 100);
		// While the error dialog shows, the animation already on screen is stopped, and OK starts
		// it again.
		assertFalse(a.animation.isRunning());
		ok(d);
		assertTrue(a.animation.isRunning());
		waitForEnd();
	}

	@Test
	public void sequenceBeforeItsAnimationIsLoadedIsAnError() throws Exception {
		start(new Script().num(2).str("a,1").sys(62).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("anim[2] = null"));
		ok(d);
		waitForEnd();
	}
}
