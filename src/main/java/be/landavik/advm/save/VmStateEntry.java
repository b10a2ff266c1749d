/*
 * Serializable per-VM record pairing a name and version with a byte flag array whose length is
 * fixed at construction.
 */
package be.landavik.advm.save;

import java.io.Serializable;

/**
 * Advm
 * VM ごとの既読フラグ情報
 */
public class VmStateEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    public VmStateEntry(String vmName, long vmVer, short flgCnt, int flagSize) {
        vm_name = "";
        vm_name = vmName;
        vm_ver = vmVer;
        flg_cnt = flgCnt;
        flgs = new byte[flagSize];
    }
    public String vm_name;
    public long vm_ver;
    /** 保存するフラグ数 */
    public short flg_cnt;
    public byte[] flgs;
    /**
     * Returns the array length, which is set apart from flg_cnt and can differ from it.
     */
    public int flagCount() {
    	return flgs.length;
    }
}
