package com.draritia.pppbase;

import java.util.HashMap;

/**
 * A section of a set, read from a dict of the toc's "sections" array.
 */
public class ProtocolSection {
	boolean restricted, dataStripped;

	ProtocolSection(HashMap<String, Object> dict) {
		// A missing key reads as false.
		restricted = Util.getBoolean(dict, "restricted");
		dataStripped = Util.getBoolean(dict, "dataStripped");
	}
}
