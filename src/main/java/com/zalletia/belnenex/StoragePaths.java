/*
 * Holds the external storage root's absolute path, computed once when the class loads.
 */
package com.zalletia.belnenex;

import android.os.Environment;

public class StoragePaths {
	
	public final static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
}
