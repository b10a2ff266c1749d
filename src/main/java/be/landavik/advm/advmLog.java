/*
 * Log viewer built once from engine state and shown later. The constructor lays out a title and a
 * divider-free list fed by LogListAdapter with engine.logLines. show() then applies the script's
 * colours, refreshes the list and scrolls to the newest line. While focused, the view consumes
 * every key-down it gets and every touch that reaches it, so input does not pass to the game
 * behind it.
 */
package be.landavik.advm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.co.fandc.dragonsraid_trial.R;

/**
 * Overlay that lists engine.logLines under a title. It is placed at the screenBounds bounds and
 * starts invisible.
 */
public class advmLog extends TableLayout {
	Bitmap bitmap;
	Canvas canvas;
	GameState engine;
	
	private advmActivity activity;
	/**
	 * The class itself never changes this flag; only setActive does.
	 */
	private boolean active = false;
	
	private TextView titleView;
	private ListView listView;
	private LogListAdapter adapter;
	int layoutId;
	
	public advmLog(advmActivity a, GameState e) {
		super(a);

		activity = a;
		engine  = e;

		int offsetW = engine.screenBounds.x;
		int offsetH = engine.screenBounds.y;
		int sizeW = engine.screenBounds.width;
		int sizeH = engine.screenBounds.height;
		
		layoutId = R.layout.list_img;
		bitmap = engine.overlayBitmap;
		canvas = engine.canvasOverlay;
		
		titleView = new TextView(activity);
		titleView.setWidth(LayoutParams.FILL_PARENT);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		
		listView = new ListView(activity);
		// show() calls notifyDataSetChanged, so the list picks up lines added after construction.
		adapter = new LogListAdapter(this, activity, layoutId, engine.logLines);
		
		listView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		listView.setScrollingCacheEnabled(false);
		listView.setDividerHeight(0);
		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);
		
		setVisibility(TableLayout.INVISIBLE);
		setBackgroundColor(Color.WHITE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		addView(titleView);
		addView(listView);
		
		// Absolute placement at screenBounds makes the view cover exactly the game area; these
		// params only take effect inside an AbsoluteLayout parent.
		setLayoutParams(new AbsoluteLayout.LayoutParams(sizeW, sizeH, offsetW, offsetH));
		bringToFront();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean b) {
		active = b;
	}
	
	public void show() {
		// The script sets the title and colours after this view was built, so they are read here.
		// OR-ing with 0xff000000 forces full alpha. For example, 0x336699 becomes opaque
		// 0xff336699.
		titleView.setBackgroundColor(engine.logBgColor | 0xff000000);
		titleView.setTextColor(engine.logTitleColor | 0xff000000);
		titleView.setText(engine.logTitle);
		listView.setBackgroundColor(engine.logFrameColor | 0xff000000);
		adapter.notifyDataSetChanged();
		// Selecting the last index scrolls to the newest line; for an empty log the index is -1.
		listView.setSelection(engine.logLines.size() - 1);
		setVisibility(TableLayout.VISIBLE);
		requestFocus();
	}
	
	/**
	 * Consumes every key-down, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	/**
	 * super still processes the touch, and returning true keeps it from falling through to views
	 * behind.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
