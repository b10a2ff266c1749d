package be.landavik.advm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import be.landavik.advm.save.SysData;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Graphics calls, seen on the layers and on the frames that reach the surface (640x480 view). */
@Config(qualifiers = "w640dp-h480dp-land", shadows = GraphicsTest.Screen.class)
public class GraphicsTest extends AppTest {
	/** A surface that exists from the start (as on a device) and keeps each frame posted to it. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		static Bitmap shown;
		static Vector<Bitmap> frames = new Vector<>();
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public void addCallback(SurfaceHolder.Callback c) {
				c.surfaceCreated(this);
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(shown);
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
				frames.add(shown.copy(Bitmap.Config.ARGB_8888, false));
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	Script s = new Script();

	@Before
	public void newSurface() {
		Screen.shown = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Screen.frames.clear();
	}

	void sys(int cmd, int form, int... args) {
		for (int a : args) s.num(a);
		s.sys(cmd, form);
	}

	void run(Object... entries) throws Exception {
		start(s.op(Script.EXIT), entries);
		waitForEnd();
	}

	Bitmap layer(int n) {
		return engine().screenBitmaps[n];
	}

	/** The n-th frame from the last one (0). */
	Bitmap frame(int n) {
		return Screen.frames.get(Screen.frames.size() - 1 - n);
	}

	int all(Bitmap b) {
		return lit(b, 0, 0, 640, 480);
	}

