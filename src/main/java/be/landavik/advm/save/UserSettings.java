/*
 * Serializable user preferences: a ten-byte flag array, three volume levels, a name and a
 * modification time.
 */
package be.landavik.advm.save;

import java.io.Serializable;

/**
 * Advm
 * For saving.
 */
public class UserSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public UserSettings() {
        snd_vol = new int[3];
        // All three volume slots start at 50.
        for (int i = 0; i < snd_vol.length; i++) {
			snd_vol[i] = 50;
		}
        save_flgs = new byte[10];
        use_name = "";
        use_lastmodified = 0L;
    }

    public byte[] save_flgs;
    public int[] snd_vol;
    /** default "" */
    public String use_name;
    public long use_lastmodified;

    @Override
    public String toString() {
    	// Reads snd_vol indexes 0 to 2 directly and labels them bgm, se and voice, so the array
    	// must hold at least three entries.
    	return "--- class userSys ---\n"
    			+ "long    serialVersionUID   " + serialVersionUID + "\n"
    			+ "int     bgm vol            " + snd_vol[0] + "\n"
    			+ "int     se vol             " + snd_vol[1] + "\n"
    			+ "int     voice vol          " + snd_vol[2] + "\n"
    			+ "String\t use_name           " + use_name + "\n"
    	        + "long    use_lastmodified   " + use_lastmodified + "\n";
    }
}
