/*
 * Pairs a name with a bitmap; a new entry starts empty.
 */
package be.landavik.advm;

import android.graphics.Bitmap;

public class ImageEntry{
	// 名前
	public String		name;
	// 画像
	public Bitmap		bitmap;
	// コンストラクタ
	public ImageEntry()
	{
		name = "";
		bitmap = null;
	}
}
