/*
 * Checks the backlog. The drawn log screen uses the colours and line height that script calls set,
 * logged text is capped at 200 lines, and long lines wrap against the log clip with spacing and
 * kinsoku. Each test builds a Script, starts it, and reads either the log view's children or
 * engine().logLines.
 */
package be.landavik.advm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LogTest extends AppTest {
	@Test
	public void showLogDrawsTheBacklogAndBackClosesIt() throws Exception {
		// The title colour (call 94) and the backgrounds (calls 87 and 95) are checked below. Red
		// and green (calls 86 and 88) appear as pixels in a drawn line, and 30 (call 89) is the
		// line height checked.
		Script s = new Script().num(0).sys(15).str("LOG").sys(96).str("#FF0000").sys(86).str("#0000FF").sys(87)
				.str("#00FF00").sys(88).str("#FFFF00").sys(94).str("#000080").sys(95).num(30).sys(89).num(0x10).sys(91);
		// 30 lines, more than fit on the screen, so the list must scroll to show the newest.
		for (int i = 0; i < 30; i++) s.str("HH" + i).sys(24);
		// Call 23 shows the log; register 1 gets 7 only after that call returns, which the last
		// check relies on.
		start(s.sys(23).num(1).num(7).op(23, Script.POP).op(Script.EXIT));
		advmLog log = advmActivity.runner.log;
		ListView list = (ListView) log.getChildAt(1);
		// Waits for both conditions, since the checks below read rows and not just the view.
		waitFor(() -> log.isShown() && list.getChildCount() > 0);
		TextView title = (TextView) log.getChildAt(0);
		assertEquals("LOG", title.getText().toString());
		assertEquals(0xffffff00, title.getCurrentTextColor());
		assertEquals(0xff0000ff, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals(0xff000080, ((ColorDrawable) list.getBackground()).getColor());
		// The newest line is in view; each is one line of 30 px in the log's colours.
		assertEquals(29, list.getLastVisiblePosition());
		// The last child is the lowest visible row, which is the newest line.
		ImageView item = (ImageView) list.getChildAt(list.getChildCount() - 1).findViewWithTag("data");
		Bitmap line = ((BitmapDrawable) item.getDrawable()).getBitmap();
		assertEquals(30, line.getHeight());
		// x 639 is the right edge of the 640-wide screen, past the short text, so it shows the
		// list background.
		assertEquals(0xff000080, line.getPixel(639, 0));
		assertTrue(count(line, 0xffff0000) > 10);
		assertTrue(count(line, 0xff00ff00) > 10);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForEnd();
		// Closing takes the log view off its parent.
		assertNull(log.getParent());
		assertEquals(7, vm().vm_regs[1]);
	}

	int count(Bitmap b, int color) {
		// Visits every pixel, so the cost grows with width times height.
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color) n++;
		return n;
	}

	@Test
	public void printedAndAppendedTextIsLoggedWhileEnabledUpTo200Lines() throws Exception {
		// Call 25 with 0 turns logging off and gives the earlier setting, 1, to register 1. "def"
		// printed meanwhile is not logged, and call 25 with 1 turns logging back on for "ghi".
		Script s = new Script().num(0).sys(15).str("abc").sys(14).num(1).num(0).call(25).op(23, Script.POP)
				.str("def").sys(14).num(1).sys(25).str("ghi").sys(24).sys(16).sys(19);
		for (int i = 0; i < 205; i++) s.str("" + i).sys(24);
		start(s.op(Script.EXIT));
		waitForInput();
		assertEquals("[abc, ghi]", engine().logLines.toString());
		assertEquals(1, vm().vm_regs[1]);
		tap();
		waitForEnd();
		// 2 + 205 = 207 lines, and the cap of 200 drops the oldest 7 (abc, ghi, 0 to 4), leaving
		// "5" first and "204" last.
		assertEquals(200, engine().logLines.size());
		assertEquals("5", engine().logLines.get(0));
		assertEquals("204", engine().logLines.get(199));
	}

	@Test
	public void logLinesWrapAtTheLogClipWithSpacingAndKinsoku() throws Exception {
		// Digits are 12 px wide; a clip 110 px wide holds 9 of them, 8 with 2 px spacing.
		// Kinsoku (on at the start) keeps a cursor width (22) free, into which only '.' may hang; '(' does not end
		// a line and a space does not start one.
		start(new Script().num(20).num(0).num(110).num(0).sys(93).num(0).sys(92).str("0123456789012345678901234\nab").sys(24)
				.num(2).sys(90).str("0123456789").sys(24).num(0).sys(90).num(1).sys(92)
				.str("0123456.8").sys(24).str("01234(5").sys(24).str("0123456 7").sys(24).op(Script.EXIT));
		waitForEnd();
		// Without kinsoku, 25 digits split 9, 9 and 7, and the newline starts "ab"; with spacing
		// 2, ten digits split 8 and 2. With kinsoku, 110 - 22 = 88 px holds 7 digits (84); '.' may
		// hang as an eighth, and the space before 7 is dropped.
		assertEquals("[012345678, 901234567, 8901234, ab, 01234567, 89, 0123456., 8, 01234, (5, 0123456, 7]",
				engine().logLines.toString());
	}
}
