package com.almevel.util;

import android.os.Environment;

import java.io.File;

public class Storage {

	/**
	 * The device's external storage directory (the SD card).
	 */
	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}
}
