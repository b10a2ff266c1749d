/*
 * Plain holder for a named entry within a named pack, located by offset and length.
 */
package be.landavik.advm;

public class SaveSlot {
	public String packName, name;
	public int offset, length;
	
	public SaveSlot() {
		packName = null;
		name = null;
		offset = 0;
		length = 0;
	}
	
	public SaveSlot(String packName, String name, int offset, int length) {
		this.packName = packName;
		this.name = name;
		this.offset = offset;
		this.length = length;
	}
}
