package be.landavik.advm;

/**
 * Rectangle given as origin plus size, so the right edge is left + width.
 */
public class Bounds {
	public int left, top;
	public int width, height;
	public int extra;
}
