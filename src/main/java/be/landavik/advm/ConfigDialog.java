/*
 * Builds and shows one of two settings dialogs on demand. Mode 0 edits three display options held
 * in engine.sysData.vm_regs[900..902] through spinners; mode 1 edits three sound volumes from
 * engine.userSettings.snd_vol through seek bars. showDialog captures the current values before
 * building any views, so the OK, cancel and back handlers can compare against them. Volume bars
 * are applied live to engine.mediaPlayers while dragging: OK stores them, while cancel or back
 * restores the captured levels. Every close path drops the view references and clears the active
 * flag.
 */
package be.landavik.advm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.fandc.dragonsraid_trial.R;

public class ConfigDialog implements DialogInterface.OnCancelListener, SeekBar.OnSeekBarChangeListener,
		DialogInterface.OnClickListener {
	private AlertDialog dialog = null;
	/**
	 * This class only ever clears this flag, in onCancel and onClick after the dialog closes;
	 * setting it is left to setActive callers.
	 */
	private boolean active = false;
	private advmActivity activity = null;
	private GameState engine = null;
	/**
	 * Selects which dialog showDialog builds and which branch the listeners take: 0 is screen
	 * settings, 1 is sound settings, and any other value builds nothing.
	 */
	private int mode = 0;

	private TableLayout layout;
	
	//sound
	private SeekBar bgmBar, seBar, voiceBar;
	/**
	 * Volumes captured when the sound dialog opens, on the bars' 0-100 scale; used to restore the
	 * players on cancel and to detect which bars changed on OK.
	 */
	private int bgmVolume, seVolume, voiceVolume;
	private TextView bgmLabel, seLabel, voiceLabel;
	private TableRow bgmRow, seRow, voiceRow;
	
	//screen
	private Spinner speedSpinner, pageSpinner, skipSpinner;
	private ArrayAdapter speedAdapter, pageAdapter, skipAdapter;
	/**
	 * Spinner positions read from vm_regs when the screen dialog opens; each is an index into the
	 * matching adapter's option array.
	 */
	private int speedIndex, pageIndex, skipIndex;
	private TextView speedLabel, pageLabel, skipLabel;
	private TableRow speedRow, pageRow, skipRow;

	public ConfigDialog(advmActivity a, GameState e) {
		activity = a;
		engine = e;
	}

	/**
	 * Maps a 0-100 slider value to the 0.0-1.0 gain that MediaPlayer.setVolume takes, using the
	 * same gain on both channels; for example 75 becomes 0.75f. type indexes mediaPlayers in
	 * snd_vol order: 0 BGM, 1 effects, 2 voice.
	 */
	private void setVolume(int type, int volume) {
		float vol = volume / 100.0f;
		engine.mediaPlayers[type].setVolume(vol, vol);
	}

	/**
	 * Clears the dialog, the layout and the sound-dialog widgets; the screen-dialog spinners and
	 * adapters keep their references until the next showDialog replaces them.
	 */
	private void releaseViews() {
		bgmBar = null;
		seBar = null;
		voiceBar = null;
		
		dialog = null;
		layout = null;
		
		bgmRow = null;
		seRow = null;
		voiceRow = null;
		
		bgmLabel = null;
		seLabel = null;
		voiceLabel = null;
		
		System.gc();
	}
	
	/**
	 * Each call builds and shows a new dialog. mode is stored first so the listeners later take
	 * the matching branch. Any exception while building is logged, and the dialog is then never
	 * shown.
	 */
	public void showDialog(int mode) {
		this.mode = mode;
		
		switch(this.mode) {
			case 0:
				try {
					// Each stored value is used directly as a spinner position, so it must lie
					// inside the matching list: 3 entries for speed, 6 for page, 2 for skip.
					speedIndex = engine.sysData.vm_regs[900];
					pageIndex = engine.sysData.vm_regs[901];
					skipIndex = engine.sysData.vm_regs[902];
					
					dialog = new AlertDialog.Builder(activity).create();
					dialog.setTitle("画面設定");
					
					layout = new TableLayout(activity);
					
					speedLabel = new TextView(activity);
					speedLabel.setText("文字速度");
					pageLabel = new TextView(activity);
					pageLabel.setText("ページ送り");
					skipLabel = new TextView(activity);
					skipLabel.setText("スキップ");
					
					speedSpinner = new Spinner(activity);
					pageSpinner = new Spinner(activity);
					skipSpinner = new Spinner(activity);
					
					// An option's array position is the value saved back to vm_regs, so a stored 2
					// selects the third text-speed entry.
					speedAdapter = new ArrayAdapter<String>(activity, R.layout.list_text,
						new String[] { "普通", "早い", "一括表示" });
					speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					pageAdapter = new ArrayAdapter<String>(activity, R.layout.list_text,
						new String[] { "しない", "1秒", "2秒", "3秒", "4秒", "5秒" });
					pageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
					skipAdapter = new ArrayAdapter<String>(activity, R.layout.list_text,
						new String[] { "既読のみ", "全て" });
					skipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
					speedSpinner.setAdapter(speedAdapter);
					pageSpinner.setAdapter(pageAdapter);
					skipSpinner.setAdapter(skipAdapter);
					
					// Selection is set after setAdapter because the spinner has no items to select
					// before then.
					speedSpinner.setSelection(speedIndex);
					pageSpinner.setSelection(pageIndex);
					skipSpinner.setSelection(skipIndex);

					speedRow = new TableRow(activity);
					speedRow.setLayoutParams(new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					speedRow.setGravity(Gravity.CENTER);
					speedRow.addView(speedLabel);
					speedRow.addView(speedSpinner);
					speedRow.setPadding(0, 5, 0, 0);
					
					pageRow = new TableRow(activity);
					pageRow.setLayoutParams(new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					pageRow.setGravity(Gravity.CENTER);
					pageRow.addView(pageLabel);
					pageRow.addView(pageSpinner);
					
					skipRow = new TableRow(activity);
					skipRow.setLayoutParams(new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					skipRow.setGravity(Gravity.CENTER);
					skipRow.addView(skipLabel);
					skipRow.addView(skipSpinner);
					
					layout.addView(speedRow);
					layout.addView(pageRow);
					layout.addView(skipRow);

					dialog.setView(layout);
					// Both buttons report to onClick. OK arrives as BUTTON1, which onClick checks
					// to decide whether to save.
					dialog.setButton("OK", this);
					dialog.setButton2("cancel", this);
					// A back press closes through onCancel rather than onClick, so onCancel must
					// also undo any live volume changes.
					dialog.setCancelable(true);
					dialog.setOnCancelListener(this);
					dialog.show();
				} catch(Exception e) {
					DebugLog.log(e);
				}
				break;
				
			case 1:
				try {
					// snd_vol holds levels in BGM, effects, voice order; they become the bars'
					// starting positions and the restore values.
					bgmVolume = engine.userSettings.snd_vol[0];
					seVolume = engine.userSettings.snd_vol[1];
					voiceVolume = engine.userSettings.snd_vol[2];
					
					dialog = new AlertDialog.Builder(activity).create();
					dialog.setTitle("サウンド設定");
					
					layout = new TableLayout(activity);

					bgmLabel = new TextView(activity);
					bgmLabel.setText("ＢＧＭ");
					bgmLabel.setGravity(Gravity.CENTER);
					bgmLabel.setPadding(0, 0, 20, 0);
					
					seLabel = new TextView(activity);
					seLabel.setText("効果音");
					seLabel.setGravity(Gravity.CENTER);
					seLabel.setPadding(0, 0, 20, 0);

					voiceLabel = new TextView(activity);
					voiceLabel.setText("ボイス");
					voiceLabel.setGravity(Gravity.CENTER);
					voiceLabel.setPadding(0, 0, 20, 0);

					bgmBar = new SeekBar(activity);
					bgmBar.setLayoutParams(new TableRow.LayoutParams(300, LayoutParams.WRAP_CONTENT));
					// A maximum of 100 matches the division by 100 in setVolume.
					bgmBar.setMax(100);
					// The progress is set before the listener is attached, so this initial value
					// does not fire onProgressChanged.
					bgmBar.setProgress(bgmVolume);
					bgmBar.setOnSeekBarChangeListener(this);
					
					seBar = new SeekBar(activity);
					seBar.setMax(100);
					seBar.setProgress(seVolume);
					seBar.setOnSeekBarChangeListener(this);
					
					voiceBar = new SeekBar(activity);
					voiceBar.setMax(100);
					voiceBar.setProgress(voiceVolume);
					voiceBar.setOnSeekBarChangeListener(this);
					
					bgmRow = new TableRow(activity);
					bgmRow.setGravity(Gravity.CENTER);
					bgmRow.addView(bgmLabel);
					bgmRow.addView(bgmBar);
					bgmRow.setPadding(10, 20, 10, 10);
					
					seRow = new TableRow(activity);
					seRow.setGravity(Gravity.CENTER);
					seRow.addView(seLabel);
					seRow.addView(seBar);
					seRow.setPadding(10, 10, 10, 10);
					
					voiceRow = new TableRow(activity);
					voiceRow.setGravity(Gravity.CENTER);
					voiceRow.addView(voiceLabel);
					voiceRow.addView(voiceBar);
					voiceRow.setPadding(10, 10, 10, 20);
					
					layout.addView(bgmRow);
					layout.addView(seRow);
					layout.addView(voiceRow);
					
					dialog.setView(layout);
					dialog.setButton("OK", this);
					dialog.setButton2("cancel", this);
					dialog.setCancelable(true);
					dialog.setOnCancelListener(this);
					dialog.show();
				} catch(Exception e) {
					DebugLog.log(e);
				}
				break;
				
			default:
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Runs when the dialog is closed by back. Screen choices are discarded. For sound, any bar
	 * moved from its opening value has its player reset to that value, because onProgressChanged
	 * already applied the moved level.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		switch(mode) {
			case 0:
				releaseViews();
				break;
			case 1:
				if(bgmBar.getProgress() != bgmVolume) {
					setVolume(0, bgmVolume);
				}
				if(seBar.getProgress() != seVolume) {
					setVolume(1, seVolume);
				}
				if(voiceBar.getProgress() != voiceVolume) {
					setVolume(2, voiceVolume);
				}
				releaseViews();
				break;
			default:
		}

		setActive(false);
	}

	/**
	 * Screen mode writes the spinner positions back only on OK. Sound mode on OK stores the
	 * changed bar values in snd_vol, since the players already play at those levels. On cancel it
	 * restores the opening levels, as onCancel does.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(mode) {
			case 0:
				if(which == DialogInterface.BUTTON1) {
					// The cast matches vm_regs' element type; positions here are at most 5, so no
					// value is lost.
					engine.sysData.vm_regs[900] = (short) speedSpinner.getSelectedItemPosition();
					engine.sysData.vm_regs[901] = (short) pageSpinner.getSelectedItemPosition();
					engine.sysData.vm_regs[902] = (short) skipSpinner.getSelectedItemPosition();
				}
				releaseViews();
				break;
			case 1:
				if(which == DialogInterface.BUTTON1) {
					if(bgmBar.getProgress() != bgmVolume) {
						// Only changed values are written, so an untouched bar leaves its snd_vol
						// entry as it was.
						engine.userSettings.snd_vol[0] = bgmBar.getProgress();
					}
					if(seBar.getProgress() != seVolume) {
						engine.userSettings.snd_vol[1] = seBar.getProgress();
					}
					if(voiceBar.getProgress() != voiceVolume) {
						engine.userSettings.snd_vol[2] = voiceBar.getProgress();
					}
				} else {
					if(bgmBar.getProgress() != bgmVolume) {
						setVolume(0, bgmVolume);
					}
					if(seBar.getProgress() != seVolume) {
						setVolume(1, seVolume);
					}
					if(voiceBar.getProgress() != voiceVolume) {
						setVolume(2, voiceVolume);
					}
				}
				releaseViews();
				break;
			default:
		}
		setActive(false);
	}

	/**
	 * Applies the level at once, so the sound can be heard while dragging; fromUser is ignored.
	 * Bars are matched against the three fields; after releaseViews those are null, so no bar
	 * matches.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar.equals(bgmBar)) {
			setVolume(0, progress);
		} else if(seekBar.equals(seBar)) {
			setVolume(1, progress);
		} else if(seekBar.equals(voiceBar)) {
			setVolume(2, progress);
		}
	}

	/**
	 * Nothing is needed here, because volume is applied continuously in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
