package be.landavik.advm;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.TimerTask;

public class AdvmRunner extends Thread {
	public advmActivity activity = null;
	public GameEngine engine = null;
	public SeekBarState console = null;
	private String message = "";

	private static boolean running;

	boolean busy;

	private TimerTask timerTask;

	private boolean executeNext() {

		boolean ok;
		int[] n = new int[10];
		Object[] tem = new Object[2];
		String[] str = new String[3];
		ok = true;

		// The opcode byte is read at touchX, which then points past it. Operands are read from
		// there, and the error messages treat touchX as the program counter.
		engine.prevIndex = this.readByte(engine.saveBuffer, (engine.touchX++));
		switch (engine.prevIndex) {
		//===============================
		//          算術演算
		//===============================
		//"+"
		case 1:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			// If either operand is a String, the other is converted and the two are concatenated.
			// Otherwise both must be Short.
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.appendItem(str[0] + str[1]);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				// pushShort truncates to 16 bits, so 30000 + 30000 is stored as -5536.
				this.pushShort(n[0] + n[1]);
			}
			break;
		//"-"
		case 2:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] - n[1]);
			break;
		//"*"
		case 3:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] * n[1]);
			break;
		//"/"
		case 4:
			n[1] = this.popShort();
			n[0] = this.popShort();
			// A zero divisor throws ArithmeticException, because these are int operations.
			this.pushShort(n[0] / n[1]);
			break;
		//"%"
		case 5:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] % n[1]);
			break;
		//"_"
		case 6:
			n[0] = this.popShort();
			// Two's-complement negation, so 5 becomes -5.
			n[1] = (~n[0]) + 1;
			this.pushShort(n[1]);
			break;
		//"++"
		case 7:
			n[0] = this.popShort();
			this.pushShort(n[0] + 1);
			break;
		//"--"
		case 8:
			n[0] = this.popShort();
			this.pushShort(n[0] - 1);
			break;
		//===============================
		//          比較演算
		//===============================
		//"=="
		case 9:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].equals(str[1]) ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] == n[1] ? 1 : 0);
			}
			break;
		//"!="
		case 10:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				int lret1 = (str[0].equals(str[1]) ? 0 : 1);
				this.pushShort(lret1);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				int lret = (n[0] != n[1] ? 1 : 0);
				this.pushShort(lret);
			}
			break;
		//">"
		case 11:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) > 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] > n[1] ? 1 : 0);
			}
			break;
		//">="
		case 12:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) >= 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] >= n[1] ? 1 : 0);
			}
			break;
		//"<"
		case 13:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) < 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] < n[1] ? 1 : 0);
			}
			break;
		//"<="
		case 14:
			tem[1] = this.popValue();
			tem[0] = this.popValue();
			if ((tem[0] instanceof java.lang.String)
					|| (tem[1] instanceof java.lang.String)) {
				str[1] = tem[1].toString();
				str[0] = tem[0].toString();
				this.pushShort(str[0].compareTo(str[1]) <= 0 ? 1 : 0);
			} else {
				n[1] = ((Short) tem[1]).shortValue();
				n[0] = ((Short) tem[0]).shortValue();
				this.pushShort(n[0] <= n[1] ? 1 : 0);
			}
			break;
		//===============================
		//      Objectのスタッキング
		//===============================
		//スタックの先頭を捨てる
		case 15:
			this.popValue();
			break;
		//RET / RET_N : コマンドから呼び戻す
		//RET_Nはさらに捨てる値の個数をオペランドに持つ
		case 16:
		case 30:
			int popCount;
			if (engine.prevIndex == 30) {
				// touchX is not advanced past the count byte because it is replaced by the return
				// address below.
				popCount = this.readByte(engine.saveBuffer, engine.touchX);
			} else {
				popCount = 0;
			}
			// The top value is the return value. It is taken before unwinding and pushed back
			// after the caller's frame is restored.
			tem[0] = this.peekObject();
			n[0] = this.stackSize();
			if (n[0] < engine.lastKey) {
				console.log("Method : RET or RET_N");
				console.log("Stack Error.");
				console.log("stack=" + n[0] + " : frame pointer="
						+ engine.lastKey);
				console.abort(100);
				ok = false;
				break;
			}
			// Drops everything above the frame pointer. The next pops then take the saved frame
			// pointer and the return address, in the reverse of the order CALL pushed them.
			while (n[0]-- != engine.lastKey) {
				this.popValue();
			}
			engine.lastKey = this.popShort();
			// Addresses were pushed as shorts, so any above 32767 come back negative. Masking
			// restores them: 0x9000 is stored as -28672 and returned as 36864.
			engine.touchX = this.popShort() & 0xffff;
			n[1] = 0;
			while (n[1] < popCount) {
				this.popValue();
				n[1]++;
			}
			this.appendItem(tem[0]);
			break;
		//16ビットの定数をプッシュする
		case 17:
			n[0] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchX += 2;
			this.pushShort(n[0]);
			break;
		//文字列(String型)の定数(Constant)をプッシュする
		case 18:
			n[0] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchX += 2;
			// The constant is stored as a length byte followed by that many SJIS bytes. If
			// decoding throws, str[0] stays null and null is pushed.
			n[1] = this.readByte(engine.saveBuffer, n[0]);
			try {
				str[0] = new String(engine.saveBuffer, n[0] + 1, n[1], "SJIS");
			} catch (Exception e) {

			}
			this.appendItem(str[0]);
			break;
		//レジスタフラグをプッシュする
		case 19:
			n[0] = this.popShort();
			// Flags are packed eight to a byte: flag 19 is bit 3 of vm_flgs[2].
			n[1] = n[0] % 8;
			n[2] = n[0] >> 3;
			n[3] = engine.musicPlayer.vm_flgs[n[2]];
			n[3] = n[3] >> n[1];
			n[3] = n[3] & 1;
			this.pushShort(n[3]);
			break;
		//Varをプッシュする
		case 20:
			n[0] = this.popShort();
			n[1] = engine.musicPlayer.vm_regs[n[0]];
			this.pushShort(n[1]);
			break;
		//文字列型のVarをプッシュする。
		case 21:
			n[0] = this.popShort();
			if (engine.musicPlayer.vm_strs[n[0]] == null) {
				console.log("Method : PUSH_VAR_STR");
				console.log("Reg No. = " + n[0]);
				console.log("Reg data(String) = null");
				console.log("File=" + engine.musicPlayer.vm_name
						+ ".vm : Prog Counter=" + (engine.touchX - 1));
				console.abort(100);
				ok = false;
				break;
			}
			tem[0] = new String(engine.musicPlayer.vm_strs[n[0]]);
			this.appendItem(tem[0]);
			break;
		//レジスタフラグに一つあずける。
		//スタックの先端にある値がフラグに代入される。
		case 22:
			n[2] = this.popShort();
			n[0] = this.popShort();
			n[1] = n[0] % 8;
			n[3] = n[0] >> 3;
			// Any nonzero value stores 1. The bit is cleared first and then set, so an old 1 can
			// be overwritten with 0.
			n[4] = (n[2] == 0 ? 0 : 1);
			n[4] = n[4] << n[1];
			n[5] = 1 << n[1];
			n[5] = ~n[5];
			engine.musicPlayer.vm_flgs[n[3]] &= n[5];
			engine.musicPlayer.vm_flgs[n[3]] |= n[4];
			// The assigned value is pushed back as the result of the assignment.
			this.pushShort(n[2]);
			break;
		//数値変数(VAR)に一つあずける。
		//スタックの先頭値をVAR番号で指定されるVARに保存する。
		case 23:
			n[0] = this.popShort();
			n[1] = this.popShort();
			engine.musicPlayer.vm_regs[n[1]] = (short) n[0];
			this.pushShort(engine.musicPlayer.vm_regs[n[1]]);
			break;
		//Stringのreg。
		case 24:
			// If the top of the stack is not a String, the cast throws ClassCastException.
			str[0] = (String) this.popValue();
			n[0] = this.popShort();
			engine.musicPlayer.vm_strs[n[0]] = str[0];
			this.appendItem(engine.musicPlayer.vm_strs[n[0]]);
			break;
		//GOTO
		case 25:
			n[0] = this.readWord(engine.saveBuffer, engine.touchX);
			// touchX is not advanced past the operand because the jump replaces it.
			engine.touchX = n[0];
			break;
		//値が0ならジャンプ
		case 26:
			n[1] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchX += 2;
			n[0] = this.popShort();
			if (n[0] == 0) {
				engine.touchX = n[1];
			}
			break;
		//値が0でなければジャンプ
		case 27:
			n[1] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchX += 2;
			n[0] = this.popShort();
			if (n[0] != 0) {
				engine.touchX = n[1];
			}
			break;
		//SYSTEM_CALL
		case 28:
			n[2] = this.readWord(engine.saveBuffer, engine.touchX);
			// The low 4 bits go to n[0] and the next 12 bits select the command. For example,
			// 0x0123 gives command 0x012 and 3.
			n[0] = (n[2] & 0x0000000f);
			engine.nextIndex = n[1] = (n[2] >> 4) & 0x00000fff;
			if (!this.runCommand(n[1], n[0])) {
				ok = false;
			}
			// When finished is set, the operand word is not skipped and the flag is cleared for
			// the next call.
			if (!engine.finished) {
				engine.touchX += 2;
			} else {
				engine.finished = false;
			}
			break;
		//CALL
		case 29:
			n[1] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchX += 2;
			this.pushShort(engine.touchX);
			this.pushShort(engine.lastKey);
			// The frame pointer is the stack size after the return address and the old frame
			// pointer are pushed. RET relies on this layout.
			engine.lastKey = this.stackSize();
			engine.touchX = n[1];
			break;
		//DB 0x20,WORDのオペランドを持つ
		case 32:
			n[0] = this.readWord(engine.saveBuffer, engine.touchX);
			engine.touchY = n[0];
			engine.touchX += 2;
			break;
		// スタック操作------------------------------------------------
		//WORDのオペランドを読み飛ばす
		case 33:
			engine.touchX += 2;
			break;
		//DUP
		case 34:
			tem[0] = this.peekObject();
			this.appendItem(tem[0]);
			break;
		//--------------ビット演算--------------------------------------
		//NOT
		case 35:
			n[0] = this.popShort();
			// This is a logical NOT of the lowest bit only: 0 gives 1, 1 gives 0, and 2 gives 1.
			n[1] = (~n[0]) & 1;
			this.pushShort(n[1]);
			break;
		//OR
		case 36:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] | n[1]);
			break;
		//XOR
		case 37:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] ^ n[1]);
			break;
		//AND
		case 38:
			n[1] = this.popShort();
			n[0] = this.popShort();
			this.pushShort(n[0] & n[1]);
			break;
		//先頭の2つを入れ替える
		case 40:
			tem[0] = this.popValue();
			tem[1] = this.popValue();
			this.appendItem(tem[0]);
			this.appendItem(tem[1]);
			break;
		//SYSTEM_EXIT;
		case 39:
			this.requestExit();
			break;
		// スタック操作------------------------------------------------
		//PUSH_FRAME
		case 47:// DB 0x2f,byte length
			// Reserves the given number of locals, each set to 0.
			n[1] = this.readByte(engine.saveBuffer, (engine.touchX++));
			n[0] = 0;
			while (n[0] < n[1]) {
				this.pushShort(0);
				n[0]++;
			}
			break;
		//LOAD_STACK_FP
		case 48:// DB 0x30,byte address
			this.loadStackFp(this.readSignedByte(engine.saveBuffer,
					(engine.touchX++)));
			break;
		case 49:// LOAD_STACK_FP_1
			this.loadStackFp(1);
			break;
		case 50:// LOAD_STACK_FP_2
			this.loadStackFp(2);
			break;
		case 51:// LOAD_STACK_FP_3
			this.loadStackFp(3);
			break;
		case 52:// LOAD_STACK_FP_4
			this.loadStackFp(4);
			break;
		case 53:// LOAD_STACK_FP_m2
			this.loadStackFp(-2);
			break;
		case 54:// LOAD_STACK_FP_m3
			this.loadStackFp(-3);
			break;
		case 55:// LOAD_STACK_FP_m4
			this.loadStackFp(-4);
			break;
		case 56:// DB 0x38,byte address
			this.storeToFrame(this.readSignedByte(engine.saveBuffer,
					(engine.touchX++)));
			break;
		case 57:// STORE_STACK_FP_1
			this.storeToFrame(1);
			break;
		case 58:// STORE_STACK_FP_2
			this.storeToFrame(2);
			break;
		case 59:// STORE_STACK_FP_3
			this.storeToFrame(3);
			break;
		case 60:// STORE_STACK_FP_4
			this.storeToFrame(4);
			break;
		case 61:// STORE_STACK_FP_m2
			this.storeToFrame(-2);
			break;
		case 62:// STORE_STACK_FP_m3
			this.storeToFrame(-3);
			break;
		case 63:// STORE_STACK_FP_m4
			this.storeToFrame(-4);
			break;
			//---------------------------------------------------------
		}
		// A nonzero touchY marks the data segment set by opcode 32. Running into it aborts the VM.
		if ((engine.touchY != 0) && (engine.touchX >= engine.touchY)) {
			console.error("VM Error");
			console.error("prog_counter=" + engine.touchX + " : data_segment="
					+ engine.touchY);
			console.abort(100);
			ok = false;
		}
		return ok;
	}

	private void stopMainSound() {
		try {
			engine.flagSets[0].reset();
			if (engine.mediaPlayers[0].isPlaying()) {
				engine.mediaPlayers[0].stop();
			}
		} catch (Exception e) {
		}
	}

	private void storeToFrame(int n) {
		Object tem;
		// The value is copied into the slot and also stays on the stack.
		tem = this.peekObject();// DUPと同じ
		int lret = this.stackSize();
		if (lret < engine.lastKey) {
			console.log("Method : stack_store_fp");
			console.log("frame_pointerの値が異常です。");
			console.log("stack=" + this.stackSize() + " : frame pointer="
					+ engine.lastKey);
			console.abort(100);
		} else {
			// Index lastKey-1 holds the saved frame pointer and lastKey-2 the return address. With
			// lastKey=5, an offset of 1 gives index 5, the first local, and an offset of -2 gives
			// index 2, the last value pushed before CALL.
			int pos = (engine.lastKey - 1) + n;
			if ((pos >= 0) && (pos < lret)) {
				this.replaceItem(tem, pos);
			} else {
				console.log("Method : stack_store_fp");
				console.log("指定されたポジションは、スタックの範囲内ではありません。");
				console.log("stack=" + this.stackSize() + " : frame pointer="
						+ engine.lastKey + " : offset=" + n);
				console.abort(100);
			}
		}
	}

	/**
	 * Returns null when the offset is outside the stack.
	 */
	private Object peekStack(int offset) {
		Object lret = null;
		try {
			lret = engine.messageQueue.elementAt(offset);
		} catch (Exception e) {

		}
		return lret;
	}

	private void stopBackgroundSounds() {
		for (int n = 1; n < 3; n++) {
			// Each channel has its own try block, so a failure on channel 1 still lets channel 2
			// stop.
			try {
				engine.flagSets[n].reset();
				if (engine.mediaPlayers[n].isPlaying()) {
					engine.mediaPlayers[n].stop();
				}
			} catch (Exception e) {
			}
		}
	}

	private void vibrate() {
		engine.vibrator.vibrate(-1L);
	}

	private void pushShort(int value) {
		engine.messageQueue.addElement(Short.valueOf((short) value));
	}

	/**
	 * Returns the 1-based position of the lowest set bit, or 0 for 0. For example, 12 gives 3.
	 */
	private int findLowestSetBit(int n) {
		int N = 0;
		int L = 0;

		if (n != 0) {
			while (true) {
				//ループ終了条件
				if (N >= 32) {
					break;
				}
				if ((n & 1) == 1) {
					break;
				}
				n = n >> 1;
				N++;
			}
			L = N + 1;
		}

		return L;

	}

	private void cancelVibrate() {
		engine.vibrator.cancel();
	}

	/**
	 *  矩形描画
	 */
	private void drawRectangle() {
		engine.paintText.setStyle(Paint.Style.FILL);
		// choiceIndex is used as RGB with the alpha forced to opaque.
		engine.paintText.setColor(engine.choiceIndex | 0xff000000);
		int left = engine.previousScene.x;
		int top = engine.previousScene.y;
		// Rect takes right and bottom edges, so they are computed from the width and height.
		int right = engine.previousScene.width + left;
		int bottom = engine.previousScene.height + top;

		engine.canvasLayers[engine.cursorX].drawRect(new Rect(left, top, right,
				bottom), engine.paintText);

		engine.shakeX = engine.previousScene.x;
		engine.shakeY = engine.previousScene.y;

	}

}
