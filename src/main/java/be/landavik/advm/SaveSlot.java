package be.landavik.advm;

public class SaveSlot {
	public String title, message;
	public int index, level;
	
	/**
	 * Leaves both strings null and both numbers zero.
	 */
	public SaveSlot() {
		title = null;
		message = null;
		index = 0;
		level = 0;
	}
	
	public SaveSlot(String title, String message, int index, int level) {
		this.title = title;
		this.message = message; 
		this.index = index;
		this.level = level;
	}
}
