package be.landavik.advm;

/**
 * Text style of the text window (engine.textStyle) or of the log (engine.logTextStyle). Colours are
 * 0xRRGGBB; bit 0x10 of flags draws a shadow.
 */
public class SceneState {
	public int textColor, shadowColor;
	public int letterSpacing, lineSpacing;
	public int flags;
}
