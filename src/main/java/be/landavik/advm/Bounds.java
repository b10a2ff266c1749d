package be.landavik.advm;

/**
 * Rectangle given as origin plus size, so the right edge is x + width.
 */
public class Bounds {
	public int x, y;
	public int width, height;
	public int extra;

	public Bounds() {
	}

	public Bounds(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
