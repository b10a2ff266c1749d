package be.landavik.advm;

/**
 * One row of the save list: the slot, whether it holds a save, its two lines (vm_strs 2 and 3)
 * and its save time.
 */
class SoundPlayer {
	public boolean saved;
	public int slot;
	public String line1, line2, saveTime;

	SoundPlayer(advmSave save, boolean saved, int slot, String line1, String line2, String saveTime) {
		this.saved = saved;
		this.slot = slot;
		this.line1 = line1;
		this.line2 = line2;
		this.saveTime = saveTime;
	}
}
