/*
 * Runs bytecode built with Script through the app and checks the machine's results: an operator
 * table whose row i ends in register i, string and flag stores, conditional jumps, calls with
 * frames and locals, and error cases whose alert text is compared and whose OK ends the run.
 */
package be.landavik.advm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VmTest extends AppTest {
	/**
	 * R and S store the value on top into the register or string whose index was pushed before it,
	 * as the asserts on vm_regs and vm_strs show; P then drops what remains.
	 */
	static final int P = Script.POP, R = 23, S = 24;

	// Each row: result, opcodes (two in one as a << 8 | b), operands. Row i goes to register i.
	static final Object[][] OPS = {
		{12, 1, 7, 5}, {2, 2, 7, 5}, {35, 3, 7, 5}, {3, 4, 7, 2}, {2, 5, 7, 5}, {-5, 6, 5}, {6, 7, 5},
		{4, 8, 5}, {-5536, 1, 30000, 30000},
		{1, 9, 3, 3}, {1, 10, 3, 4}, {1, 11, 5, 3}, {0, 12, 3, 5}, {1, 13, 3, 5}, {1, 14, 5, 5},
		{1, 9, "10", 10}, {0, 10, "ab", "ab"}, {1, 11, "9", 10}, {1, 12, "b", "abc"}, {1, 13, "abc", "abd"},
		{0, 14, "b", "abc"},
		{1, 35, 2}, {0, 35, 1}, {14, 36, 12, 10}, {6, 37, 12, 10}, {8, 38, 12, 10}, {16, 34 << 8 | 3, 4},
		{3, 40 << 8 | 2, 2, 5}};

	@Test
	public void operatorsRegistersAndJumps() throws Exception {
		Script s = new Script();
		for (int i = 0; i < OPS.length; i++) {
			Object[] r = OPS[i];
			s.num(i);
			for (int j = 2; j < r.length; j++)
				if (r[j] instanceof String) s.str((String) r[j]);
				else s.num((Integer) r[j]);
			int op = (Integer) r[1];
			// A combined opcode such as 34 << 8 | 3 is emitted as two bytes, the high one first,
			// ahead of the store and pop.
			if (op > 255) s.op(op >> 8);
			s.op(op & 255, R, P);
		}
		s.num(0).str("ab").num(12).op(1, S, P).num(1).num(7).num(0).op(21, 1, S, P)
			.num(19).num(5).op(22, P).num(20).num(1).op(22, P).num(20).num(0).op(22, P)
			.num(40).num(19).op(19, R, P).num(41).num(20).op(19, R, P).num(42).num(0).op(20, 7, R, P)
			.num(43).num(1).op(R, P).jump(Script.JMP, "a").num(43).num(0).op(R, P).label("a")
			.num(0).jump(Script.JPF, "b").num(44).num(1).op(R, P).label("b")
			.num(1).jump(Script.JPF, "c").num(45).num(1).op(R, P).label("c")
			.num(2).jump(Script.JPT, "d").num(46).num(1).op(R, P).label("d")
			.num(0).jump(Script.JPT, "e").num(47).num(1).op(R, P).label("e")
			.op(Script.EXIT).num(48).num(1).op(R, P);
		start(s);
		waitForEnd();
		short[] regs = vm().vm_regs;
		// Registers are shorts, so sums wrap: row 8 adds 30000 and 30000, and 60000 - 65536 =
		// -5536; the Integer is unboxed so both sides compare as numbers.
		for (int i = 0; i < OPS.length; i++) assertEquals("row " + i, (int) (Integer) OPS[i][0], regs[i]);
		assertEquals("ab12", vm().vm_strs[0]);
		assertEquals("7ab12", vm().vm_strs[1]);
		assertEquals(8, vm().vm_flgs[2]);
		// Registers 40 to 48: 43 stays 1 because JMP skips its store of 0; JPF jumps on 0 so 44
		// stays 0, but not on 1 so 45 becomes 1; JPT jumps on 2 so 46 stays 0, but not on 0 so 47
		// becomes 1; 48 stays 0 because EXIT comes before its store.
		assertArrayEquals(new short[] {1, 0, 13, 1, 0, 1, 0, 1, 0}, java.util.Arrays.copyOfRange(regs, 40, 49));
	}

	@Test
	public void callsKeepFramesLocalsAndDropArguments() throws Exception {
		// f(n) = n <= 1 ? 1 : n * f(n - 1), the n - 1 kept in a local; g(n) = n + 1 returns with RET.
		Script s = new Script().num(1).num(99).num(0).num(5).jump(Script.CALL, "f").op(R, P, R, P)
			.num(2).num(7).jump(Script.CALL, "g").op(40, P, R, P).op(Script.EXIT)
			.label("f").op(47, 1, 53).num(1).op(14).jump(Script.JPF, "r").num(1).op(Script.RET_N, 1)
			.label("r").op(48, 0xfe).num(1).op(2, 57, P, 53, 49).jump(Script.CALL, "f").op(3, Script.RET_N, 1)
			.label("g").op(53, 7, Script.RET);
		start(s);
		waitForEnd();
		// 120 is 5 * 4 * 3 * 2 * 1 from f(5); register 1 keeps the 99 pushed before the call, so
		// RET_N 1 dropped only the argument; register 2 holds g(7) = 8.
		assertArrayEquals(new short[] {120, 99, 8}, java.util.Arrays.copyOf(vm().vm_regs, 3));
	}

	/**
	 * Expects the run to fail into an alert whose text is the fixed prefix followed by the given
	 * CODE lines, then presses OK and waits for the run to end.
	 */
	void error(Script s, String lines) throws Exception {
		start(s);
		android.app.AlertDialog d = dialog();
		assertEquals("エラーが発生しました。\n CODE: " + lines, message(d));
		ok(d);
		waitForEnd();
	}

	@Test
	public void runningIntoTheDataSegmentShowsTheErrorAndOkEnds() throws Exception {
		Script s = new Script().num(0).sys(15);
		s.dataSegment = true;
		error(s, "1-15-15 \nVM Error\nprog_counter=26 : data_segment=26");
	}

	@Test
	public void frameLoadOutOfRangeShowsTheError() throws Exception {
		error(new Script().num(5).op(48, 2, Script.EXIT), "1-48--1 \nMethod : stack_load_fp\n"
			+ "指定されたポジションは、スタックの範囲内ではありません。\nstack=1 : frame pointer=0 : offset=2");
	}

	@Test
	public void frameStoreOutOfRangeShowsTheError() throws Exception {
		error(new Script().jump(Script.CALL, "f").label("f").op(61, Script.EXIT), "1-61--1 \nMethod : stack_store_fp\n"
			+ "指定されたポジションは、スタックの範囲内ではありません。\nstack=2 : frame pointer=2 : offset=-2");
	}

	@Test
	public void returnBelowTheFrameShowsTheError() throws Exception {
		error(new Script().jump(Script.CALL, "f").label("f").op(P, P, P, Script.RET),
			"1-16--1 \nMethod : RET or RET_N\nStack Error.\nstack=0 : frame pointer=2");
	}

	@Test
	public void unknownNumberShowsTheError() throws Exception {
		error(new Script().str("x1").sys(78), "1-28-78 \nMethod : CALL_PARSENUMBER\nError : 数値に変換できません  [x1]");
	}

	@Test
	public void divisionByZeroBeforeAnyCallShowsTheError() throws Exception {
		error(new Script().num(1).num(0).op(4), "1-4--1 \nclass java.lang.ArithmeticException\n/ by zero");
	}
}
