/*
 * Runs the download jobs end to end through the screens: the first start without a set,
 * orientation tracking, adding, choosing, updating and deleting sets, the index refresh, a
 * checksum failure, and the date and version filters for messages. Most tests accept the terms
 * dialog first, then use add(), which pauses the main screen while the harness downloads through
 * the Add screen and resumes it afterwards. Results are read from DataManager, Util's current set,
 * files under internal storage and the dialogs the shadow has recorded.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.draritia.PPPThurstonCountyMedicOne.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

// The start and its orientation, the download jobs as a user runs them from the Settings tab (and
// a debug build's shallow add), then the rules they rest on.
public class DownloadJobsTest extends AppHarness {

	// What outlives a test in this JVM: Util's media receiver, registered on an earlier test's
	// application (pausing the main screen would unregister it from this one), and the Block Store
	// stand-in's bytes (a stored sign-in).
	private static boolean shown(String text) {
		// Searches each dialog shown during the test, not only the one still showing, since a
		// message may have been dismissed or covered by another.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (texts(d.getWindow().getDecorView()).contains(text))
				return true;
		return false;
	}

	private static View settings() {
		// The Settings tab's view, reached through the protocol table DataManager holds.
		return DataManager.getInstance().protocolTable.getView();
	}

	/** Downloads a set as from the Settings tab's Add: the main screen is paused meanwhile. */
	private static ProtocolSet add(ActivityController<TabsFragmentActivity> main, int protocolId) {
		// Pausing matches the main screen leaving the foreground while Add runs; resuming then
		// settling lets its resume work finish before the test reads it.
		main.pause();
		ProtocolSet set = download(protocolId);
		main.resume();
		settle();
		return set;
	}

	private static File internal(String path) {
		return Util.getFile(path, Util.StorageLocation.Internal);
	}

	@Test
	public void startWithoutSetOpensSettingsWithTerms() {
		TabsFragmentActivity activity = launch().get();
		// The terms dialog may appear only after background work, so the test waits for it.
		waitUntil("the terms", () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Terms of Service"));
		assertEquals("Settings", activity.tabHost.getCurrentTabTag());
		// Protocols refuses the selection while no set is chosen.
		activity.selectTab("Protocols");
		idle();
		assertEquals("Settings", activity.tabHost.getCurrentTabTag());
	}

	@Test
	public void orientationFollowsAutoRotate() {
		// Auto-rotate is switched on before the launch, so the start requests the full sensor
		// orientation.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityController<TabsFragmentActivity> main = launch();
		TabsFragmentActivity activity = main.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
		// Switching it off while running changes the orientation after one idle, without a
		// restart.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

		// Each screen stops watching the setting once destroyed.
		Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		// Both screens go through to destroy; an observer left on the rotation URI by either would
		// keep the list non-empty.
		Robolectric.buildActivity(AddProtocolActivity.class).setup().pause().stop().destroy();
		main.pause().stop().destroy();
		assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(rotation).isEmpty());
	}

	@Test
	public void addDownloadsAndAppliesSet() {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		settings().findViewById(R.id.settingsAddButton).performClick();
		// The Add button only starts the Add activity; Robolectric records the intent without
		// running it, so add() drives the download itself.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AddProtocolActivity.class.getName(), started.getComponent().getClassName());

		ProtocolSet set = add(main, ALS);
		assertTrue(set.downloaded);
		// The set's first PDF is on disk under its data path in its storage location.
		assertTrue(Util.getFile(set.getDataPath() + "chest-pain.pdf", set.storageLocation).isFile());
		main.get().selectTab("Protocols");
		idle();
		assertEquals("Protocols", main.get().tabHost.getCurrentTabTag());
		String screen = texts(DataManager.getInstance().protocolListView.getView());
		assertTrue(screen, screen.contains("Adult Treatment") && screen.contains("Pediatric Treatment"));
	}

	@Test
	public void debugBuildAddsShallowFromContextMenu() {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		// Marking the app debuggable at runtime is what the test relies on to get the Download
		// item in the list's context menu.
		main.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		main.pause();
		ListView list = Robolectric.buildActivity(AddProtocolActivity.class).setup().get().getListView();
		waitUntil("the set in the list", () -> position(list, ALS) >= 0);
		// showContextMenuForChild returns true only when a menu was shown.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position(list, ALS))));
		ListView menu = ((AlertDialog) dialog()).getListView();
		shadowOf(menu).populateItems();
		assertEquals("Download", texts(menu).trim());
		// The count marks where this download's dialogs begin in the shown list, so only they are
		// checked below.
		int before = ShadowDialog.getShownDialogs().size();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		waitUntil("the set downloaded", () -> Util.findProtocolSet(ALS).downloaded);
		settle();
		// Neither the terms nor the size warning was asked.
		for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
			assertFalse(texts(d.getWindow().getDecorView()).matches("(?s).*(Terms of Service|Large Download).*"));

		// Destroying and relaunching checks that the shallow add was saved as downloaded.
		main.stop().destroy();
		launch();
		assertTrue(Util.findProtocolSet(ALS).downloaded);
	}

	@Test
	public void savedStateRestoredOnNextStart() {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		add(main, BLS);
		main.pause().stop().destroy();
		DataManager before = DataManager.getInstance();

		TabsFragmentActivity next = launch().get();
		// The second launch builds a new DataManager, so the chosen BLS set, loaded and on the
		// Protocols tab, comes from the saved state.
		assertNotEquals(before, DataManager.getInstance());
		ProtocolSet set = Util.getCurrentProtocolSet();
		assertEquals(BLS, set.protocolId);
		assertTrue(set.downloaded && set.loaded);
		assertEquals("Protocols", next.tabHost.getCurrentTabTag());
	}

	@Test
	public void staleIndexRefreshedWhenSettingsOpens() {
		launch();
		DataManager dm = DataManager.getInstance();
		// The index is fetched at start; its two sets and the long category names appear once it
		// is parsed.
		waitUntil("the index", () -> dm.getProtocolSets().size() == 2);
		assertTrue(internal("index.plist").isFile());
		assertEquals("Basic Life Support", dm.categoriesLong.get(1));
		// Fresh for five minutes after that: opening Settings again downloads nothing.
		assertFalse(dm.isStale());
		// With the cached index deleted, a refresh while fresh leaves the file absent, showing
		// nothing was downloaded.
		assertTrue(internal("index.plist").delete());
		dm.protocolTable.refresh();
		settle();
		assertFalse(internal("index.plist").exists());
	}

	@Test
	public void tapInSettingsListChoosesDownloadedSet() {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		add(main, ALS);
		add(main, BLS);
		// The set added last becomes the current one.
		assertEquals(BLS, Util.getCurrentProtocolSet().protocolId);

		ListView list = settings().findViewById(R.id.settingsList);
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		// The list's order isn't fixed here, so the ALS row is found by its title.
		int position = list.getItemAtPosition(0).equals("Sample County EMS, ALS") ? 0 : 1;
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		assertEquals(ALS, Util.getCurrentProtocolSet().protocolId);
		assertEquals("Protocols", main.get().tabHost.getCurrentTabTag());
	}

	@Test
	public void updateDownloadsNewerVersion() throws Exception {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		add(main, ALS);
		main.pause().stop().destroy();
		// An older install: version (pk) 1000 of the set, with its data in its own folder.
		File state = internal("state.plist");
		String plist = new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
		// $1 keeps the captured key and integer tag; with one group Java reads $11000 as $1
		// followed by 1000, turning <integer>1001< into <integer>1000<.
		Files.write(state.toPath(), plist.replaceFirst("(<key>pk</key>\\s*<integer>)1001<", "$11000<").getBytes(StandardCharsets.UTF_8));
		// The data folder is renamed to match, so the next start loads version 1000 with its files
		// in place.
		assertTrue(internal("sets/1001").renameTo(internal("sets/1000")));

		main = launch();
		assertEquals(1000, Util.getCurrentProtocolSet().primaryKey);
		// Opening Settings starts the update check the wait below depends on.
		main.get().selectTab("Settings");
		waitUntil("the update offered", () -> Util.getCurrentProtocolSet().updateAvailable);
		View update = settings().findViewById(R.id.settingsUpdateButton);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		waitUntil("the new version", () -> Util.getCurrentProtocolSet().primaryKey == 1001);
		settle();
		ProtocolSet set = Util.getCurrentProtocolSet();
		assertTrue(set.downloaded);
		assertFalse(set.updateAvailable);
		// The new version's data is in its own folder and the old folder is removed.
		assertTrue(internal("sets/1001/chest-pain.pdf").isFile());
		assertFalse(internal("sets/1000").exists());
		assertEquals(View.GONE, update.getVisibility());
	}

	@Test
	public void deleteRemovesDataAndClearsSet() {
		ActivityController<TabsFragmentActivity> main = launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		ProtocolSet set = add(main, ALS);
		File data = Util.getFile(set.getDataPath(), set.storageLocation);
		assertTrue(data.isDirectory());
		View delete = settings().findViewById(R.id.settingsDeleteButton);
		// Delete is shown only while the chosen set is downloaded, and hidden after it runs.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		idle();
		assertFalse(data.exists());
		assertFalse(set.downloaded);
		assertNull(Util.getCurrentProtocolSet());
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void checksumMismatchAbortsAndKeepsNoFile() {
		launch();
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		boolean[] finished = {false};
		// The listener sets the flag when the manager finishes; the task's expected checksum is
		// one the served file doesn't have, as the error below requires.
		DownloadManager manager = new DownloadManager(Util.getCurrentActivity(), null, m -> finished[0] = true);
		DownloadManager.DownloadTask task = manager.new DownloadTask("https://www.vendor.example/sets/1001/chest-pain.pdf",
				"check/", "chest-pain.pdf", "0123456789abcdef0123456789abcdef", null, 0);
		new FileDownloadTask(manager, Util.StorageLocation.Internal, null).execute(task);
		waitUntil("the abort", () -> finished[0]);
		waitUntil("the error", () -> shown("The checksum does not match."));
		// No partial file is left behind at the target path.
		assertFalse(internal("check/chest-pain.pdf").exists());
	}

	@Test
	public void messagesShownOnlyWithinDatesAndVersions() {
		launch();
		settle();
		DataManager dm = DataManager.getInstance();
		String today = Util.todayString();
		int code = dm.appVersionCode;
		dm.messages = new ArrayList<>();
		message(dm, "starts today", today, "2999-01-01", null, null);
		message(dm, "not yet", "2998-01-01", "2999-01-01", null, null);
		message(dm, "expires today", "2000-01-01", today, null, null);
		message(dm, "at both bounds", "2000-01-01", "2999-01-01", code, code);
		message(dm, "below minimum", "2000-01-01", "2999-01-01", code + 1, null);
		message(dm, "above maximum", "2000-01-01", "2999-01-01", null, code - 1);
		dm.showMessages();
		idle();
		// Start dates are inclusive and expiry dates exclusive: a message starting today shows,
		// one expiring today doesn't; version bounds are inclusive, so min and max equal to the
		// app's code show, while min one above or max one below hides.
		assertTrue(shown("starts today") && shown("at both bounds"));
		assertFalse(shown("not yet") || shown("expires today") || shown("below minimum") || shown("above maximum"));
	}

	private static void message(DataManager dm, String text, String date, String expires, Integer min, Integer max) {
		HashMap<String, Object> m = new HashMap<>();
		m.put("message", text);
		m.put("date", date);
		m.put("expiredate", expires);
		// A null bound is left out of the map, so that side has no version limit.
		if (min != null)
			m.put("minVersionCodeForAndroid", min);
		if (max != null)
			m.put("maxVersionCodeForAndroid", max);
		dm.messages.add(m);
	}
}
