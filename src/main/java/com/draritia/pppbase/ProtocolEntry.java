package com.draritia.pppbase;

import java.util.HashMap;

/**
 * One PDF of a set, read from a dict of the toc's "protocols" array.
 */
public class ProtocolEntry {
	Integer uid;
	String fileName, name, iconPath;
	// Filled by text extraction; empty until then.
	String extractedText = "";
	int textColor;
	boolean restricted, dataStripped;

	ProtocolEntry(HashMap<String, Object> dict) {
		// A dict without "uid" leaves uid null, and a value of any other type throws
		// ClassCastException.
		uid = (Integer) dict.get("uid");
		fileName = (String) dict.get("fileName");
		name = (String) dict.get("name");
		iconPath = (String) dict.get("iconPath");
		// Colours are ARGB; a value written unsigned arrives as a Long. Missing means opaque black.
		textColor = dict.get("textColor") != null ? ((Number) dict.get("textColor")).intValue() : 0xFF000000;
		restricted = Util.getBoolean(dict, "restricted");
		dataStripped = Util.getBoolean(dict, "dataStripped");
	}
}
