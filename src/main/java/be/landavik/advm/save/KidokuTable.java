/*
 * Holds a serializable Hashtable mapping String keys to VmStateEntry values, and toString renders
 * them as a labelled text dump.
 */
package be.landavik.advm.save;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Advm
 * For serialize.
 */
public class KidokuTable implements Serializable {
    private static final long serialVersionUID = 1L;
    public Hashtable kidoku_tbl;
    
    public KidokuTable() {
        kidoku_tbl = new Hashtable(0);
    }
    @Override
    public String toString() {
        // The header shows the entry count. For an empty table the loop adds nothing, so only this
        // header line is returned.
        String p = "--- class userKidoku (" + kidoku_tbl.size() + ") ---\n";
        VmStateEntry e;
        for (Enumeration i = kidoku_tbl.keys(); i.hasMoreElements();) {
        	String k;
            // Each value is cast to VmStateEntry, so any other stored type throws
            // ClassCastException here.
            e = (VmStateEntry) kidoku_tbl.get(k = ((String) i.nextElement()));
            p += "[" + k + "]\n"
            + "long    serialVersionUID   " + serialVersionUID + "\n"
            + "String  vm_name            " + e.vm_name + "\n" 
            + "long    vm_ver             0x" + Long.toHexString(e.vm_ver) + "\n" 
            + "short   flg_cnt            " + e.flg_cnt + "\n" 
            + "byte[]  flgs[" + e.flagCount() + "]" + "\n";
        }
        return p;
    }
}
