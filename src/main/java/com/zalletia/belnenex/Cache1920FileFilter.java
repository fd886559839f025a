package com.zalletia.belnenex;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the image files of a folder that CacheServer handles for the 1920 cache action.
 */
public class Cache1920FileFilter implements FileFilter {
	public Cache1920FileFilter(CacheServer server) {
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && !file.getName().startsWith(".")
				&& MimeTypes.getMimeType(file.getName()).startsWith("image/");
	}
}
