/*
 * Represents one downloadable protocol set. It is built from a metadata map, written back out by
 * toMap, and loaded lazily from a table of contents on disk. ensureLoaded runs loadContents, which
 * reads toc.dat or toc.xml through readTableOfContents, moves legacy external data, and checks
 * minimum app and Android versions. loadExtractedText then either reads saved search text or
 * starts a background extractText task that parses each PDF with iText. The UI side and that
 * worker share downloaded, storageLocation and contents, and deleteData and the extraction loop
 * both lock the instance so that a delete stops extraction. getDataPath derives the folder that
 * every file operation uses.
 */
package com.draritia.pppbase;

import android.os.Build;
import android.widget.Toast;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;

import org.apache.commons.io.FileUtils;

/**
 * Sets sort by their category's position in the DataManager category list, then by county, then by
 * date string.
 */
public class ProtocolSet implements Comparable<ProtocolSet>, MapSerializable {

	/**
	 * Server id used for alert ownership and, zero-padded to six digits, for the custom index file
	 * path.
	 */
	int protocolId;
	private String county;
	String category;
	String date;
	/**
	 * effectiveDate and directory come from the first "date" entry and are written back unchanged
	 * by toMap; a non-null directory names the data folder only while primaryKey is 0.
	 */
	private final String effectiveDate;
	private final String directory;
	String display;
	boolean discontinued;
	boolean isOutdated;
	boolean downloaded;
	boolean downloadedToc;
	boolean updateAvailable;
	String receiptAcknowledgedDate;
	boolean hasRestrictedData;
	boolean isDataStripped;
	int totalSize;
	private boolean agency;
	private boolean enterprise;
	private String customBundleID;
	private boolean invisible;
	private boolean offline;
	String offlineReason;
	int pubLevel;
	int acknowledgmentSetID;
	boolean skipLogging;
	/**
	 * Null until a load succeeds and again after unload; extractText keeps its own reference so it
	 * can run on after an unload.
	 */
	public ProtocolContents contents;

	boolean hasRestrictedMD5;
	String majorVersion;
	String minorVersion;
	String revisionVersion;

	/**
	 * None means no data on disk. toMap saves the ordinal and the constructor indexes values()
	 * with it, so reordering StorageLocation constants would misread saved sets.
	 */
	Util.StorageLocation storageLocation = Util.StorageLocation.None;
	/**
	 * Zero means no key; when non-zero, data lives under sets/<pk>/ and temporary data under
	 * tmp/<pk>/.
	 */
	int primaryKey;
	ProtocolIndex index;
	String updateInformation;
	boolean loaded;

	/**
	 * "ID" must hold an Integer and "date" a non-empty list: a missing ID fails on unboxing, and
	 * an empty date list throws IndexOutOfBoundsException. Only the first date entry is read.
	 */
	@SuppressWarnings("unchecked")
    ProtocolSet(HashMap<String, Object> dict) {

		protocolId = (Integer) dict.get("ID");
		loaded = false;

		ArrayList<HashMap<String, String>> dates = (ArrayList<HashMap<String, String>>) dict.get("date");
		date = dates.get(0).get("date");
		effectiveDate = dates.get(0).get("effectiveDate");
		directory = dates.get(0).get("directory");
		downloaded = Util.getBoolean(dict, "downloaded");
		downloadedToc = Util.getBoolean(dict, "downloadedToc");
		updateAvailable = Util.getBoolean(dict, "updateAvailable");
		receiptAcknowledgedDate = (String) dict.get("receiptAcknowledgedDate");
		hasRestrictedData = Util.getBoolean(dict, "hasRestrictedData");
		hasRestrictedMD5 = Util.getBoolean(dict, "hasRestrictedMD5");
		primaryKey = Util.getInt(dict, "pk");
		// Saved as an ordinal by toMap; when the key is absent the set keeps None, meaning nothing
		// is stored.
		if(dict.containsKey("storageLocation"))
			storageLocation = Util.StorageLocation.values()[(Integer) dict.get("storageLocation")];
		isDataStripped = Util.getBoolean(dict, "isDataStripped");

		// Ignored messages survive through toMap, but ignored alerts are never saved and start
		// empty for every new instance.
		ignoredMessages = (ArrayList<String>)dict.get("ignoredMessages");
		if(ignoredMessages == null)
			ignoredMessages = new ArrayList<>();
		ignoredAlerts = new ArrayList<>();

		// Runs last because display falls back to county and category, which readMetadata sets
		// first.
		readMetadata(dict);
	}

