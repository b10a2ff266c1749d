package be.landavik.advm;

/**
 * CALL_LOADANIMATION's request to the UI thread. getPlayResult() is 0 until the UI thread has
 * handled it, then 1 when the frame sheet loaded and -1 when it failed.
 */
public class VideoPlayer {
	public int slot;
	public String name;
	public int frameWidth, frameHeight;
	private volatile int playResult = 0;

	public VideoPlayer(int frameWidth, int frameHeight, int slot, String name) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.slot = slot;
		this.name = name;
	}

	public void setResult(int result) {
		playResult = result;
	}

	public int getPlayResult() {
		return playResult;
	}
}
