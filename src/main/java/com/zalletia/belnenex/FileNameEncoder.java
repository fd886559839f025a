package com.zalletia.belnenex;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a path for the box: UTF-8 percent-encoding of every byte except A-Z a-z 0-9 - _ . ~ and
 * '/' (a space becomes %20), so the path is one token of a message line.
 */
public class FileNameEncoder {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encode(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 15]);
			}
		}
		return sb.toString();
	}
}