	/**
	 * Returns true only when contents are loaded, storage is reachable, legacy data is migrated,
	 * and both version minimums are met. Every failure after a successful read calls unload, so a
	 * later call starts over from disk.
	 */
	private boolean loadContents(boolean fromTmp) {

		if(loaded)
			return true;

		if(!downloadedToc) {
			Util.showError("Protocol is corrupted. Please delete it and downloaded again.\nERROR: downloadToc is false.");
			return false;
		}

		// Both external locations need the externalStorageAvailable flag; internal storage is
		// never checked.
		if((storageLocation == Util.StorageLocation.LegacyExternal || storageLocation == Util.StorageLocation.External)
			&& ! Util.externalStorageAvailable) {

			Util.showToast("External storage is unavailable.", Toast.LENGTH_LONG);
			return false;
		}

		// On the main thread, exceptions from reading propagate to the caller. On any other thread
		// they are logged and turned into a false result.
		if(Util.getCurrentThread() == Util.getMainThread())
			loaded = readTableOfContents(fromTmp);
		else {
			try{
				loaded = readTableOfContents(fromTmp);
			}
			catch (Exception e){
				Util.logException(e);
				return false;
			}
		}
		if(!loaded)
			return false;

		// Migrate legacy data storage
		if (!migrateLegacyStorage()) {
			Util.showAlert(R.string.storageLocationSubject, R.string.storageLocationMoveFailed, protocolId, false, false, false, false);
			unload();
			return false;
		}

		// Example: appVersionCode 40 with minAppVersion 42 shows the update link and unloads.
		// Custom apps get a message without the county name.
		if(DataManager.getInstance().appVersionCode < contents.minAppVersion) {
			if(Util.isCustomApp() )
				Util.showLinkAlert(R.string.appUpdateRequiredSubject, Util.getString(R.string.appUpdateRequiredGlobalMessage, Util.getAppName()), "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + Util.getBundleId());
			else
				Util.showLinkAlert(R.string.appUpdateRequiredSubject, Util.getString(R.string.appUpdateRequiredMessage, county, Util.getAppName()), "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + Util.getBundleId());
			unload();
			return false;
		}
		if(Build.VERSION.SDK_INT < contents.minSdkVersion) {
			Util.showAlert(R.string.androidUpdateRequiredSubject, Util.getString(R.string.androidUpdateRequiredMessage, county, contents.minSdkVersion ), protocolId, false, false, false, false);
			unload();
			return false;
		}

		return true;
	}

    @SuppressWarnings("unchecked")
	private boolean readTableOfContents(boolean fromTmp) {

		// fromTmp reads the copy being downloaded under tmp/ instead of the installed data folder.
		String tablePath = fromTmp ? getTmpPath() : getDataPath();

		HashMap<String, Object> data;
		FileInputStream myIn = null;
		// A serialized toc.dat is preferred when it exists. With storageLocation None the code
		// goes straight to parsing toc.xml.
		if(storageLocation != Util.StorageLocation.None)
        	 myIn = Util.openIfExists(tablePath + "toc.dat", storageLocation );

		String errorMessage;
		if(myIn != null) {
			try (FileInputStream fileIn = myIn; ObjectInputStream in = new ObjectInputStream(fileIn)) {
				data = (HashMap<String, Object>) in.readObject();
				Util.showError("dataInFile exists, but code to read it in is untested");
			} catch (Exception e) {
				errorMessage = "Error processing serialized data for protocol " + display + ". Please delete it and download again.";
				Util.showError(errorMessage);
				return false;
			}

		} else {
            PropertyListHandler plist = new PropertyListHandler(null);
            // toc.xml is read from internal storage unless the set is on legacy external storage,
            // even when storageLocation is External.
            Util.StorageLocation location = storageLocation == Util.StorageLocation.LegacyExternal ? Util.StorageLocation.LegacyExternal : Util.StorageLocation.Internal;
			if(!plist.parse(Util.getFile( tablePath + "toc.xml", location))){

				errorMessage = "Error processing table of contents for protocol " + display + ". Please delete it and download again.";
				Util.showAlert(R.string.protocolErrorSubject, errorMessage,
						protocolId, true, false, false, false);
				return false;
			}
			data = plist.root;
		}

		// A server-reported error list aborts the load. A single error is shown as is, and several
		// are shown through the list's toString, as in "[a, b]".
		if(data.get("errors") != null) {
			@SuppressWarnings("unchecked")
            ArrayList<String> errStrings = (ArrayList<String>) data.get("errors");
			errorMessage = errStrings.size() == 1 ? errStrings.get(0) : errStrings.toString();
			Util.showAlert(R.string.protocolErrorSubject, errorMessage + "\nProtocol: " + display + "\n", null, true, false, false, false);
			if(data.get("debug") != null)
				Util.reportIssue(data.get("debug").toString() + "\nProtocol: " + display + "\n");
			return false;
		}
		// Debug text is reported even when no errors were present.
		if(data.get("debug") != null)
			Util.reportIssue(data.get("debug").toString()  + "\nProtocol: " + display + "\n");

		// A missing dataVersion counts as 0 and is rejected as too old.
		int dataVersion = data.get("dataVersion") != null ? (Integer) data.get("dataVersion") : 0;
		if(dataVersion == 0) {
			Util.showAlert(R.string.protocolTooOldSubject, R.string.protocolTooOldMessage, protocolId, false, false, false, false);
			return false;
		}
		contents = new ProtocolContents(data);

		// These scans only ever set the restricted and stripped flags to true. Only deleteData
		// clears them.
		for(ProtocolEntry e : contents.protocols.values()) {
			if(e.restricted)
				hasRestrictedData = true;
			if(e.dataStripped)
				isDataStripped = true;
		}

		for(GroupEntry e : contents.groups.values()) {
			if(e.restricted)
				hasRestrictedData = true;
			if(e.dataStripped)
				isDataStripped = true;
		}

		for(ProtocolSection s : contents.sections) {
			if(s.restricted)
				hasRestrictedData = true;
			if(s.dataStripped)
				isDataStripped = true;
		}

		if(contents.restrictedMD5 != null)
			hasRestrictedMD5 = true;

		// The index reads its custom data from the internal-storage file named by customDataPath.
		index = new ProtocolIndex(Util.getFile(customDataPath(), Util.StorageLocation.Internal), contents);

		return true;
	}

	/**
	 * Returns true at once unless the set is on legacy external storage. Otherwise it saves the
	 * index to internal storage and copies the data folder to a location chosen by size. Any
	 * failure wipes the set's data and returns false. After a successful copy the new location is
	 * saved through DataManager, so later loads use it.
	 */
	private boolean migrateLegacyStorage() {
		if(storageLocation != Util.StorageLocation.LegacyExternal)
			return true;

		// The index is rebuilt from the legacy custom file and then written by saveIndex to its
		// internal path.
		index = new ProtocolIndex(Util.getFile(customDataPath(), Util.StorageLocation.LegacyExternal), contents);
		saveIndex();

		File oldPath = Util.getFile(getDataPath(), Util.StorageLocation.LegacyExternal);
		if(!oldPath.exists()) {
			deleteData(false, true);
			return false;
		}

		Util.StorageLocation newStorageLocation;
		newStorageLocation = Util.chooseStorageLocation(FileUtils.sizeOf(oldPath));
		if(newStorageLocation == Util.StorageLocation.None) {
			deleteData(false, true);
			return false;
		}
		try {
			FileUtils.copyDirectory(Util.getFile(getDataPath(), storageLocation), Util.getFile(getDataPath(), newStorageLocation));
		} catch (Exception e) {
			// Removes the partial copy before clearing the set.
			Util.deletePath(getDataPath(), newStorageLocation, true);
			deleteData(false, true);
			return false;
		}

		storageLocation = newStorageLocation;

		DataManager.getInstance().save();

		return true;
	}

	/**
	 * Writes a map from entry uid to extracted text with Java serialization. The log line runs
	 * even when saving fails.
	 */
	private void saveExtractedText(ProtocolContents c) {

		File file = Util.getFile(getDataPath() + "extracted_text.dat", storageLocation);
		try {

			HashMap<Integer, String> data = new HashMap<>();

			for(ProtocolEntry e : c.protocols.values())
				data.put(e.uid, e.extractedText);
			try (FileOutputStream fileOut = Util.openOutputStream(file);
					ObjectOutputStream objOut = new ObjectOutputStream(fileOut)) {
				objOut.writeObject(data);
			}

		} catch (OutOfMemoryError m) {
			// Running out of memory only shows a toast, so search stays without saved text until
			// extraction runs again.
			Util.showToast("Ran out of space attempting to save extracted text data. Search will not work. Please free up more space.", Toast.LENGTH_LONG);
		} catch (Exception e) {
			Util.showError("Unable to save extracted text: " + e.getMessage());
		}
		Util.log("Saved extracted text.");
	}

	/**
	 * Runs on a background thread at minimum priority and walks every protocol entry. It saves the
	 * combined result only if no fatal error occurs.
	 */
	private void extractText() {
		
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY );

		Util.log("Initiating text extraction.");
		ProtocolContents c = contents; // Keep a reference in case of unload
		if(c == null){
			Util.log("Terminating text extraction due to unloading.");
			return;
		}

		StringBuilder iTextErrors = new StringBuilder();
		for(ProtocolEntry pE : c.protocols.values()) {
			Thread.yield();
			PdfReader pr;
			// Checking downloaded and opening the PDF share the instance lock with deleteData, so
			// files cannot be deleted between the check and the open.
			synchronized (ProtocolSet.this) {

				if (!downloaded) { // check if we no longer want to extact this
					Util.log("Terminating text extraction due to deletion.");
					return;
				}

				File file = Util.getFile(getDataPath() + pE.fileName, storageLocation);
				try {
					pr = new PdfReader(file.getAbsolutePath());
				} catch (Exception ex) {
					Util.reportIssue(ex.getMessage());
					Util.showAlert(R.string.textExtractionSubject, Util.getString(R.string.textExtraction, pE.name, pE.fileName), protocolId, true, false, true, false);
					return;
				}
			}

			PdfReaderContentParser r = new PdfReaderContentParser(pr);
			StringBuilder text = new StringBuilder();
			String pageText;
			// iText pages are 1-based, so the loop runs up to getNumberOfPages inclusive.
			for(int i = 1; i <= pr.getNumberOfPages(); i ++) {
				try {
					TextExtractionStrategy strategy;
					strategy = r.processContent(i, new SimpleTextExtractionStrategy());
					pageText = strategy.getResultantText();

					// Example: "Dose:\n\n  5 mg" becomes "dose: 5 mg". A single whitespace
					// character is left as it is.
					pageText = pageText.toLowerCase().replaceAll("\\s{2,}", " ");
					text.append(pageText);
				} catch (ExceptionConverter exConv) {
					Util.log("iText exception caught: " + exConv.getMessage());
					Util.log("PDF is " + pE.name + " (UID " + pE.uid + ")");
					iTextErrors.append(pE.name).append("; ");
				} catch (Exception  e) {

					if (!downloaded)  // check if we no longer want to extact this (e.g., for deleted)
						Util.log("Terminating text extraction due to deletion.");
					else
						Util.logException(e);
					pr.close();
					return;
				}
			}
			pr.close();
			// Text goes onto the entries of the captured contents, even if the set was unloaded
			// meanwhile.
			pE.extractedText = text.toString();
		}
		String errString = iTextErrors.toString();
		// Page errors are reported only in debug builds.
		if(!errString.isEmpty() && Util.isDebug() )
			Util.reportIssue("iTextExceptions detected in protocol " + errString + ".");

		saveExtractedText(c);

		Util.log("Completed search indexing.");
	}

	private void putIfNotNull(HashMap<String, Object> map, String key, Object value) {
		if(value != null)
			map.put(key, value);
	}

	/**
	 * A null locale means no localization; for example, id 42 gives "custom/000042/custom.dat".
	 */
	private String customDataPath() {

		return String.format( (Locale) null, "custom/%06d/custom.dat", protocolId);
	}

	/**
	 * Returns null when the running app may open this set. Otherwise it returns the download link
	 * for the app the set needs: the custom bundle link first, then the agency app, then the
	 * generic app.
	 */
	private String getStoreUrl() {
		// Get store URL to use based on appID and bundleID for app (if required)

		boolean customAppNeeded = enterprise || agency;
		// True when the running app is none of custom, agency or enterprise.
		boolean genericAppNeeded = ! (Util.isCustomApp() || Util.isAgencyApp() || Util.isEnterpriseApp() );

		// Check if correct app was downloaded
		if( (Util.isCustomApp() && customBundleID != null) || (Util.isAgencyApp() && agency) || (Util.isEnterpriseApp() && customAppNeeded) || (genericAppNeeded && (customBundleID == null || agency)) ) {
			return null;
		}

		// Except in debug, we don't want to download anything if the generic app is required as errors will occur
		if(genericAppNeeded && Util.isDebug()) {
			return null;
		}

		if(customBundleID != null) {
			return "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + customBundleID;
		}

		if(agency) {
			return "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency";
		}

		return "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider";
	}

	/**
	 * Normalizes after reading. An empty customBundleID becomes null before the enterprise check,
	 * a customBundleID clears enterprise, and then enterprise clears agency. Example: agency and
	 * enterprise true with customBundleID "" ends with enterprise only.
	 */
	private void readMetadata(HashMap<String, Object> dataMap) {
		//metadata
		county = (String) dataMap.get("county");
		category = (String) dataMap.get("category");
		display = (String) dataMap.get("display");
		totalSize = Util.getInt(dataMap, "totalSize");
		agency = Util.getBoolean(dataMap, "agency");
		customBundleID = (String) dataMap.get("customBundleID");
		discontinued = Util.getBoolean(dataMap, "discontinued");
		enterprise = Util.getBoolean(dataMap, "enterprise");
		invisible = Util.getBoolean(dataMap, "invisible");
		isOutdated = Util.getBoolean(dataMap, "isOutdated");
		offline = Util.getBoolean(dataMap, "offline");
		offlineReason = (String) dataMap.get("offlineReason");
		updateInformation = (String) dataMap.get("updateInformation");
		acknowledgmentSetID = Util.getInt(dataMap, "acknowledgmentSetID");
		pubLevel = Util.getInt(dataMap, "pubLevel");
		skipLogging = Util.getBoolean(dataMap, "skipLogging");
		// Version strings are overwritten only when their key is present.
		if(dataMap.containsKey("majorVersion"))
			majorVersion =  (String) dataMap.get("majorVersion");
		if(dataMap.containsKey("minorVersion"))
			minorVersion =  (String) dataMap.get("minorVersion");
		if(dataMap.containsKey("revisionVersion"))
			revisionVersion =  (String) dataMap.get("revisionVersion");
		if(display == null)
			display = county + ", " + category;
		if(offlineReason == null)
			offlineReason = Util.getString(R.string.protocolUnavailableDefaultReason);
		if(customBundleID != null && customBundleID.length() == 0)
			customBundleID = null;
		if(customBundleID != null && enterprise) {
			Util.reportIssue("Enterprise and customBundleID both set. Unsetting Enterprise option.");
			enterprise = false;
		}
		if(agency && enterprise) {
			Util.reportIssue("Both agency and enterprise set. Keeping more restrictive enterprise option.");
			agency = false;
		}
	}

	/**
	 * Only this full load also loads or extracts search text; loadFromTemp does not.
	 */
	boolean ensureLoaded() {
		if(loaded)
			return true;

		if( loadContents(false) ) {
			loadExtractedText();
			return true;
		}
		return false;
	}

	boolean loadFromTemp() {
		return loadContents(true);
	}

	/**
	 * The old path is taken before county, category and display change. If the derived path moves,
	 * which can only happen when primaryKey is 0 and directory is null, the folder is renamed in
	 * the same storage location.
	 */
	void updateFrom(ProtocolSet otherProtocol) {
		String originalPath = getDataPath();
		county = otherProtocol.county;
		category = otherProtocol.category;
		display = otherProtocol.display;
		if(!originalPath.equals(getDataPath()) && ! Util.movePath(originalPath, storageLocation, getDataPath(), storageLocation) ) {
			Util.showError("Failed to rename directory after path change. Please delete and re-download the protocol.");
		}
		totalSize = otherProtocol.totalSize;
		agency = otherProtocol.agency;
		customBundleID = otherProtocol.customBundleID;
		discontinued = otherProtocol.discontinued;
		this.enterprise = otherProtocol.enterprise;
		invisible = otherProtocol.invisible;
		isOutdated = otherProtocol.isOutdated;
		offline = otherProtocol.offline;
		offlineReason = otherProtocol.offlineReason;
		updateInformation = otherProtocol.updateInformation;
		// Version details are only taken over when both share the same primary key
		if(primaryKey == 0 || primaryKey != otherProtocol.primaryKey) {
			return;
		}
		acknowledgmentSetID = otherProtocol.acknowledgmentSetID;
		pubLevel = otherProtocol.pubLevel;
		majorVersion = otherProtocol.majorVersion;
		minorVersion = otherProtocol.minorVersion;
		revisionVersion = otherProtocol.revisionVersion;
	}

	void clearIgnoredMessages() {
		ignoredMessages.clear();
		ignoredAlerts.clear();
	}
	void clearIgnoredAlerts() {
		ignoredAlerts.clear();
	}

	void saveIndex() {
		index.save(Util.getFile(customDataPath(), Util.StorageLocation.Internal));
	}

	/**
	 * The key is the prefix followed by the id, for example "a" and 7 give "a7". Adding does not
	 * check for duplicates, and removing drops only the first match.
	 */
	void setIgnored(int id, String keyPrefix, boolean ignoring, boolean isAlert) {
		String key = keyPrefix + id;
		ArrayList<String> references = isAlert ? ignoredAlerts : ignoredMessages;
		if(ignoring)
			references.add(key);
		else
			references.remove(key);
	}

	/**
	 * Only contents and loaded are reset. The index and the restricted and stripped flags keep
	 * their values.
	 */
	void unload() {
		contents = null;
		loaded = false;
	}

	void notifyDiscontinued(boolean silentUpdate) {
		Util.showAlert(R.string.discontinuedProtocolSubject, Util.getString(R.string.discontinuedProtocolMessage, display) , protocolId, true, false, true, silentUpdate);
	}

	void notifyOutdated(boolean silentUpdate) {
		Util.showAlert(R.string.protocolOutdatedSubject , Util.getString(R.string.protocolOutdatedKnownMessage, display) , protocolId, false, false, true, silentUpdate);
	}

	void notifyUpdateAvailable(boolean silentUpdate) {
		Util.showAlert(R.string.updateAvailableSubject , Util.getString(R.string.updateAvailableMessage, display), protocolId, false, false, true, silentUpdate );
	}

	/**
	 * Values start at 1, so getValue is one more than the ordinal.
	 */
	enum PubLevel {
		Published (1),
		QA (2),
		Retired (3),
		Edit (4),
		Deleted (5),
		Importing (6);
		private final int _value;
		PubLevel(int value){
			_value = value;
		}
		public int getValue(){
			return _value;
		}
	}


	@Override
	public int compareTo(ProtocolSet other) {

		// A category missing from the list gets index -1 and sorts first.
		int categoryIndex = DataManager.getInstance().categories.indexOf(category);
		int otherCategoryIndex = DataManager.getInstance().categories.indexOf(other.category);
		if(categoryIndex != otherCategoryIndex)
			return categoryIndex - otherCategoryIndex;
		if(! county.equals(other.county))
			return county.compareTo(other.county);
		return date.compareTo(other.date);
	}

	/**
	 * False flags and null strings are left out. The ignoredMessages list itself is put into the
	 * map, and ignored alerts are not written.
	 */
	@Override
	public Object toMap() {

		HashMap<String, Object> map = new HashMap<>();

		map.put("ID", protocolId);
		map.put("county", county);
		map.put("category", category);
		ArrayList<HashMap<String, Object>> dateList = new ArrayList<>();
		HashMap<String, Object> dateMap = new HashMap<>();
		dateMap.put("date", date);
		putIfNotNull(dateMap, "effectiveDate", effectiveDate);
		putIfNotNull(dateMap, "directory", directory );

		dateList.add(dateMap);
		map.put("date", dateList);
		map.put("ignoredMessages", ignoredMessages);
		if(discontinued)
			map.put("discontinued", true);
		if(isOutdated)
			map.put("isOutdated", isOutdated);
		putIfNotNull(map, "display", display);
		putIfNotNull(map, "updateInformation", updateInformation);
		map.put("totalSize", totalSize);
			if(offline)
				map.put("offline", true);
			if(invisible)
				map.put("invisible", true);
			if(downloaded)
				map.put("downloaded", true);
			if(downloadedToc)
				map.put("downloadedToc", true);
			if(updateAvailable)
				map.put("updateAvailable", true);
			if(receiptAcknowledgedDate!=null)
				map.put("receiptAcknowledgedDate", receiptAcknowledgedDate);
			if(hasRestrictedData)
				map.put("hasRestrictedData", hasRestrictedData);
			if(hasRestrictedMD5)
				map.put("hasRestrictedMD5", hasRestrictedMD5);
			if(isDataStripped)
				map.put("isDataStripped", isDataStripped);
			if(agency)
				map.put("agency", agency);
			if(enterprise)
				map.put("enterprise", enterprise);
			if(skipLogging)
				map.put("skipLogging", true);
			putIfNotNull(map, "customBundleID", customBundleID);
			putIfNotNull(map, "offlineReason", offlineReason);
			putIfNotNull(map, "majorVersion", majorVersion);
			putIfNotNull(map, "minorVersion", minorVersion);
			putIfNotNull(map, "revisionVersion", revisionVersion);
			map.put("pk", primaryKey);
			map.put("pubLevel", pubLevel );
			map.put("acknowledgmentSetID", acknowledgmentSetID);
			// Saved as an ordinal, which the constructor turns back into a value through values().
			map.put("storageLocation", storageLocation.ordinal());

		return map;
	}

	/**
	 * Returns false after showing a link alert whose message depends on which app the link points
	 * to.
	 */
	boolean checkSupported() {
		String storeUrl = getStoreUrl();
		if(storeUrl != null) {
			Util.showLinkAlert(R.string.googlePlayGenericSubject, Util.getString(storeUrl.equals("https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider") ?
					                                      R.string.noLongerSupportedPPPNeeded :
					                                      storeUrl.equals("https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency") ?
							                                      R.string.noLongerSupportedAgencyNeeded :
							                                      R.string.customAppRequired, display), storeUrl);
			return false;
		}
		return true;
	}

	/**
	 * Locks the instance so that a running extractText sees downloaded as false at its next check.
	 * With duringUpdate, the files and storageLocation are kept and only the flags are cleared.
	 * Contents and loaded are not reset here.
	 */
	void deleteData(final boolean duringUpdate, boolean silent) {

		synchronized (this) {
			if (!duringUpdate && storageLocation != Util.StorageLocation.None) {
				// clear internal storage if we are not just in the midst of pre-download deletes
				if (storageLocation == Util.StorageLocation.External)
					Util.deletePath(getDataPath(), Util.StorageLocation.Internal, silent); //delete in the default location too.
				Util.deletePath(getDataPath(), storageLocation, silent);
				storageLocation = Util.StorageLocation.None;
			}
			downloaded = false;
			downloadedToc = false;
			updateAvailable = false;
			receiptAcknowledgedDate = null;
			hasRestrictedData = false;
			hasRestrictedMD5 = false;
			isDataStripped = false;

			DataManager.getInstance().save();
		}
	}
	void deleteExtractedText() {
		Util.deletePath(getDataPath() + "extracted_text.dat", storageLocation, true);
	}

	/**
	 * Sets whose primaryKey is 0 all share tmp/0/. The location is reset to None afterwards.
	 */
	void deleteTmpData() {

		if(storageLocation != Util.StorageLocation.None) {
			if (storageLocation == Util.StorageLocation.External)
				Util.deletePath(getTmpPath(), Util.StorageLocation.Internal, true); //delete in the default location too.
			Util.deletePath(getTmpPath(), storageLocation, true);
			storageLocation = Util.StorageLocation.None;
		}
	}

	/**
	 * Needs loaded contents; calling it after unload fails on the null contents.
	 */
	void showAlerts() {
		ArrayList<String> alerts = contents.alerts;
		if(alerts != null) {
			for(String alert : alerts)
				Util.showAlert(R.string.alertSubject, alert, protocolId, false, false, true, false);
		}
	}

	/**
	 * Assumes contents are loaded. Entries missing from the saved map end up with null text. A
	 * missing or unreadable file falls through to background extraction.
	 */
	void loadExtractedText() {
		if(!downloaded)
			return;

		if(hasExtractedText()) {
			File file = Util.getFile(getDataPath() + "extracted_text.dat", storageLocation);
			try (FileInputStream fileIn = Util.openInputStream(file);
					ObjectInputStream objIn = new ObjectInputStream(fileIn)) {
				HashMap<?, ?> data = (HashMap<?, ?>) objIn.readObject();
				for(ProtocolEntry pE : contents.protocols.values())
					pE.extractedText = (String) data.get(pE.uid);
				Util.log("Successfully loaded saved extracted text.");
				return;
			} catch (Exception e) {
				Util.log("Exception loading extracted text: " + e.getMessage());
			}
		}
		// No usable saved text, so extract it in the background
		// Shut down once the extraction has run, so its thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this::extractText);
		executor.shutdown();
	}

	/**
	 * Applies only to downloaded sets. Example: a local primaryKey of 15 against a matching 16
	 * marks an update if the matching set is visible. A date comparison counts only when the local
	 * key is 0.
	 */
	public void checkForUpdates(ProtocolSet matchingSet) {

		if(!downloaded)
			return;

		boolean updateFound;
		updateFound = (primaryKey == 0 && date.compareTo(matchingSet.date) <0);
		boolean newPrimaryKey = primaryKey != matchingSet.primaryKey;
		boolean restrictedDataMissing = UserAccount.hasAccess(this) && isDataStripped;
		if ((updateFound || newPrimaryKey || restrictedDataMissing) && matchingSet.isVisible()) {

			// The notice fires only when updateAvailable goes from false to true, so repeated
			// checks stay silent.
			if (!updateAvailable) {
				notifyUpdateAvailable(true);
			}
			updateAvailable = true;

		} else
			updateAvailable = false;

		// These notices fire only when the matching set newly reports the state; this set's own
		// flags are not changed here.
		if(!isOutdated && matchingSet.isOutdated)
			notifyOutdated(true);

		if(!discontinued && matchingSet.discontinued)
			notifyDiscontinued(true);
	}

	public String toString() {
		return category + ": " + county;
	}

	/**
	 * Discontinued sets are never available. Custom apps show invisible sets, and so do debug
	 * builds.
	 */
	boolean isAvailable() {
		if(discontinued)
			return false;

		if(Util.isCustomApp() )
			return true;

		return !invisible || Util.isDebug();
	}

	boolean isIgnored(int contentID, String keyPrefix) {
		String key = keyPrefix + contentID;
		// A key matches if it appears in either list.
		return (ignoredMessages.contains(key) || ignoredAlerts.contains(key));
	}
	boolean isAcknowledged() {
		// Acknowledged only when the saved date string equals the set's date exactly.
		return (receiptAcknowledgedDate != null) && (receiptAcknowledgedDate.equals(date));
	}

	boolean hasExtractedText() {
		return Util.fileExists(getDataPath() + "extracted_text.dat", storageLocation);
	}

	/**
	 * Message keys are kept by toMap; alert keys live only as long as this instance.
	 */
	private ArrayList<String> ignoredMessages;
	private final ArrayList<String> ignoredAlerts;

	/**
	 * Debug builds treat every set as visible.
	 */
	boolean isVisible() { return (Util.isDebug() || ( ! discontinued && ! offline));}

	/**
	 * The primary key wins, then directory, then a name built from date, county and category.
	 * Example: date "D", county "North County" and category "ALS: Adult" give
	 * "D_North_County__ALS__Adult/".
	 */
	String getDataPath() {
		if(primaryKey != 0)
			return "sets/" + primaryKey + "/";
		if(directory != null)
			return directory + "/";
		return (date + "_" + county + "__" + category).replace(" ","_").replace(",","_").replace(":","_").replace("-","_").replace("/","_").replace("|","_") + "/";
	}

	String getTmpPath() {
		return "tmp/" + (primaryKey != 0 ? primaryKey + "/" : "0/");
	}
}
