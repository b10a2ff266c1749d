/*
 * Serializable record of one VM snapshot: a timestamp, name strings, a version number and
 * fixed-size arrays of short registers, byte flags and strings. toString produces a labelled dump
 * that shows the array sizes rather than their contents.
 */
package be.landavik.advm.save;

import java.io.Serializable;

/**
 * Advm
 * For serialize.
 */
public class SysData implements Serializable {
    private static final long serialVersionUID = 1L;
    public long time;
    public String save_time;
    public String jar_name;
    public String vm_name;
    public long vm_ver;
    public short[] vm_regs;
    public byte[] vm_flgs;
    public String[] vm_strs;
    /**
     * Every field starts non-null: strings are empty and the arrays are sized 1024, 640 and 32.
     */
    public SysData() {
        time = 0L;
        save_time = "";
        jar_name = "";
        vm_name = "";
        vm_ver = 0L;
        vm_regs = new short[1024];
        vm_flgs = new byte[640];
        vm_strs = new String[32];
        // Fills each of the 32 slots with an empty string, so no slot is left null after
        // construction.
        for (int i = 0; i < vm_strs.length; i++)
            vm_strs[i] = "";
    }
    @Override
    public String toString() {
        return "--- class userSys ---\n"
            + "long     serialVersionUID   " + serialVersionUID + "\n"
            + "long     time               " + time + "\n"
            + "String   save_time          " + save_time + "\n"
        	+ "String\t  jar_name           " + jar_name + "\n"
            + "String   vm_name            " + vm_name + "\n"
            + "long     vm_ver             0x" + Long.toHexString(vm_ver) + "\n"
            + "short[]  vm_regs[" + vm_regs.length + "]" + "\n"
            + "byte[]   vm_flgs[" + vm_flgs.length + "]" + "\n"
            + "String[] vm_strs[" + vm_strs.length + "]" + "\n";
    }
}
