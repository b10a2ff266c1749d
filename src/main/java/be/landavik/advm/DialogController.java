/*
 * Builds and answers the game's AlertDialogs. Callers fill messages and set mode, then show(slot)
 * calls AdvmRunner.beginModal and opens a dialog chosen by mode. onClick or onCancel write the
 * answer back into messages, clear awaitingAnswer and call endModal. Modes 1 and 2 read defaults
 * from entries 0 and 1 and replace the vector with the result, and mode 7 replaces it with "retry"
 * or "finish". Modes 3, 7, 100 and 102 can set game.exitRequested, mode 101 finishes the activity,
 * and mode 5 runs the save sequence for the stored slot.
 */
package be.landavik.advm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Vector;

// ------- ダイアログ ------------------------------------

public class DialogController implements OnCancelListener, OnClickListener  {

	private advmActivity activity = null;
	private GameState game = null;
	/**
	 * Cast to advmSave when mode 5 is confirmed, so it must be set before a mode 5 dialog is
	 * answered.
	 */
	private Object saveScreen = null;
	private AlertDialog dialog = null;
	/**
	 * Set only by callers; onClick and onCancel both clear it.
	 */
	private boolean awaitingAnswer = false;
	private int mode = 0;		// 0=OFF, 1=User input, 2=Text input
	/**
	 * Slot handed to show; mode 5 saves to it and refreshes list row recNo-1.
	 */
	private int recNo;
	/**
	 * Serves as both dialog input and answer output, which makes the order of entries significant.
	 */
	public Vector messages = new Vector(1, 1);
	/**
	 * text and secondText keep entries 0 and 1 from show, so onCancel and the cancel button can
	 * put the defaults back.
	 */
	private String text;
	private String secondText;
	private TableLayout table;
	private TableRow row1;
	private TableRow row2;
	private TextView label1;
	private TextView label2;
	private EditText input1;
	private EditText input2;

	public DialogController  (advmActivity activity, GameState game) {
		this.activity = activity;
		this.game = game;
		mode = 0;
	}
	
