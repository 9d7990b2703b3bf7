package com.fenlevo.android.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Reports the free bytes on the external storage root, or 0 if StatFs throws.
 */
public class StorageUtils {
	public static long getAvailableStorage() {
	    String root = Environment.getExternalStorageDirectory().toString();
	    StatFs stat = null;
	    
	    long availableSpace = 0;
	    
	    try {
		    stat = new StatFs(root);
		    
		    // Casting to long before multiplying avoids int overflow: 2,000,000 blocks of 4096
		    // bytes is about 8.2e9.
		    availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	    } catch(RuntimeException e) {}
	    
	    return availableSpace;
	}
}
