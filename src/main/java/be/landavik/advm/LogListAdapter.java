/*
 * Draws each log entry string into an image for its list row. The shared advmLog bitmap is filled
 * with the log frame colour, the text is drawn onto it through AdvmRunner.drawText3, and the drawn
 * height is cropped into a per-row bitmap.
 */
package be.landavik.advm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

// --------- ListView用カスタムアダプタ ----------
class LogListAdapter extends ArrayAdapter {
	final advmLog log;
	private List items;
	private LayoutInflater inflater;

	public LogListAdapter(advmLog log, Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.log = log;
		this.items = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(this.log.layoutId, null);
		}
		// Rows share 30 slots in engine.frameBitmaps, so position 31 reuses slot 1 and replaces
		// the bitmap made for position 1.
		int slot = position % 30; 
		String item = (String) items.get(position);
		float y;
		this.log.engine.frameBitmaps[slot] = null;
		System.gc();
		// OR-ing 0xff000000 forces full alpha, so the background colour logFrameColor is always opaque.
		this.log.bitmap.eraseColor( log.engine.logFrameColor | 0xff000000 );
		// Text starts at logClipRect.x and y 0; the value returned becomes the crop height below.
		y = AdvmRunner.drawText3(log.engine, this.log.canvas, item, 
			this.log.engine.logClipRect,
			this.log.engine.logTextStyle, 
			this.log.engine.logClipRect.x,
			0,
			false,
			this.log.engine.logKinsokuMode, 
			false
		);
		// The crop is a fixed 640 wide, so log.bitmap must be at least 640 wide and y tall.
		this.log.engine.frameBitmaps[slot] = Bitmap.createBitmap(log.bitmap, 0, 0, 640, (int)y);
		view.setBackgroundColor( Color.WHITE ); 
		ImageView iv = (ImageView)view.findViewWithTag("data");
		iv.setImageBitmap(this.log.engine.frameBitmaps[slot]);
		return view;
	}
}
