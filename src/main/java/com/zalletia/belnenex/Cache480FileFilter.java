package com.zalletia.belnenex;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the image files of a folder that CacheServer handles for the 480 cache action.
 */
public class Cache480FileFilter implements FileFilter {
	public Cache480FileFilter(CacheServer server) {
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && !file.getName().startsWith(".")
				&& MimeTypes.getMimeType(file.getName()).startsWith("image/");
	}
}
