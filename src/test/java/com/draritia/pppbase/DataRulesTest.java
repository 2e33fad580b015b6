/*
 * Checks the data rules beneath the screens directly: the saved state read back and reset, a
 * protocol set's dict round trip and sort order, the update check with its logged alerts, and the
 * data path. dict() builds a set's map with a fixed ID, county and category and one date entry,
 * and set() wraps that in a ProtocolSet, so each case names only the keys it changes. Each test
 * launches the main screen first so DataManager and Util have an instance to work with, and all
 * run with no active network.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.draritia.PPPThurstonCountyMedicOne.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// The rules the jobs rest on: the saved state, and a protocol set's dict, order, update check and path.
public class DataRulesTest extends AppHarness {

	// Starts run offline, so no index refresh replaces what a start has read.
	@Before
	public void offline() {
		// A null active network makes the connectivity manager report no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A set's dict as the index and state.plist hold it; date, effectiveDate and directory go in its date entry. */
	private static HashMap<String, Object> dict(Object... pairs) {
		// The defaults are written first, so any pair with the same key overrides them.
		HashMap<String, Object> dict = new HashMap<>(), dates = new HashMap<>();
		dict.put("ID", 900);
		dict.put("county", "Sample County");
		dict.put("category", "ALS");
		dates.put("date", "2024-03-01");
		// Pairs are read two at a time; an odd count throws on the last key, and a key that isn't
		// a String throws on the cast.
		for (int i = 0; i < pairs.length; i += 2)
			(List.of("date", "effectiveDate", "directory").contains(pairs[i]) ? dates : dict).put((String) pairs[i], pairs[i + 1]);
		// The dates map becomes the only element of a mutable list under the date key.
		dict.put("date", new ArrayList<>(List.of(dates)));
		return dict;
	}

	private static ProtocolSet set(Object... pairs) {
		return new ProtocolSet(dict(pairs));
	}

	@Test
	public void savedStateIsReadBackByTheNextStartAndCorruptStateIsReset() throws Exception {
		launch();
		DataManager dm = DataManager.getInstance();
		// Every saved field is given a value other than its default so each must survive the file.
		ProtocolSet saved = set("pk", 1001, "downloaded", true, "skipLogging", true, "storageLocation", 1, "ignoredMessages", new ArrayList<>(List.of("p3")));
		dm.getProtocolSets().add(saved);
		HashMap<String, Object> message = new HashMap<>(), nested = new HashMap<>();
		nested.put("shown", false);
		nested.put("empty", new ArrayList<>());
		message.put("date", "2099-01-01");
		message.put("expiredate", "2099-12-31");
		// The message map mixes the value kinds the plist has to keep: text with markup
		// characters, quotes, a newline and leading spaces, a list, a negative int, a long past
		// the int range, a double, and a nested dict with a false flag and an empty list.
		message.put("message", "Dose <5 mg> & \"repeat\"\n  once");
		message.put("platforms", new ArrayList<>(List.of("android", "ios")));
		message.put("minVersionCodeForAndroid", -3);
		message.put("bytes", 5000000000L);
		message.put("ratio", 2.5);
		message.put("nested", nested);
		dm.messages = new ArrayList<>(List.of(message));
		dm.categories = new ArrayList<>(List.of("ALS", "BLS"));
		dm.osReported = dm.showUserAccount = true;
		dm.setIgnored(7, "msg", true, false);
		dm.save();

		launch();
		DataManager next = DataManager.getInstance();
		// A new DataManager proves the second start read everything back from the file rather than
		// reusing the object.
		assertNotSame(dm, next);
		assertEquals(dm.messages, next.messages);
		assertEquals(dm.categories, next.categories);
		assertTrue(next.osReported && next.showUserAccount && next.isIgnored(7, "msg"));
		assertEquals(1, next.getProtocolSets().size());
		// Comparing toMap output checks every key of the set, not just that one set came back.
		assertEquals(saved.toMap(), next.getProtocolSets().get(0).toMap());

		// An interrupted write leaves a broken file: the start reports it and writes the defaults.
		File state = Util.getFile("state.plist", Util.StorageLocation.Internal);
		// The file is cut off inside the chosen integer, so it is not well-formed XML.
		Files.write(state.toPath(), "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>chosen</key><integer>3".getBytes(StandardCharsets.UTF_8));
		launch();
		StringBuilder shown = new StringBuilder();
		// Every dialog shown during the test is searched, since the reset message may not be the
		// latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown.append(texts(d.getWindow().getDecorView()));
		assertTrue(shown.toString(), shown.toString().contains("State is corrupted. Resetting app data."));
		assertFalse(shown.toString().contains("Unable to reset"));
		assertTrue(DataManager.getInstance().getProtocolSets().isEmpty());
		PropertyListHandler reset = new PropertyListHandler(null);
		// The rewritten file must parse and carry the default chosen value of -1.
		assertTrue(reset.parse(state));
		assertEquals(-1, reset.root.get("chosen"));
	}

	@Test
	public void setDictRoundTripsAndSetsSortByCategoryListThenCountyThenDate() {
		launch();
		// A value is given for every key so that a key dropped by either the constructor or toMap
		// breaks the equality below.
		HashMap<String, Object> d = dict("pk", 1001, "directory", "sets/x", "effectiveDate", "2024-03-15", "display", "Sample",
				"agency", true, "offline", true, "invisible", true, "customBundleID", "org.example", "offlineReason", "Down",
				"updateInformation", "New", "totalSize", 5, "pubLevel", 2, "acknowledgmentSetID", 501, "majorVersion", "1",
				"minorVersion", "2", "revisionVersion", "0", "discontinued", true, "isOutdated", true, "downloaded", true,
				"downloadedToc", true, "updateAvailable", true, "receiptAcknowledgedDate", "2024-03-01", "hasRestrictedData", true,
				"hasRestrictedMD5", true, "isDataStripped", true, "skipLogging", true, "storageLocation", 2,
				"ignoredMessages", new ArrayList<>(List.of("p3")));
		@SuppressWarnings("unchecked")
		ProtocolSet copy = new ProtocolSet((HashMap<String, Object>) new ProtocolSet(d).toMap());
		assertEquals(d, copy.toMap());
		assertTrue(copy.skipLogging);
		// storageLocation 2 reads back as External.
		assertEquals(Util.StorageLocation.External, copy.storageLocation);

		// The category list's order decides first, so BLS sorts before ALS here.
		DataManager.getInstance().categories = new ArrayList<>(List.of("BLS", "ALS"));
		ProtocolSet unknown = set("category", "CCT"), bls = set("category", "BLS", "county", "Zeta"),
				beta = set("county", "Beta", "date", "2024-01-01"), alphaLate = set("county", "Alpha", "date", "2024-05-01"),
				alphaEarly = set("county", "Alpha", "date", "2024-02-01");
		List<ProtocolSet> sets = new ArrayList<>(List.of(beta, alphaLate, bls, alphaEarly, unknown));
		Collections.sort(sets);
		// A category absent from the list (CCT) sorts first, then BLS, then the ALS sets by
		// county, Alpha before Beta, and the two Alpha sets by date, earlier first.
		assertEquals(List.of(unknown, bls, alphaEarly, alphaLate, beta), sets);
	}

	private static int logged(int subject) {
		// Counts log lines beginning with the subject string and a colon; the test reads each one
		// as a raised alert.
		String prefix = Util.getString(subject) + ": ";
		return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(prefix)).count();
	}

	@Test
	public void updateCheckComparesDateWithoutKeyElseKeyAndRaisesEachAlertOnce() {
		launch();
		// Not downloaded: nothing is compared.
		ProtocolSet idle = set("updateAvailable", true);
		// A set that isn't downloaded keeps its flag and logs nothing, even against a keyed,
		// outdated candidate.
		idle.checkForUpdates(set("pk", 5, "isOutdated", true));
		assertTrue(idle.updateAvailable);
		assertEquals(0, logged(R.string.updateAvailableSubject) + logged(R.string.protocolOutdatedSubject));

		// Without a primary key a later date is an update, raised once.
		ProtocolSet dated = set("downloaded", true);
		dated.checkForUpdates(set("date", "2024-04-01"));
		// Checking the same newer date twice still logs one alert.
		dated.checkForUpdates(set("date", "2024-04-01"));
		assertTrue(dated.updateAvailable);
		assertEquals(1, logged(R.string.updateAvailableSubject));
		// A candidate with the default date, the same as this set's, clears the flag.
		dated.checkForUpdates(set());
		assertFalse(dated.updateAvailable);

		// With a primary key only a different key is an update; a later date is not.
		ProtocolSet keyed = set("downloaded", true, "pk", 1001);
		keyed.checkForUpdates(set("pk", 1001, "date", "2025-01-01"));
		assertFalse(keyed.updateAvailable);
		// A set served offline or discontinued is not offered; the first notice of either state is raised.
		keyed.checkForUpdates(set("pk", 1002, "offline", true));
		assertFalse(keyed.updateAvailable);
		keyed.checkForUpdates(set("pk", 1002, "isOutdated", true));
		assertTrue(keyed.updateAvailable);
		keyed.checkForUpdates(set("pk", 1002, "discontinued", true));
		assertFalse(keyed.updateAvailable);
		assertEquals(2, logged(R.string.updateAvailableSubject));
		assertEquals(1, logged(R.string.protocolOutdatedSubject));
		assertEquals(1, logged(R.string.discontinuedProtocolSubject));

		// Sets already outdated or discontinued are not told again.
		ProtocolSet known = set("downloaded", true, "pk", 1002, "isOutdated", true, "discontinued", true);
		// This set already carries both flags, so an identical candidate raises neither alert and
		// the counts stay at one.
		known.checkForUpdates(set("pk", 1002, "isOutdated", true, "discontinued", true));
		assertEquals(1, logged(R.string.protocolOutdatedSubject));
		assertEquals(1, logged(R.string.discontinuedProtocolSubject));
	}

	@Test
	public void dataPathIsPrimaryKeyElseDirectoryElseDerived() {
		launch();
		// The key wins over the directory, giving sets/1001/; a directory alone gets a trailing
		// slash.
		assertEquals("sets/1001/", set("pk", 1001, "directory", "dir").getDataPath());
		assertEquals("dir/", set("directory", "dir").getDataPath());
		// With neither, the path is built from date, county and category, with each dash, comma,
		// space, slash, colon and pipe becoming an underscore, as the expected string shows.
		assertEquals("2024_03_01_North__West_Sub__A_L_S/", set("county", "North, West/Sub", "category", "A:L|S").getDataPath());
	}
}
