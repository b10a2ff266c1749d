package be.landavik.advm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a script file as the VM reads it: the 19-byte header, the code, then the string
 * constants (a length byte and Shift_JIS bytes each).
 */
class Script {
	static final int POP = 15, RET = 16, RET_N = 30, JMP = 25, JPF = 26, JPT = 27, CALL = 29, EXIT = 39;
	long version = 1;
	int flagCount = 0;
	boolean dataSegment = false;
	private final ByteArrayOutputStream code = new ByteArrayOutputStream();
	private final List<Object[]> fixups = new ArrayList<>();
	private final Map<String, Integer> labels = new HashMap<>();

	Script op(int... ops) {
		for (int op : ops) code.write(op);
		return this;
	}

	Script word(int v) {
		code.write(v >> 8);
		code.write(v);
		return this;
	}

	Script num(int v) {
		return op(17).word(v);
	}

	Script str(String s) {
		op(18);
		fixups.add(new Object[] {code.size(), s});
		return word(0);
	}

	/** A system call that leaves its result on the stack. */
	Script call(int cmd, int form) {
		return op(28).word(cmd << 4 | form);
	}

	Script call(int cmd) {
		return call(cmd, 0);
	}

	/** A system call whose result is dropped. */
	Script sys(int cmd, int form) {
		return call(cmd, form).op(POP);
	}

	Script sys(int cmd) {
		return sys(cmd, 0);
	}

	Script label(String name) {
		labels.put(name, 19 + code.size());
		return this;
	}

	/** JMP, JPF, JPT or CALL to a label. */
	Script jump(int op, String label) {
		op(op);
		fixups.add(new Object[] {code.size(), label, true});
		return word(0);
	}

	byte[] build() {
		byte[] body = code.toByteArray();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int base = 19 + body.length;
		for (Object[] f : fixups) {
			int at = (Integer) f[0];
			int target;
			if (f.length == 3) {
				target = labels.get((String) f[1]);
			} else {
				byte[] s = ((String) f[1]).getBytes(Charset.forName("Shift_JIS"));
				target = base + data.size();
				data.write(s.length);
				data.write(s, 0, s.length);
			}
			body[at] = (byte) (target >> 8);
			body[at + 1] = (byte) target;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		for (int i = 7; i >= 0; i--) out.write((int) (version >> (8 * i)));
		out.write(flagCount >> 8);
		out.write(flagCount);
		for (int i = 0; i < 4; i++) out.write(0);
		int segment = dataSegment ? base : 0;
		out.write(segment >> 8);
		out.write(segment);
		out.write(0);
		out.write(0);
		out.write(body, 0, body.length);
		byte[] d = data.toByteArray();
		out.write(d, 0, d.length);
		return out.toByteArray();
	}
}
