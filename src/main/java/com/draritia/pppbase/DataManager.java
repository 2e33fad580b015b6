/*
 * Holds the app's persistent state as one process-wide instance: the protocol set list, category
 * names, terms-of-service fields, server messages and the ignored-message keys. The activity calls
 * init, then load, which reads the state file and parses it into these fields. Loading runs the
 * storage and version migrations, reapplies the chosen set to the three views and shows any due
 * messages. Changes are written back by save, which rebuilds the whole map and replaces the state
 * file atomically; updateProtocolSets merges a fresh server list into the stored one before
 * saving.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.core.util.AtomicFile;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DataManager {
	String tosVersion, tosText;
	boolean osReported;
	/**
	 * Server messages as raw maps keyed by "date", "expiredate", "message" and optional version
	 * and set filters; stays null until a saved state supplies it.
	 */
	ArrayList<HashMap<String,Object>> messages;
	boolean updating = false, showUserAccount = false;
	private ArrayList<ProtocolSet> protocolSets;
	/**
	 * Keys ignored from settings are persisted by save; dismissedMessages, filled when a popup is
	 * dismissed, is never written, so those dismissals last only for this instance.
	 */
	private ArrayList<String> ignoredMessages;
	private final ArrayList<String> dismissedMessages;
	ArrayList<String> categories;
	ArrayList<String> categoriesLong;
	int appVersionCode;
	int minGlobalAndroidVersionCode;
	String acceptedTosVersion;
	int screenDensity;
	boolean showDebugGrid;
	String serverUrl;
	String portalUrl;
	Activity activity;
	/**
	 * Time of the last touch call; null until then, which makes isStale report true.
	 */
	private Calendar lastCheckTime;
	private static DataManager instance;
	/**
	 * The fragments fed by applySet and revokeInaccessibleSets; they must be set before those
	 * methods run, and protocolListView also supplies the chosen id that save writes.
	 */
	ChapterFragment protocolListView;
	FavoritesFragment secondaryView;
	ProtocolSetStore tertiaryView;
	TabsFragmentActivity tabsActivity;
	SettingsFragment protocolTable;
	
	/**
	 * Sets defaults that loadState overwrites with any stored values; if the package is not found
	 * the version code falls back to 0.
	 */
	protected DataManager(TabsFragmentActivity tabsActivity) {
		this.tabsActivity = tabsActivity;
		protocolSets = new ArrayList<ProtocolSet>();
		ignoredMessages = new ArrayList<String>();
		dismissedMessages = new ArrayList<String>();
		categories = new ArrayList<String>();
		categoriesLong = new ArrayList<String>();
		try {
			appVersionCode = tabsActivity.getPackageManager().getPackageInfo(tabsActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Util.logException(e);
			appVersionCode = 0;
		}
		minGlobalAndroidVersionCode = 1;
		// The same value the terms-of-service reset migration writes, so a fresh install and a
		// reset both show the terms as not accepted.
		acceptedTosVersion = "0001-01-01";
		screenDensity = this.tabsActivity.getResources().getDisplayMetrics().densityDpi;
		serverUrl = "https://api.vendor.example/";
		portalUrl = "https://portal.vendor.example/";
	}
	
	public static DataManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("No root set for DataManager");
		return instance;
	}
	
	/**
	 * Must run before getInstance, which throws until then; calling it again replaces the earlier
	 * instance.
	 */
	public static DataManager init(TabsFragmentActivity tabsActivity) {
		instance = new DataManager(tabsActivity);
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void loadState() {
		PropertyListHandler plistHandler = new PropertyListHandler(null);
		AtomicFile stateFile;
		boolean stateIsCorrupted = false;
		stateFile = new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal));
		// If parsing fails, the current in-memory fields, still the constructor defaults, are
		// saved over the file and parsed once more; a second failure stops loading.
		if (!plistHandler.parse(stateFile)) {
			Util.showError("State is corrupted. Resetting app data.");
			stateIsCorrupted = true;
		}
		if (stateIsCorrupted) {
			instance.save();
			stateFile = new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal));
			plistHandler = new PropertyListHandler(null);
			if (!plistHandler.parse(stateFile)) {
				Util.showFatalError("Unable to reset app state. Please reinstall app.");
				return;
			}
		}
		final HashMap<String, Object> stateHash = plistHandler.root;
		int chosen;
		
		// Sets are parsed first so the id lookups in the single-set and migration steps below find
		// them.
		protocolSets = Util.parseProtocolSets(plistHandler);
		
		if (stateHash.get("categories") != null)
			categories = (ArrayList<String>) stateHash.get("categories");
		if (stateHash.get("categoriesLong") != null)
			categoriesLong = (ArrayList<String>) stateHash.get("categoriesLong");
		
		if (stateHash.get("reportedOS") != null)
			osReported = (Boolean) stateHash.get("reportedOS");
		else
			osReported = false;
		if (stateHash.get("ignoredMessages") != null)
			ignoredMessages = (ArrayList<String>) stateHash.get("ignoredMessages");
		
		if (stateHash.get("messages") != null)
			messages = (ArrayList<HashMap<String, Object>>) stateHash.get("messages");

		if (stateHash.get("TOSVersion") != null)
			tosVersion = (String) stateHash.get("TOSVersion");

		if (stateHash.get("TOS") != null)
			tosText = (String) stateHash.get("TOS");

		if (stateHash.get("acceptedTOSVersion") != null)
			acceptedTosVersion = (String) stateHash.get("acceptedTOSVersion");

		if (stateHash.get("useServer") != null)
			serverUrl = (String) stateHash.get("useServer");
		if (stateHash.get("usePortal") != null)
			portalUrl = (String) stateHash.get("usePortal");

		if (stateHash.get("showUserAccount") != null)
			showUserAccount = (Boolean) stateHash.get("showUserAccount");
		else
			showUserAccount = false;

		if (stateHash.get("appVersionCode") != null)
			this.appVersionCode = (Integer) stateHash.get("appVersionCode");
		if (stateHash.get("minGlobalAndroidVersionCode") != null)
			minGlobalAndroidVersionCode = (Integer) stateHash.get("minGlobalAndroidVersionCode");

		// The stored id of the selected set, or -1 when none was selected when save last ran.
		chosen = (Integer) stateHash.get("chosen");

		// Single-set builds move the chosen set into the fixed slot
		if (Util.isSingleSetApp() && Util.getSingleSetId() != chosen && chosen != -1) {
			final ProtocolSet chosenSet = Util.findProtocolSet(chosen);
			final ProtocolSet slot = Util.findProtocolSet(Util.getSingleSetId());
			if (slot != null && chosenSet != null && chosenSet.ensureLoaded()) {
				int singleSetId = Util.getSingleSetId();

				// The set is renumbered and its index rewritten before it is unloaded, so the new
				// id is on disk before the list changes.
				chosenSet.protocolId = singleSetId;
				chosenSet.saveIndex();
				chosenSet.unload();

				// The chosen set takes the fixed slot's place in the list.
				instance.protocolSets.remove(chosenSet);
				// The index of the slot is taken after the chosen set was removed, so the chosen
				// set replaces the slot at its current position.
				instance.protocolSets.set(instance.protocolSets.indexOf(slot), chosenSet);
				save();
				chosen = singleSetId;
			} else
				chosen = -1;
		}

		// Data storage migration for state saved by older app versions
		if (stateHash.get("appVersion") != null) {
			// Marks state from the old format as version 20, so the version migration below also
			// runs every step under 25, 37, 20200 and 20500, provided the installed code is
			// higher.
			this.appVersionCode = 20;
			switch ((Integer) stateHash.get("appVersion")) {
				case 10000:
				case 10100:
				case 10300:
				case 10301:
					// Cases 10000 to 10301 have no break, so those versions get this storage move
					// and then the restricted-hash move below.
					for (final ProtocolSet set : getProtocolSets())
						if (set.downloaded)
							set.storageLocation = Util.StorageLocation.LegacyExternal;
				case 10400:
				case 10500:
				case 10600:
					if (chosen > -1) {
						final ProtocolSet set = Util.findProtocolSetIn(chosen, instance.protocolSets);
						if (stateHash.get("restrictedMD5") != null && set != null)
							if (set.ensureLoaded()) {
								set.index.restrictedMd5 = (String) stateHash.get("restrictedMD5");
								set.saveIndex();
								set.unload();
							}
					}
					break;
				default: break;
			}
		}
		
		// Perform any necessary migrations for version updates.
		if (this.appVersionCode < Util.getPackageInfo().versionCode) {
			if (this.appVersionCode < 25) {
				// Reset accepted TOS so the updated one is shown
				this.acceptedTosVersion = "0001-01-01";
			}

			if (this.appVersionCode < 37) {
				// Automatically log out
				Util.deletePath("account.dat", Util.StorageLocation.Internal, true);
				portalUrl = "https://portal.vendor.example/";
			}

			if (this.appVersionCode < 20200) {
				Util.deletePath("account.dat", Util.StorageLocation.Internal, true);
				portalUrl = "https://portal.vendor.example/";
			}

			if (this.appVersionCode < 20500) {
				SecureStorage.Companion secureStorage = SecureStorage.Companion;
				secureStorage.migrate("shared_preferences.xml");
				Util.getContext().deleteSharedPreferences("shared_preferences.xml");
				// The stored token is split at its first colon: the part before it becomes the
				// username and the part after it is the only part stored again.
				String token = UserAccount.getToken();
				if (token != null) {
					UserAccount.getInstance()._username = token.split(":")[0];
					UserAccount.getInstance().save();

					String encryptedToken = token.split(":")[1];
					// A failure to store the bytes is reported through handleSaveError, while the
					// token is still saved locally on the next line.
					secureStorage.storeBytes(encryptedToken).addOnFailureListener(e -> handleSaveError(e));
					UserAccount.saveToken(encryptedToken);
				}
			}

			this.appVersionCode = Util.getPackageInfo().versionCode;
			save();
		}
		
		if (chosen > -1) { // Only change in display if there's a chapter relevant. Otherwise empty.
			final ProtocolSet set = Util.findProtocolSetIn(chosen, instance.protocolSets);
			// Saved before and after applying the set, so the file holds the state both before and
			// after the set's alerts and views update.
			save();
			if (set != null && set.ensureLoaded()) {
				set.showAlerts();
				applySet(set, false);
				save();
			}
		}
		
		showMessages();
	}

	private void setProtocolSets(ArrayList<ProtocolSet> protocolSets) {
		this.protocolSets = protocolSets;
	}

	private static void handleSaveError(Exception e) {
		// The class comparison is exact, so only a plain ApiException with API_NOT_CONNECTED is silent.
		// Every other failure, including ApiException subclasses, is shown.
		if (e.getClass() != ApiException.class || ((ApiException) e).getStatusCode() != CommonStatusCodes.API_NOT_CONNECTED)
			Util.showError(Util.getString(R.string.saveBlockStoreError,
					e.getLocalizedMessage()));
	}

	/**
	 * True when never touched or more than 300000 ms (five minutes) since the last touch; exactly
	 * five minutes still counts as fresh.
	 */
	boolean isStale() {
		if (lastCheckTime == null)
			return true;
		long timeDiff = Calendar.getInstance().getTimeInMillis() - lastCheckTime.getTimeInMillis();
		return !(timeDiff <= 300000L);
	}
	
	boolean isViable() {
		// False when the stored minimum version from the server is above this app's version code.
		return appVersionCode >= minGlobalAndroidVersionCode;
	}
	
	/**
	 * Deletes each set whose table of contents was downloaded but the account can no longer reach,
	 * only when it still holds restricted data that is not stripped and has no restricted hash.
	 * The optional dialog is shown once per set deleted.
	 */
	public void revokeInaccessibleSets(boolean showDialog) {
		for (final ProtocolSet set : getProtocolSets())
			if (set.downloadedToc && !UserAccount.hasAccess(set))
				if (set.hasRestrictedData && !set.isDataStripped && !set.hasRestrictedMD5) {
					if (showDialog)
						Util.showAlert(R.string.accessRevokedSubject, Util.getString(R.string.accessRevoked, set.display), null, false, false, false, false);
					protocolTable.deleteProtocol(set);
				}
		protocolTable.updateButtonVisibility();
	}
	
	ArrayList<ProtocolSet> getProtocolSets() {
		return protocolSets;
	}

	boolean isIgnored(int msgId, String msgPrefix) {
		// The key joins prefix and id, so prefix "msg" with id 12 gives "msg12"; setIgnored builds
		// the same key.
		String str = msgPrefix+msgId;
		return ignoredMessages.contains(str) || dismissedMessages.contains(str);
	}

	void load() {
		Util.prepareStorage();
		// Nothing is read when no state file exists, so the constructor defaults stay in place.
		if (Util.fileExists("state.plist", Util.StorageLocation.Internal))
			if (Util.currentLaunchId() == Util.lastLaunchId())
				loadState();
			else {
				try {
					loadState();
				} catch (final Exception ex) {
					instance.save();
					Util.logException(ex);
					Util.showFatalError("State is corrupted. Resetting app data. Please re-launch.");
				}
			}
		// Recorded after loading, so the next launch compares against this one.
		Util.setLastLaunchId(Util.currentLaunchId());
	}

	void clearIgnored() {
		ignoredMessages.clear();
		dismissedMessages.clear();
	}
	
	/**
	 * The map is rebuilt in full each time, so a key left out here disappears from the file; the
	 * optional text fields are written only when set.
	 */
	void save() {
		Util.prepareStorage();
		final HashMap<String,Object> stateHash = new HashMap<String,Object>();
		stateHash.put("protocolList", protocolSets);
		stateHash.put("categories", categories);
		stateHash.put("categoriesLong", categoriesLong);
		stateHash.put("ignoredMessages", ignoredMessages);
		stateHash.put("reportedOS", osReported);
		stateHash.put("appVersionCode", appVersionCode);
		stateHash.put("acceptedTOSVersion", acceptedTosVersion);
		stateHash.put("useServer", serverUrl);
		stateHash.put("usePortal", portalUrl);
		stateHash.put("showUserAccount", showUserAccount);
		stateHash.put("minGlobalAndroidVersionCode", minGlobalAndroidVersionCode);
		if (tosVersion!=null)
			stateHash.put("TOSVersion", tosVersion);
		if (tosText!=null)
			stateHash.put("TOS", tosText);
		if (messages!=null)
			stateHash.put("messages", messages);

		if (protocolListView!=null && protocolListView.protocol!=null)
			stateHash.put("chosen", protocolListView.protocol.protocolId);
		else
			stateHash.put("chosen", -1);

		AtomicFile writer = new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal));
		FileOutputStream out = null;
		try {
			Util.logDebug("Starting write for state AtomicFile");
			// If the write cannot start, the method returns and the previous file stays as it was.
			out = writer.startWrite();
		} catch (IOException e) {
			Util.logDebug("FAILED write for state AtomicFile");
			Util.logException(e);
			return;
		}
		PlistWriter.write(stateHash, out);
		// finishWrite swaps the new content in, so a reader sees the old file or the new one and
		// never a partial write.
		writer.finishWrite(out);
		Util.logDebug("Finished write for state AtomicFile");
	}
	
	void setIgnored(int msgId, String msgPrefix, boolean isIgnored, boolean setByPopup) {
		// setByPopup picks the list: popup dismissals go to the unsaved list, other changes to the
		// persisted one; removing a key that is absent changes nothing.
		ArrayList<String> arr = setByPopup ? dismissedMessages : ignoredMessages;
		if (isIgnored)
			arr.add(msgPrefix+msgId);
		else
			arr.remove(msgPrefix+msgId);
	}

	void applySet(ProtocolSet theProtocol, boolean fromUpdate) {
				
		// The views are updated before the null check, so passing null clears the chosen set from
		// all three.
		protocolListView.setProtocol(theProtocol);
		secondaryView.setProtocol(theProtocol);
		tertiaryView.setProtocol(theProtocol);
				
		if (theProtocol == null) return; // Only if protocol is applied
		
		protocolListView.setGroup(theProtocol.contents.group);
		
		if (theProtocol.discontinued) theProtocol.notifyDiscontinued(false);
		// fromUpdate suppresses the update-available notice when the set is being applied as part
		// of an update.
		if (theProtocol.updateAvailable && !fromUpdate) theProtocol.notifyUpdateAvailable(false);
		if (theProtocol.isOutdated) theProtocol.notifyOutdated(false);
	}
	
	void touch() {
		lastCheckTime = Calendar.getInstance();
	}

	void showMessages() {
		if (messages == null || messages.size() == 0)
			return;
		for (final HashMap<String,Object> message : messages)
			if (((String) message.get("date")).compareTo(Util.todayString()) <= 0 && ((String) message.get("expiredate")).compareTo(Util.todayString()) > 0)
				if (Util.isForPlatform(message, "android")) {
					Integer min = (Integer) message.get("minVersionCodeForAndroid");
					Integer max = (Integer) message.get("maxVersionCodeForAndroid");
					// Both version bounds are inclusive and each may be absent; a code of 15 with
					// min 10 and max 15 still shows.
					if (min != null && appVersionCode < min) continue;
					if (max != null && appVersionCode > max) continue;
					if (message.get("targetSet") != null) {
						// A set missing from the list is not downloaded either.
						ProtocolSet target = Util.findProtocolSet((Integer) message.get("targetSet"));
						if (target == null || !target.downloaded) continue;
					}
					String messageString = (String) message.get("message");
					Util.showAlert(R.string.appMessageSubject, messageString, null, false, false, true, false);
				}
	}
	
	void updateProtocolSets(ArrayList<ProtocolSet> sets, ArrayList<Pair<String, String>> categories, final ProtocolSet updatedProtocol) {
		// For each incoming set whose id matches a stored set with a downloaded table of contents,
		// the set being updated has its old data deleted, while any other keeps its stored object,
		// which checks for updates and copies the new fields, and that object takes the incoming
		// slot.
		for (int i = 0; i < sets.size(); ++i) {
			final ProtocolSet set = sets.get(i);
			final ProtocolSet existing = Util.findProtocolSet(set.protocolId);
			if (existing != null && existing.downloadedToc) {
				if (set==updatedProtocol) {
					boolean samePath = set.getDataPath().equals(existing.getDataPath());
					existing.deleteData(samePath, false);
				}
				else {
					existing.checkForUpdates(set);
					existing.updateFrom(set);
					sets.set(i, existing);
				}
			}
		}
		// Downloaded sets the server no longer lists are marked discontinued and appended, so
		// local copies stay available.
		for (final ProtocolSet set : getProtocolSets())
			if (Util.findProtocolSetIn(set.protocolId, sets) == null)
				if (set.downloaded) {
					set.notifyDiscontinued(false);
					set.discontinued = true;
					sets.add(set);
				}
		// The two category lists are rebuilt in step from the pairs, short name first, so they
		// always have the same length.
		this.categories = new ArrayList<String>();
		this.categoriesLong = new ArrayList<String>();
		for (final Pair<String, String> category : categories) {
			this.categories.add(category.first);
			this.categoriesLong.add(category.second);
		}
		setProtocolSets(sets);
		save();
	}
}