	@Test
	public void loadImageReadsThePackageFirstThenAssets() throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		s.num(0).str("s_wall.png").sys(1).num(1).str("_wall.png").sys(1);
		run("s_wall.png", png.toByteArray());
		assertEquals(0xffff0000, engine().imageSlots[0].bitmap.getPixel(7, 7));
		// No "_wall.png" in the package: assets/img/s_wall.png (16x16).
		assertEquals(16, engine().imageSlots[1].bitmap.getWidth());
	}

	@Test
	public void drawImageDrawsAllOrAtAPointOrAPart() throws Exception {
		s.num(2).str("_wall.png").sys(1);
		sys(2, 0, 2);
		sys(2, 1, 2, 100, 50);
		sys(2, 2, 2, 200, 50, 4, 2, 4, 6);
		run();
		assertEquals(256, lit(layer(0), 0, 0, 16, 16));
		assertEquals(256, lit(layer(0), 100, 50, 16, 16));
		assertEquals(24, lit(layer(0), 200, 50, 16, 16));
		assertEquals(536, all(layer(0)));
	}

	@Test
	public void getImageNameAndFreeImage() throws Exception {
		s.num(3).str("_wall.png").sys(1).num(1).num(3).call(50).op(24, Script.POP);
		sys(52, 0, 3);
		s.num(2).num(3).call(50).op(24, Script.POP);
		run();
		assertEquals("_wall.png", vm().vm_strs[1]);
		assertEquals("", vm().vm_strs[2]);
		assertEquals(null, engine().imageSlots[3].bitmap);
	}

	@Test
	public void aMissingImageEndsTheScriptWithAnErrorDialog() throws Exception {
		s.num(0).str("_none.png").sys(1).num(1).num(1).op(23, Script.POP);
		start(s.op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("\nload_image:  0 , _none.png\nrename = s_none.png\nSD mount = true\n"));
		ok(d);
		waitForEnd();
		assertEquals(0, vm().vm_regs[1]);
	}

	@Test
	public void linesRectanglesAndFills() throws Exception {
		sys(37, 0, 10, 100, 209, 100);
		sys(38, 0, 300, 10, 50, 40);
		sys(39, 0, 10, 200, 20, 20);
		sys(39, 1, 100, 200, 20, 20, 128);
		run();
		Bitmap l = layer(0);
		// The line (10,100)-(209,100) in rows 99-100; the edges of the rectangle, not its inside.
		assertTrue(lit(l, 10, 99, 200, 2) >= 199);
		assertEquals(lit(l, 10, 99, 200, 2), lit(l, 0, 90, 300, 20));
		assertTrue(lit(l, 298, 30, 4, 1) > 0);
		assertEquals(0, lit(l, 302, 12, 46, 36));
		assertEquals(400, lit(l, 10, 200, 20, 20));
		assertEquals(0xffffffff, l.getPixel(10, 200));
		int half = l.getPixel(110, 210) >> 16 & 0xff;
		assertTrue(half > 0x70 && half < 0x90);
	}

	@Test
	public void copyRectCopiesInPlaceOrToAPoint() throws Exception {
		sys(0, 0, 1);
		sys(39, 0, 0, 0, 100, 100);
		// Forms 0 and 1 copy to the same place; effect 1 copies plainly onto a layer not shown.
		sys(3, 0, 1, 10, 10, 20, 20, 0);
		sys(3, 1, 1, 20, 20, 10, 10, 2, 1);
		sys(3, 2, 1, 0, 0, 10, 10, 2, 0, 300, 200);
		run();
		assertEquals(400, lit(layer(0), 10, 10, 20, 20));
		assertEquals(400, all(layer(0)));
		assertEquals(100, lit(layer(2), 20, 20, 10, 10));
		assertEquals(100, lit(layer(2), 300, 200, 10, 10));
		assertEquals(200, all(layer(2)));
		assertEquals(1, Screen.frames.size());
	}

	void fades(int frame, int steps, int x) {
		for (int i = 0; i < steps; i++) {
			int v = frame(frame - i).getPixel(x, 10) >> 16 & 0xff;
			assertEquals(Math.min(255, i * 256 / (steps - 1)), v, 2);
		}
	}

	@Test
	public void copyRectEffectsOneAndTwoFadeIntoTheActiveScreen() throws Exception {
		sys(0, 0, 1);
		sys(39, 0, 0, 0, 20, 20);
		sys(3, 2, 1, 0, 0, 20, 20, 0, 1, 0, 0);
		sys(3, 2, 1, 0, 0, 20, 20, 0, 2, 40, 0);
		sys(3, 2, 1, 0, 0, 20, 20, 0, 3, 80, 0);
		run();
		assertEquals(16, Screen.frames.size());
		fades(14, 5, 10);
		fades(9, 9, 50);
		// Effect 3: a copy shown in one frame.
		assertEquals(0, lit(frame(1), 80, 0, 20, 20));
		assertEquals(400, lit(frame(0), 80, 0, 20, 20));
		assertEquals(1200, all(layer(0)));
	}

	@Test
	public void copyRectWithinOneLayer() throws Exception {
		sys(39, 0, 0, 0, 10, 10);
		sys(3, 2, 0, 0, 0, 10, 10, 0, 0, 100, 100);
		sys(3, 2, 0, 0, 0, 10, 10, 0, 3, 200, 100);
		sys(0, 0, 2);
		sys(39, 0, 0, 0, 10, 10);
		sys(3, 2, 2, 0, 0, 10, 10, 2, 1, 100, 100);
		run();
		assertEquals(100, lit(layer(0), 100, 100, 10, 10));
		assertEquals(100, lit(layer(0), 200, 100, 10, 10));
		assertEquals(300, all(layer(0)));
		assertEquals(100, lit(layer(2), 100, 100, 10, 10));
		assertEquals(200, all(layer(2)));
	}

	@Test
	public void drawingGoesToTheSelectedLayerAndTheActiveOneIsShown() throws Exception {
		sys(0, 0, 1);
		sys(39, 0, 0, 0, 10, 10);
		s.num(1).num(1).call(72).op(23, Script.POP);
		run();
		assertEquals(0, vm().vm_regs[1]);
		assertEquals(0, all(layer(0)));
		assertEquals(100, all(screen()));
		assertEquals(100, all(frame(0)));
	}

	@Test
	public void flushGraphicsShowsItsWindowAndScrOffsShiftsTheScreen() throws Exception {
		sys(39, 0, 0, 0, 640, 480);
		sys(41, 1, 100, 100, 50, 50);
		sys(41, 0);
		sys(73, 0, 10, 20);
		run();
		assertEquals(2500, lit(frame(2), 100, 100, 50, 50));
		assertEquals(2500, all(frame(2)));
		assertEquals(640 * 480, all(frame(1)));
		// The last value pushed moves the screen right, the first down; black around it.
		assertEquals(620 * 470, lit(frame(0), 20, 10, 620, 470));
		assertEquals(620 * 470, all(frame(0)));
	}

	@Test
	public void pictogramsAreDrawnFromTheGlyphSheet() throws Exception {
		// A Shift_JIS string constant cannot hold U+E63E-U+E757; a string register can (ESC 6 n).
		SysData saved = new SysData();
		saved.vm_strs[5] = "\uE63E";
		s.num(0).sys(15);
		sys(68, 1, 1, 2, 5, 1);
		sys(12, 0, 40, 300, 560, 100);
		s.str("\u001b6\u0005").sys(14);
		s.num(1).call(103).op(23, Script.POP);
		writePackage("test", "s_start.vm", s.op(Script.EXIT).build());
		writeSaveFiles("test");
		writeObject("user1.dat", saved);
		launch();
		waitForEnd();
		assertEquals(62, vm().vm_regs[1]);
		// Cell 0 of s_pictogram.png: a 16x16 square.
		assertEquals(256, lit(layer(0), 40, 300, 22, 22));
		assertEquals(0xffffffff, layer(0).getPixel(51, 311));
	}
}
