package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A chapter listing the uids of protocols and groups, read from a dict of the toc's "groups"
 * array or built for search results and favorites.
 */
public class GroupEntry {
	String title, iconPath;
	int textColor;
	ArrayList<Integer> uids;
	boolean restricted, dataStripped;

	@SuppressWarnings("unchecked")
	GroupEntry(HashMap<String, Object> dict) {
		title = (String) dict.get("title");
		iconPath = (String) dict.get("iconPath");
		textColor = dict.get("textColor") != null ? ((Number) dict.get("textColor")).intValue() : 0xFF000000;
		// The dict's own list is kept, so changes to uids show in the parsed toc.
		uids = dict.get("uids") != null ? (ArrayList<Integer>) dict.get("uids") : new ArrayList<>();
		restricted = Util.getBoolean(dict, "restricted");
		dataStripped = Util.getBoolean(dict, "dataStripped");
	}

	/**
	 * Keeps the given list itself; FavoritesFragment relies on that to show later changes.
	 * iconPath stays null and both flags false.
	 */
	GroupEntry(String title, int textColor, ArrayList<Integer> uids) {
		this.title = title;
		this.textColor = textColor;
		this.uids = uids;
	}
}