	private void requestExit() {
		game.exitRequested = true;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSaveScreen(Object obj) {
		this.saveScreen = obj;
	}

	/**
	 * A null entry is skipped, so restoring a null default leaves the vector with fewer than two
	 * entries.
	 */
	public void addMessage(String msg) {
		if (msg != null) {
			messages.addElement(msg);
    	}
	}
    	
	public void setAwaitingAnswer(boolean flg) {
	  	this.awaitingAnswer = flg;
	}
	    	
	public boolean isAwaitingAnswer() {
	    return this.awaitingAnswer;
	}
	    	
	public int getMode() {
	    return this.mode;
	}
	    	
	public String getMessage(int i) {
		// Vector.get throws ArrayIndexOutOfBoundsException past the end; in modes 1 and 2 the try
		// in show swallows it, so no dialog appears when fewer than two messages are present.
		return ((String) messages.get(i)).toString();
	}

	/**
	 * slot is kept as recNo, and mode 5 saves to that slot. Mode 0 and unlisted modes build a
	 * dialog but never show it.
	 */
	public void show( int slot ) {
		// Every call enters the modal state first; leaving it happens only in onClick or onCancel.
		AdvmRunner.beginModal( game );
		recNo = slot;
		// A fresh AlertDialog is made on each call, replacing any earlier reference.
		dialog = new AlertDialog.Builder(activity).create();
		text = null;
		switch (mode) {
		case 1: 	// user input
			try {
				text = this.getMessage(0);
				secondText = this.getMessage(1);
				dialog.setMessage("名前を入力して下さい。");
				table = new TableLayout(activity);
				label1 = new TextView(activity);
				label1.setText("姓　");
				label2 = new TextView(activity);
				label2.setText("名　");
				input1 = new EditText(activity);
				input1.setWidth(250);
				input1.setHeight(40);
				input1.setText(text);
				input1.setSingleLine(true);
				input2 = new EditText(activity);
				input2.setWidth(250);
				input2.setHeight(40);
				input2.setText(secondText);
				input2.setSingleLine(true);
				row1 = new TableRow(activity);
				row1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				row1.setGravity(Gravity.CENTER);
				row1.addView(label1);
				row1.addView(input1);
				table.addView(row1);
				row2 = new TableRow(activity);
				row2.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				row2.setGravity(Gravity.CENTER);
				row2.addView(label2);
				row2.addView(input2);
				table.addView(row2);
				dialog.setView(table);
				dialog.setButton("OK", this);
				// Both buttons and a cancel go to this object's onClick and onCancel, which branch
				// on the same mode field.
				dialog.setButton2("cancel", this );
				dialog.setCancelable(true);
				dialog.setOnCancelListener( this );
				dialog.show();
			} catch (Exception e) {	
			}
			break;
		case 2:		// text input
			try {
				text = this.getMessage(0);
				secondText = this.getMessage(1);
				dialog.setMessage(text);
				input1 = new EditText(activity);
				input1.setWidth(250);
				input1.setHeight(40);
				input1.setText(secondText);
				input1.setSingleLine(true);
				dialog.setView(input1);
				dialog.setButton("OK", this );
				dialog.setButton2("cancel", this );
				dialog.setCancelable(true);
				dialog.setOnCancelListener( this );
				dialog.show();
			} catch (Exception e) { 
			}
			break;
		case 3:
			try {
				text = "";
				// Each message is prefixed with a newline, so messages "a" and "b" give "\na\nb",
				// which starts with a blank line.
				for ( int i=0,max=messages.size(); i<max; i++) {
					text += "\n" + this.getMessage(i);
				}
				dialog.setMessage( text );
				dialog.setView(input1);
				dialog.setButton("OK", this);
				dialog.setButton2("cancel", this );
				dialog.setCancelable(true);
				dialog.setOnCancelListener( this );
				dialog.show();
			} catch (Exception e) { 
			}
			break;
		case 4:
			try {
				text = "";
				for (int i=0,max=messages.size(); i<max; i++) {
					text += "\n" + this.getMessage(i);
				}
				dialog.setMessage( text );
				dialog.setView(input1);
				dialog.setButton("OK", this);
				// Mode 4 has only an OK button; any click or cancel resets the controller.
				dialog.setCancelable(true);
				dialog.setOnCancelListener( this );
				dialog.show();
			} catch (Exception e) { 
			}
			break;
		case 5:
		case 6:
			try {
				text = "";
				for ( int i=0,max=messages.size(); i<max; i++) {
					text += "\n" + this.getMessage(i);
				}
				dialog.setMessage( text );
				dialog.setView(input1);
				dialog.setButton("OK", this);
				dialog.setButton2("cancel", this );
				dialog.setCancelable(true);
				dialog.setOnCancelListener( this );
				dialog.show();
			} catch (Exception e) { 
			}
			break;
		case 7:
			try {
				text = "エラーが発生しました。";
				for ( int i=0,max=messages.size(); i<max; i++) {
					text += "\n" + this.getMessage(i);
				}
				dialog.setMessage(text);
				dialog.setButton("リトライ", this);
				dialog.setButton2("終了", this);
				// Not cancelable, so the user must pick a button; the first button answers "retry"
				// and the second "finish".
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception ex) {
			}
			break;
		case 100:
			// Mode 100 sets a code line from phase, currentOpcode and currentCall, then falls into
			// 101. In mode 101 text is still null, so messages "x" and "y" give "x\ny", while mode
			// 100 gives the code line followed by "\nx\ny".
			text = "エラーが発生しました。\n CODE: " + game.phase + "-" + game.currentOpcode + "-" + game.currentCall + " ";
		case 101:
			try {
				for ( int i=0,max=messages.size(); i<max; i++) {
					text = ( text != null ) ? text + "\n" + this.getMessage(i) : this.getMessage(i);
				}
				dialog.setMessage( text );
				dialog.setButton("OK", this );
				dialog.setCancelable(false);
				dialog.show();
			    DebugLog.log("- - - - - - -advmMsg");
			    DebugLog.log(text);
			    DebugLog.log("- - - - - - -");
			} catch (Exception e) {}
			break;
		case 102:
			try {
				// Mode 102 ignores the messages vector and shows only the fixed text with the code
				// line.
				text = "SDカードの状態を確認して下さい。\n CODE: " + game.phase + "-" + game.currentOpcode + "-" + game.currentCall + " ";
				dialog.setMessage( text );
				dialog.setButton("OK", this);
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception e) {}
			break;
		}
	}	

	/**
	 * True only for mode 100, not for modes 101 or 102.
	 */
	public boolean isErrorMode() { 
		return ( this.mode == 100 );
	}
	
	public void dispose() {
		// Unlike reset, mode is kept and the messages field itself is set to null rather than just
		// emptied.
		messages.clear();
		this.messages = null;
		this.input2 = null;
		this.input1 = null;
		this.label2 = null;
		this.label1 = null;
		this.row2 = null;
		this.row1 = null;
		this.table = null;
		this.dialog = null;
	}

	public void reset() {
		// Returns to mode 0 and empties the vector without replacing it; recNo and saveScreen are
		// kept.
		this.mode = 0;
		this.messages.clear();
		this.row2 = null;
		this.row1 = null;
		this.label2 = null;
		this.label1 = null;
		this.input2 = null;
		this.input1 = null;
		this.table = null;
		this.dialog = null;
		System.gc();
	}

	public void clearMessages() { 
		this.messages.clear();
	}

	public void showDialog() {
		// Slot 0 becomes recNo.
		show( 0 );
	}
	    	
	@Override
	public void onCancel(DialogInterface arg0) {
		// In mode 1 a cancel puts both defaults back. Mode 2 restores only secondText, the
		// prefilled input value, because entry 0 held the prompt.
		switch (mode) {
		case 1: 
			this.clearMessages();
			this.addMessage(text);
			this.addMessage(secondText);
			break;
		case 2:		
			this.clearMessages();
			this.addMessage( secondText );
			break;
		case 4:
		case 5:	
		case 6:
			// Modes 4 to 6 reset, so mode drops back to 0 for the next dialog.
			this.reset();
		}
		// Cancel and click both end with awaitingAnswer false, then endModal.
		this.setAwaitingAnswer(false);
		AdvmRunner.endModal(game);
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which) {
    	AdvmRunner runner = advmActivity.runner;
		switch (mode) {
		case 1:// user input
			this.clearMessages();
			// BUTTON1 is the OK button added with setButton. An empty field falls back to its
			// default, so a blank first field with "B" in the second gives [text, "B"].
			if (which == DialogInterface.BUTTON1) {
				String str1 = this.input1.getText().toString();				
				String str2 = this.input2.getText().toString();				
				this.addMessage( ( str1.equals("") ) ? text: str1 );
				this.addMessage( ( str2.equals("") ) ? secondText: str2 );
			}
			else {
				this.addMessage(text);
				this.addMessage(secondText);
			}
			break;
		case 2:		// text input
			this.clearMessages();
			if (which == DialogInterface.BUTTON1) {
				// OK returns the typed text even when it is empty; the other button returns the
				// prefilled secondText.
				this.addMessage( this.input1.getText().toString() );
			}
			else {
				this.addMessage(secondText);
			}
			break;
		case 3:
 			if (which == DialogInterface.BUTTON1) {
 				this.requestExit();
 			}
 			break;
		case 4:
			this.reset();
			break;
		case 5:
			// reset runs first but keeps recNo and saveScreen, which the save below still needs.
			this.reset();
			// On OK, kidoku and system data are saved, then the user data goes to slot recNo and
			// to slot 0. The list row recNo-1 is refreshed and selected, so slot 3 refreshes row
			// 2.
			if (which == DialogInterface.BUTTON1) {
				runner.saveKidokuData();									// 既読保存
				runner.saveSystemData();											// システム保存
				// Flag bit 4000 is true only while the two user saves run.
				runner.setFlagBit(4000, true);
				runner.saveUserData(this.recNo);							// ユーザ保存
				runner.saveUserData(0);								// 上書き保存も実行(slot0)
				runner.setFlagBit(4000, false);
				((advmSave)this.saveScreen).refreshSlot(recNo-1);
				((advmSave)this.saveScreen).setRecno(recNo); 		// select save slot.
			}
			break;
		case 7:	
			this.clearMessages();
			if (which == DialogInterface.BUTTON1) {
				// The caller reads the answer back as entry 0: "retry" or "finish".
				this.addMessage("retry");
			}
			else {
				this.addMessage("finish");
				this.requestExit();
			}
			break;
		case 100:	// error message
		case 102:	// SDC error message
			this.requestExit();
			break;
		case 101:
			// Mode 101 closes the activity directly instead of setting exitRequested.
			activity.finish();
			break;
		}	
		this.setAwaitingAnswer(false);
		AdvmRunner.endModal(game);
	}
}
