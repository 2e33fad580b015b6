package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The links of one PDF, read from a dict of the toc's "versions" array. links holds one list per
 * 0-based page; each link has "rect" ("{{x,y},{w,h}}" in PDF units) and "targetUID" with an
 * optional 1-based "targetUIDPage", or "targetURI".
 */
public class VersionEntry {
	ArrayList<ArrayList<HashMap<String, Object>>> links;

	@SuppressWarnings("unchecked")
	VersionEntry(HashMap<String, Object> dict) {
		// links is null when the dict has no "links". The cast is unchecked, so wrong element
		// types fail only when read.
		links = (ArrayList<ArrayList<HashMap<String, Object>>>) dict.get("links");
	}
}
