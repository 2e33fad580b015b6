package com.draritia.pppbase;

import java.util.HashMap;

/**
 * A file or folder to download, read from a dict of the toc's "files" or "folders" array. hash is
 * the MD5 hex of what url serves (for a folder, the zip of its contents).
 */
public class FileEntry {
	String fileName, url, hash;
	int size;

	/**
	 * fileName, url and hash stay null when their key is missing.
	 */
	FileEntry(HashMap<String, Object> dict) {
		fileName = (String) dict.get("fileName");
		url = (String) dict.get("url");
		hash = (String) dict.get("hash");
		// size is the expected byte count that download progress is measured against.
		size = Util.getInt(dict, "size");
	}
}
