/*
 * Draws each save slot row as an image. The entry's line1 and line2 and then its save time,
 * right-aligned, go onto the shared save bitmap, and the drawn height is cropped into a per-row
 * bitmap. The constructor also makes a SaveObserver, keeps it on save and registers it, so a
 * data-set change notification rereads a slot.
 */
package be.landavik.advm;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

// --------- ListView用カスタムアダプタ ----------

class SaveListAdapter extends ArrayAdapter {
	final advmSave save;
	private List items;
	private LayoutInflater inflater;

	public SaveListAdapter(advmSave save, Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.save = save;
		this.items = objects;
		// Kept on save so its position can be set before a change is announced.
		save.observer = new SaveObserver(save);
		this.registerDataSetObserver( save.observer );
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(save.layoutId, null);
		}
		// Same 30-slot reuse as the log list: position 31 replaces the bitmap made for position 1.
		int slot = position % 30; 
		float y;
		save.engine.frameBitmaps[slot] = null;
		System.gc();
		// Colour 0 leaves the bitmap fully transparent, unlike the log list's opaque fill.
		save.bitmap.eraseColor(0);
		SoundPlayer si = (SoundPlayer) items.get(position);
		// Right-aligns si.saveTime. With x 10, width 600 and text width 120, left is 490.
		float left = save.margins.x + save.margins.width - save.engine.paintMain.measureText( si.saveTime );
		// Drawing starts at y 5; y then carries on through the three calls and ends as the crop
		// height.
		y = AdvmRunner.drawText3(save.engine, save.canvas, si.line1, save.margins, save.engine.logTextStyle, save.margins.x, 5, true, 1, true);
		y += AdvmRunner.drawText3(save.engine, save.canvas, si.line2, save.margins, save.engine.logTextStyle, save.margins.x, (int)y, true, 1, true);
		y += AdvmRunner.drawText3(save.engine, save.canvas, si.saveTime, save.margins, save.engine.logTextStyle, (int)left, (int)y, false, 0, false);
		save.engine.frameBitmaps[slot] = Bitmap.createBitmap(save.bitmap, 0, 0, 640, (int)y);
		ImageView iv = (ImageView)view.findViewWithTag("data");
		iv.setImageBitmap(save.engine.frameBitmaps[slot]);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		return view;
	}
}
