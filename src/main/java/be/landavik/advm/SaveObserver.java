package be.landavik.advm;

import android.database.DataSetObserver;
import be.landavik.advm.save.SysData;

class SaveObserver extends DataSetObserver {
	final advmSave save;
	private int position = 0;
	public SaveObserver(advmSave save) { 
		super(); 
		this.save = save;
	}
	public void setPosition( int pos ) { this.position = pos; }
	@Override
	public void onChanged () {
		SoundPlayer row = (SoundPlayer) save.items.get(position);
		SysData saveData = save.runner.readUserData( row.slot );
		// On a data-set change, rereads the save data for the row at position and replaces that
		// row with a new SoundPlayer built from vm_strs entries 2 and 3 and save_time.
		save.items.set( position, new SoundPlayer( save, true, row.slot, saveData.vm_strs[2], saveData.vm_strs[3], saveData.save_time ) );
	}
}
