package be.landavik.advm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;

import org.junit.Test;

public class TextTest extends AppTest {
	static final int P = Script.POP, R = 23, S = 24;

	static Script clip(Script s, int x, int y, int w, int h) {
		return s.num(x).num(y).num(w).num(h).sys(12);
	}

	/** Pixels whose channels are high where rgb has FF and low where it has 00. */
	int n(int x, int y, int w, int h, int rgb) {
		Bitmap b = screen();
		int k = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++) {
				int c = b.getPixel(i, j), m = 0;
				for (int sh = 0; sh < 24; sh += 8) {
					int v = c >> sh & 255;
					if ((rgb >> sh & 255) != 0 ? v > 160 : v < 96) m++;
				}
				if (m == 3) k++;
			}
		return k;
	}

	@Test
	public void printAndDrawStringInTheirColours() throws Exception {
		Script s = clip(new Script().num(0).sys(15), 0, 0, 640, 100)
			.num(0).str("#0000FF").call(11).op(S, P).sys(13)
			.num(1).str("#FF0000").call(10).op(S, P).num(0).num(255).num(0).sys(22, 1)
			.num(30).sys(55).num(16).sys(57)
			.str("WW\n\u001b0FFFF00\u001b2FF00FFWW\n\u001b1\u001b3WW").sys(14)
			.str("\u001b000FFFFW").num(300).num(200).sys(40)
			.num(0).sys(57).str("W").num(400).num(200).sys(40).sys(16);
		start(s);
		waitForInput();
		assertEquals("#606060", vm().vm_strs[0]);
		assertEquals("#ffffff", vm().vm_strs[1]);
		assertEquals(0xff0000ff, screen().getPixel(600, 80));
		assertEquals(0xff000000, screen().getPixel(600, 120));
		for (int y = 0; y < 90; y += 60) {
			assertTrue(n(0, y, 100, 30, 0xFF0000) > 10);
			assertTrue(n(0, y, 100, 30, 0x00FF00) > 0);
			assertEquals(0, n(0, y, 100, 30, 0xFFFF00));
		}
		assertTrue(n(0, 30, 100, 30, 0xFFFF00) > 10);
		assertTrue(n(0, 30, 100, 30, 0xFF00FF) > 0);
		assertEquals(0, n(0, 30, 100, 30, 0xFF0000) + n(0, 30, 100, 30, 0x00FF00));
		assertTrue(n(300, 200, 40, 30, 0x00FFFF) > 10);
		assertTrue(n(300, 200, 40, 30, 0x00FF00) > 0);
		assertTrue(n(400, 200, 40, 30, 0xFF0000) > 10);
		assertEquals(0, n(400, 200, 40, 30, 0x00FF00));
	}

	@Test
	public void wrapKinsokuDelayAndOverflow() throws Exception {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(22);
		int a = (int) p.measureText("A");
		// Per case: CALL_SETLINEBREAK, x of the second character, text, rest of the page.
		Object[][] c = {{0, 90, "AA", ""}, {1, 90, "AA", "A"}, {1, 90, "A.", ""}, {1, 108, "A.", "."}, {1, 66, "A(", "("}};
		Script s = clip(new Script().num(10).num(2).call(15).op(R, P).sys(84), 0, 400, 640, 80)
			.str("ABCDE").sys(14).num(11).call(85).op(R, P).num(0).sys(15).num(26).sys(55);
		for (int i = 0; i < c.length; i++)
			clip(s.num((Integer) c[i][0]).sys(69).num((Integer) c[i][1] - a).sys(56), 0, 0, 110, 20)
				.num(i).str((String) c[i][2]).call(14).op(S, P);
		s.num(0).sys(56).num(20).str("XYZ").op(S, P);
		clip(s, 200, 300, 110, 30).num(9).str("A\nB\n\u001b6\u0014").call(14).op(S, P).sys(16);
		start(s);
		waitForInput();
		for (int i = 0; i < c.length; i++) assertEquals("case " + i, c[i][3], vm().vm_strs[i]);
		assertEquals("XYZ", vm().vm_strs[9]);
		assertTrue(lit(screen(), 200, 326, 30, 26) > 10);
		assertEquals(0, lit(screen(), 200, 352, 110, 30));
		assertEquals(3, vm().vm_regs[10]);
		assertTrue(vm().vm_regs[11] >= 250);
	}

	@Test
	public void stringCallsAndChange() throws Exception {
		Script s = new Script().num(0).call(17).op(S, P)
			.num(0).str("ab\u001b0FF0000c\u001b6\u0000").call(29).op(R, P)
			.num(1).str("ABCDE").num(1).num(3).call(30).op(S, P)
			.num(1).str("Aあ").call(31).op(R, P)
			.num(2).str("aBc").call(98).op(S, P)
			.num(3).str("aBc").call(99).op(S, P)
			.num(2).str(" 42 ").call(78).op(R, P)
			.str("_next").sys(21);
		start(s, "s_next.vm", new Script().num(4).call(17).op(S, P, Script.EXIT).build());
		waitForEnd();
		assertArrayEquals(new String[] {"s_start", "BC", "ABC", "abc", "s_next"}, java.util.Arrays.copyOf(vm().vm_strs, 5));
		assertArrayEquals(new short[] {10, 3, 42}, java.util.Arrays.copyOf(vm().vm_regs, 3));
	}
}
