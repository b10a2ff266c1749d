/*
 * Save and load slot picker shown over the game area. setMode rebuilds the list for mode 0 (save)
 * or mode 1 (load), reading slots 1 to 8 through runner.readUserData and wrapping each as a
 * SoundPlayer entry flagged by userSettings.save_flgs. Tapping a row does one of four things:
 * saves at once, asks for confirmation through the console dialog, starts a load by posting
 * message 10 to the activity handler, or reports an empty slot. recno records the chosen slot and
 * is reset to -1 on each setMode.
 */
package be.landavik.advm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Vector;

import jp.co.fandc.dragonsraid_trial.R;
import be.landavik.advm.save.SysData;

public class advmSave extends TableLayout implements AdapterView.OnItemClickListener {
	Bitmap bitmap;
	Canvas canvas;
	GameState engine;
	private advmActivity activity;
	AdvmRunner runner;
	SaveObserver observer;
	Bounds margins;
	Vector items;
	int layoutId;
	
	private boolean active = false;
	private int recno = -1;
	private int mode;
	
	private DialogController controller;
	private SaveListAdapter adapter;
	private TextView messageView;
	private ListView listView;
	
	public advmSave(advmActivity a, GameState e, AdvmRunner r) {
		super(a);
		
		activity = a;
		engine = e;
		runner = r;
		controller = runner.console;
		
		layoutId = R.layout.list_img;
		
		int originX = engine.screenBounds.x;
		int originY = engine.screenBounds.y;
		int width = engine.screenBounds.width;
		int height = engine.screenBounds.height;
		
		items = new Vector(0);
		margins =  new Bounds(20, 0, width - 40, 0);
		
		messageView = new TextView(activity);
		messageView.setWidth(width);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		messageView.setGravity(Gravity.CENTER);
		
		listView = new ListView(activity);
		listView.setLayoutParams(new TableLayout.LayoutParams(width, height));
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);
		
		setVisibility(TableLayout.INVISIBLE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		addView(messageView);
		addView(listView);
		
		setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, originX, originY));
		bringToFront();
	}

	/**
	 * Sets the console controller's mode and posts message 0 carrying it and the slot to the
	 * activity handler; the dialog opens when the handler processes that message.
	 */
	private void showDialog(int slot, int mode) {
		Message msg = new Message();
		
		controller.setMode(mode);
		msg.what = 0;
		msg.obj = new GameMessage(activity, engine, 0, controller, slot);
		activity.handler.sendMessage(msg);
	}
	
	/**
	 * Queues message 10, and the load happens when the handler processes it; onItemClick sets
	 * recno before calling this.
	 */
	private void performLoad() {
		Message load = new Message();

		load.what = 10;
		load.obj = new GameMessage(activity, engine, 10);
		activity.handler.sendMessage(load);
	}
	
	/**
	 * Each call rebuilds the entries and creates a new adapter, so the list always reflects the
	 * current save data when shown.
	 */
	public void setMode(int m) {
		mode = m;
		setRecno(-1);
		// The script sets the colours after this view was built, so they are read here.
		messageView.setBackgroundColor(engine.logBgColor | 0xff000000);
		messageView.setTextColor(engine.logTitleColor | 0xff000000);
		setBackgroundColor(engine.logFrameColor | 0xff000000);
		
		switch(mode) {
			case 0:
				messageView.setText("セーブします\nデータにタッチして選択して下さい");
				break;
			case 1:
				messageView.setText("ロードします\nデータにタッチして選択して下さい");
				break;
		}
		
		bitmap = engine.overlayBitmap;
		canvas = engine.canvasOverlay;
		
		items.clear();

		// Only slots 1 to 8 are listed; slot 0 is written alongside the chosen slot on every save.
		// A save_flgs value of 1 marks a slot as occupied.
		for(int i = 1; i < 9; i++) {
			SysData tab = runner.readUserData(i);
			items.add(new SoundPlayer(this, engine.userSettings.save_flgs[i] == 1,
				i, tab.vm_strs[2], tab.vm_strs[3], tab.save_time));
		}

		adapter = new SaveListAdapter(this, activity, layoutId, items);
		listView.setAdapter(adapter);
		setVisibility(TableLayout.VISIBLE);
		requestFocus();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean a) {
		active = a;
	}

	public int getRecno() {
		return recno;
	}
	
	public void setRecno(int r) {
		recno = r;
	}
	
	/**
	 * Tells observer which row changed, then redraws the list so the new save shows.
	 */
	public void refreshSlot(int i) {
		observer.setPosition(i);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * After this call, setMode must run again before refreshSlot can be used, since adapter is
	 * null.
	 */
	public void clearAdapter() {
		listView.setAdapter(null);
		adapter = null;
	}
	
	/**
	 * index is the list row and item.slot the save slot; rows map to slots 1 to 8, so row 0 is
	 * slot 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		SoundPlayer item = (SoundPlayer) items.get(index);
		
		switch(mode) {
			case 0:
				if(item.saved) {
					controller.clearMessages();
					controller.addMessage("セーブデータが存在します。");
					controller.addMessage("上書きしてもよろしいですか？");

					controller.setSaveScreen(this);
					// An occupied slot is not written here; the console dialog in mode 5 asks
					// first.
					showDialog(item.slot, 5);
				} else {
					// Read-state and system data are saved first; flag 4000 is then set only for
					// the span of the two saveUserData calls.
					runner.saveKidokuData();
					runner.saveSystemData();
					
					runner.setFlagBit(4000, true);
					runner.saveUserData(item.slot);
					runner.saveUserData(0);
					runner.setFlagBit(4000, false);

					refreshSlot(index);
					setRecno(item.slot);
				}
				break;

			case 1:
				if(item.saved) {
					setRecno(item.slot);
					// Clears the active screen to opaque black before the load is queued.
					engine.screenBitmaps[engine.activeScreen].eraseColor(0xff000000);
					runner.clearDraw();

					performLoad();
				} else {
					controller.clearMessages();
					controller.addMessage("セーブデータがありません。");
					
					// An empty slot in load mode shows a mode 4 dialog with the no-data message
					// instead of loading.
					showDialog(item.slot, 4);
				}
				break;
		}
	}
	
	/**
	 * Consumes every key-down while focused.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
