package com.zalletia.belnenex;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME type of a file from its extension. Never null: an unknown type is the one token UNKNOWN,
 * since the type is a field of the "Open <path> <mime>" message.
 */
public class MimeTypes {
	private static final String UNKNOWN = "*/*";
	private static final HashMap<String, String> TYPES = new HashMap<String, String>();

	static {
		String[][] table = {
				{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
				{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" },
				{ "m4a", "audio/mp4" }, { "aac", "audio/aac" }, { "flac", "audio/flac" },
				{ "wma", "audio/x-ms-wma" }, { "amr", "audio/amr" }, { "mid", "audio/midi" },
				{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "mkv", "video/x-matroska" },
				{ "avi", "video/x-msvideo" }, { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" },
				{ "flv", "video/x-flv" }, { "ts", "video/mp2t" }, { "rmvb", "video/vnd.rn-realvideo" },
				{ "m4v", "video/mp4" }, { "webm", "video/webm" }, { "mpg", "video/mpeg" },
				{ "mpeg", "video/mpeg" },
				{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" },
				{ "c", "text/x-c" }, { "cpp", "text/x-c++" }, { "cs", "text/plain" },
				{ "pdf", "application/pdf" }, { "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" },
				{ "apk", "application/vnd.android.package-archive" } };
		for (String[] row : table) {
			TYPES.put(row[0], row[1]);
		}
	}

	public static String getMimeType(String path) {
		if (path == null) {
			return UNKNOWN;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return UNKNOWN;
		}
		String type = TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type == null ? UNKNOWN : type;
	}
}
