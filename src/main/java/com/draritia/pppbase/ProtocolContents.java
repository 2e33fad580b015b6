/*
 * Turns a parsed toc dict into typed lookup tables: protocols and groups keyed by uid, files,
 * folders and versions keyed by fileName, and sections in document order, plus the set's top-level
 * values. dicts returns each array, or an empty list when the key is missing, so a missing array
 * just runs no loop.
 */
package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set's table of contents, built from the toc plist. Its lists are arrays of dicts whose keys
 * are the entry fields; a missing list leaves its collection empty.
 */
public class ProtocolContents {
	HashMap<Integer, ProtocolEntry> protocols = new HashMap<>();
	HashMap<Integer, GroupEntry> groups = new HashMap<>();
	GroupEntry group;
	ArrayList<ProtocolSection> sections = new ArrayList<>();
	HashMap<String, FileEntry> files = new HashMap<>(), folders = new HashMap<>();
	HashMap<String, VersionEntry> versions = new HashMap<>();
	ArrayList<String> alerts;
	String restrictedMD5, address;
	Object restrictedFiles;
	int minAppVersion, minSdkVersion;

	@SuppressWarnings("unchecked")
	ProtocolContents(HashMap<String, Object> toc) {
		for (HashMap<String, Object> d : dicts(toc, "protocols"))
			protocols.put((Integer) d.get("uid"), new ProtocolEntry(d));
		for (HashMap<String, Object> d : dicts(toc, "groups"))
			groups.put((Integer) d.get("uid"), new GroupEntry(d));
		// The top group is looked up by the uid under "group"; with no such key getInt gives 0,
		// and group is null unless a group has uid 0.
		group = groups.get(Util.getInt(toc, "group"));
		for (HashMap<String, Object> d : dicts(toc, "sections"))
			sections.add(new ProtocolSection(d));
		// A repeated fileName keeps the last entry, since HashMap.put replaces.
		for (HashMap<String, Object> d : dicts(toc, "files"))
			files.put((String) d.get("fileName"), new FileEntry(d));
		for (HashMap<String, Object> d : dicts(toc, "folders"))
			folders.put((String) d.get("fileName"), new FileEntry(d));
		for (HashMap<String, Object> d : dicts(toc, "versions"))
			versions.put((String) d.get("fileName"), new VersionEntry(d));
		// alerts stays null when the toc has none, unlike the collections above.
		alerts = (ArrayList<String>) toc.get("alerts");
		restrictedMD5 = (String) toc.get("restrictedMD5");
		address = (String) toc.get("address");
		restrictedFiles = toc.get("restrictedFiles");
		minAppVersion = Util.getInt(toc, "minAppVersion");
		minSdkVersion = Util.getInt(toc, "minSdkVersion");
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, Object>> dicts(HashMap<String, Object> toc, String key) {
		Object list = toc.get(key);
		return list != null ? (ArrayList<HashMap<String, Object>>) list : new ArrayList<>();
	}
}
