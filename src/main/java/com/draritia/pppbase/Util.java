/*
 * Static helpers shared across the app. Most reach the Android context through the DataManager
 * singleton's tabs activity, so they need that activity to exist. They cover resource and
 * build-config lookups, launch ids in shared preferences, reading parsed plist values, paths under
 * internal or external storage, an external-media receiver, logging, and dialogs. Dialogs are
 * posted to the main looper and shown on the activity stored by setCurrentActivity, so any thread
 * may ask for one. The state shared across calls is externalStorageAvailable, the current activity
 * and the registered receiver.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.draritia.PPPThurstonCountyMedicOne.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class Util {

	/**
	 * None means no location had room; getFile resolves None, like Internal, under the app's files
	 * folder.
	 */
	enum StorageLocation { None, Internal, External, LegacyExternal }

	/**
	 * Set by prepareStorage and kept current by the media receiver; chooseStorageLocation checks
	 * it before trying external storage.
	 */
	static boolean externalStorageAvailable;
	private static Activity currentActivity;
	private static BroadcastReceiver mediaReceiver;

	private Util() {}

	// Context and activities

	private static DataManager dataManager() {
		// An IllegalStateException from getInstance is turned into null, so the getters below
		// return null before DataManager is ready.
		try {
			return DataManager.getInstance();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	static TabsFragmentActivity getMainActivity() {
		DataManager dm = dataManager();
		return dm == null ? null : dm.tabsActivity;
	}

	static Context getContext() {
		Activity activity = getMainActivity();
		// The application context outlives the activity; null when there is no main activity.
		return activity == null ? null : activity.getApplicationContext();
	}

	static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	static Activity getCurrentActivity() {
		return currentActivity;
	}

	static Resources getAppResources() {
		// Calls getContext() with no null check, so it needs the main activity to exist, as do the
		// helpers built on it.
		return getContext().getResources();
	}

	static ActivityManager getActivityManager() {
		return (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logException(e);
			// An empty PackageInfo lets callers go on; its lastUpdateTime is then 0.
			return new PackageInfo();
		}
	}

	static int getScreenWidth() {
		return getAppResources().getDisplayMetrics().widthPixels;
	}

	static int getScreenHeight() {
		return getAppResources().getDisplayMetrics().heightPixels;
	}

	static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, reported as unavailable.
		return info != null && info.isConnected();
	}

	// Strings, colours, icons

	static String getString(int id) {
		return getAppResources().getString(id);
	}

	static String getString(int id, Object... args) {
		return getAppResources().getString(id, args);
	}

	static int getColor(int id) {
		return getContext().getColor(id);
	}

	static Drawable loadIcon(String iconPath, int size) {
		ProtocolSet set = getCurrentProtocolSet();
		// Icons resolve against the current set's data folder; with no set, or a size below 1,
		// nothing is loaded.
		if (set == null || size < 1)
			return null;
		File file = getFile(set.getDataPath() + iconPath, set.storageLocation);
		if (!file.exists())
			return null;
		Drawable icon = Drawable.createFromPath(file.getPath());
		// Bounds make the drawable size by size pixels; for example, 48 gives a 48 by 48 square.
		if (icon != null)
			icon.setBounds(0, 0, size, size);
		return icon;
	}

	// Build settings (res/values/config.xml)

	static boolean isCustomApp() { return getAppResources().getBoolean(R.bool.customApp); }
	static boolean isAgencyApp() { return getAppResources().getBoolean(R.bool.agencyApp); }
	static boolean isEnterpriseApp() { return getAppResources().getBoolean(R.bool.enterpriseApp); }
	static boolean isSingleSetApp() { return getAppResources().getBoolean(R.bool.singleSetApp); }
	static boolean isMetaFilterEnabled() { return getAppResources().getBoolean(R.bool.metaFilterEnabled); }
	static boolean highlightLinks() { return getAppResources().getBoolean(R.bool.highlightLinks); }
	static int getSingleSetId() { return getAppResources().getInteger(R.integer.singleSetId); }
	static int getSingleSetMetaId() { return getAppResources().getInteger(R.integer.singleSetMetaId); }
	static int getLaunchMode() { return getAppResources().getInteger(R.integer.launchMode); }
	static String getMetaFilter() { return getString(R.string.metaFilter); }
	static String getLocation() { return getString(R.string.location); }
	static String getTosPrefix() { return nonEmptyString(R.string.tosPrefix); }
	static String getTosOverride() { return nonEmptyString(R.string.tosOverride); }

	/**
	 * A blank resource value is returned as null, so callers test for null alone.
	 */
	private static String nonEmptyString(int id) {
		String value = getString(id);
		return value.isEmpty() ? null : value;
	}

	static boolean isDebug() {
		// Reads the debuggable flag of the installed app.
		return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	static String getAppName() {
		return getString(R.string.appFriendlyName);
	}

	static String getBundleId() {
		return getContext().getPackageName();
	}

	// Launch ids

	private static SharedPreferences preferences() {
		return getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
	}

	static long currentLaunchId() {
		// The install or update time serves as the launch id, so it changes with each app update;
		// a stored value of 0 means none was saved yet.
		return getPackageInfo().lastUpdateTime;
	}

	static long lastLaunchId() {
		return preferences().getLong("lastLaunchId", 0);
	}

	static void setLastLaunchId(long id) {
		preferences().edit().putLong("lastLaunchId", id).apply();
	}

	// Threads

	static void checkThread() {
		// Logs rather than throws, naming the caller from stack frame 1, since frame 0 is
		// checkThread itself.
		if (Looper.myLooper() != Looper.getMainLooper())
			logError("Called off the main thread: " + new Throwable().getStackTrace()[1]);
	}

	static Thread getCurrentThread() {
		return Thread.currentThread();
	}

	static Thread getMainThread() {
		return Looper.getMainLooper().getThread();
	}

	// Protocol sets

	static ProtocolSet getCurrentProtocolSet() {
		DataManager dm = dataManager();
		// The current set is whatever the main protocol list shows; null before DataManager or
		// that list exists.
		return dm == null || dm.protocolListView == null ? null : dm.protocolListView.protocol;
	}

	static ProtocolSet findProtocolSet(int protocolId) {
		// Linear search in which the first set with the id wins; null when none matches.
		return findProtocolSetIn(protocolId, DataManager.getInstance().getProtocolSets());
	}

	static ProtocolSet findProtocolSetIn(int protocolId, ArrayList<ProtocolSet> sets) {
		for (ProtocolSet set : sets)
			if (set.protocolId == protocolId)
				return set;
		return null;
	}

	@SuppressWarnings("unchecked")
	static ArrayList<ProtocolSet> parseProtocolSets(PropertyListHandler handler) {
		ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>) handler.root.get("protocolList");
		// Null tells the caller the index had no protocolList, as distinct from an empty one.
		if (dicts == null)
			return null;
		ArrayList<ProtocolSet> sets = new ArrayList<>();
		for (HashMap<String, Object> dict : dicts)
			sets.add(new ProtocolSet(dict));
		return sets;
	}

	@SuppressWarnings("unchecked")
	static ArrayList<Pair<String, String>> parseCategories(PropertyListHandler handler) {
		ArrayList<String> names = (ArrayList<String>) handler.root.get("categories");
		ArrayList<String> longNames = (ArrayList<String>) handler.root.get("categoriesLong");
		if (names == null || longNames == null)
			return null;
		ArrayList<Pair<String, String>> categories = new ArrayList<>();
		// Pairs by position up to the shorter list; for example, 3 names and 2 long names give 2
		// pairs.
		for (int i = 0; i < Math.min(names.size(), longNames.size()); ++i)
			categories.add(new Pair<>(names.get(i), longNames.get(i)));
		return categories;
	}

	static boolean getBoolean(HashMap<String, Object> map, String key) {
		Object value = map.get(key);
		// A missing key reads as false here and 0 below; a present value must be a Boolean or a
		// Number, or the cast throws.
		return value != null && (Boolean) value;
	}

	static int getInt(HashMap<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	static String todayString() {
		// Locale.US keeps the digits and format fixed whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	static boolean isForPlatform(HashMap<String, Object> message, String platform) {
		Object platforms = message.get("platforms");
		// A message without a platforms list is for every platform.
		return !(platforms instanceof List) || ((List<?>) platforms).contains(platform);
	}

	// Storage

	static File getFile(String relPath, StorageLocation location) {
		Context context = getContext();
		File root;
		// LegacyExternal is a folder named after the package at the external storage root; all
		// other values fall to the internal files folder.
		switch (location) {
			case External: root = context.getExternalFilesDir(null); break;
			case LegacyExternal: root = new File(Environment.getExternalStorageDirectory(), context.getPackageName()); break;
			default: root = context.getFilesDir();
		}
		return new File(root, relPath);
	}

	static boolean fileExists(String relPath, StorageLocation location) {
		return getFile(relPath, location).exists();
	}

	static FileInputStream openIfExists(String relPath, StorageLocation location) {
		// Returns null instead of throwing when the file is missing; the caller closes the stream.
		try {
			return new FileInputStream(getFile(relPath, location));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	static FileInputStream openInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	static FileOutputStream openOutputStream(File file) throws FileNotFoundException {
		File parent = file.getParentFile();
		// Parent folders are made first, so a write into a new subfolder, such as an unzipped
		// entry, succeeds.
		if (parent != null)
			parent.mkdirs();
		return new FileOutputStream(file);
	}

	static void deletePath(String relPath, StorageLocation location, boolean silent) {
		File file = getFile(relPath, location);
		try {
			// A missing path is not an error, and forceDelete removes a folder with its contents.
			if (file.exists())
				FileUtils.forceDelete(file);
		} catch (IOException e) {
			logException(e);
			if (!silent)
				showError("Unable to delete " + relPath + ": " + e.getMessage());
		}
	}

	static boolean movePath(String from, StorageLocation fromLocation, String to, StorageLocation toLocation) {
		// toc.xml of an External set lives in the Internal folder of the same path.
		if (fromLocation == StorageLocation.External && fileExists(from, StorageLocation.Internal)
				&& !movePath(from, StorageLocation.Internal, to, StorageLocation.Internal))
			return false;
		File source = getFile(from, fromLocation);
		File target = getFile(to, toLocation);
		try {
			// An existing target is removed first, because the commons-io move methods fail when
			// the destination exists.
			if (target.exists())
				FileUtils.forceDelete(target);
			if (source.isDirectory())
				FileUtils.moveDirectory(source, target);
			else
				FileUtils.moveFile(source, target);
			return true;
		} catch (IOException e) {
			logException(e);
			return false;
		}
	}

	static StorageLocation chooseStorageLocation(long bytes) {
		// Internal storage is preferred, and external is tried only while mounted; for example, a
		// 50 MB set with 20 MB free inside and 1 GB outside gives External.
		if (getContext().getFilesDir().getUsableSpace() >= bytes)
			return StorageLocation.Internal;
		File external = externalStorageAvailable ? getContext().getExternalFilesDir(null) : null;
		if (external != null && external.getUsableSpace() >= bytes)
			return StorageLocation.External;
		return StorageLocation.None;
	}

	static void prepareStorage() {
		getContext().getFilesDir().mkdirs();
		externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static void startListeners() {
		// A second call does nothing, so one stopListeners call unregisters the receiver.
		if (mediaReceiver != null)
			return;
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("file");
		getContext().registerReceiver(mediaReceiver, filter);
	}

	static void stopListeners() {
		if (mediaReceiver == null)
			return;
		getContext().unregisterReceiver(mediaReceiver);
		mediaReceiver = null;
	}

	// URLs

	private static void startIntent(Intent intent) {
		// NEW_TASK is needed because the application context, not an activity, starts the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logException(e);
		}
	}

	static void openUrl(String url) {
		startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// Logging

	private static String tag() {
		// Before a context exists the tag falls back to "App", so logging works at any time.
		return getContext() == null ? "App" : getAppName();
	}

	static void log(String message) { Log.i(tag(), String.valueOf(message)); }
	static void logDebug(String message) { Log.d(tag(), String.valueOf(message)); }
	static void logInfo(String message) { Log.i(tag(), String.valueOf(message)); }
	static void logWarning(String message) { Log.w(tag(), String.valueOf(message)); }
	static void logError(String message) { Log.e(tag(), String.valueOf(message)); }

	static void logException(Throwable e) {
		// The stack trace is logged along with the message.
		Log.e(tag(), String.valueOf(e.getMessage()), e);
	}

	static void logCall() {
		// Frame 1 is the method that called logCall.
		logDebug(String.valueOf(new Throwable().getStackTrace()[1]));
	}

	static void reportIssue(String text) {
		logError(text);
	}

	// Dialogs

	private static void postDialog(Consumer<AlertDialog.Builder> content) {
		// The activity is read when the post runs, not when it is queued, so a dialog for a
		// finishing or absent activity is dropped with a warning.
		new Handler(Looper.getMainLooper()).post(() -> {
			Activity activity = getCurrentActivity();
			if (activity == null || activity.isFinishing()) {
				logWarning("No activity to show a dialog.");
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			content.accept(builder);
			builder.show();
		});
	}

	static void showAlert(int subject, String message, Integer protocolId, boolean allowEmail, boolean unused,
			boolean ignorable, boolean silent) {
		log(getString(subject) + ": " + message);
		// Silent alerts are only logged.
		if (silent)
			return;
		// The message's hash identifies the alert in the ignore list, and a null message uses 0.
		final int key = message == null ? 0 : message.hashCode();
		final DataManager dm = ignorable ? DataManager.getInstance() : null;
		// With a protocolId that matches a set, the ignore flag lives on that set, otherwise on
		// DataManager; the same choice is reused by the don't-show-again button.
		final ProtocolSet set = ignorable && protocolId != null ? findProtocolSet(protocolId) : null;
		if (ignorable && (set != null ? set.isIgnored(key, "alert") : dm.isIgnored(key, "alert")))
			return;
		postDialog(builder -> {
			builder.setTitle(subject).setMessage(message).setPositiveButton(R.string.OK, null);
			if (allowEmail)
				builder.setNeutralButton(R.string.email, (dialog, which) -> startIntent(
						new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
								.putExtra(Intent.EXTRA_SUBJECT, getString(subject))
								.putExtra(Intent.EXTRA_TEXT, message)));
			if (ignorable)
				builder.setNegativeButton(R.string.dontShowAgain, (dialog, which) -> {
					if (set != null)
						set.setIgnored(key, "alert", true, false);
					else
						dm.setIgnored(key, "alert", true, false);
					dm.save();
				});
		});
	}

	static void showAlert(int subject, int message, Integer protocolId, boolean allowEmail, boolean unused,
			boolean ignorable, boolean silent) {
		showAlert(subject, getString(message), protocolId, allowEmail, unused, ignorable, silent);
	}

	static void showMessageResource(int message) {
		showAlert(R.string.alertSubject, message, null, false, false, false, false);
	}

	private static void errorDialog(String message, DialogInterface.OnDismissListener onDismiss) {
		logError(message);
		postDialog(builder -> builder.setTitle(R.string.errorSubject).setMessage(message)
				.setPositiveButton(R.string.OK, null).setOnDismissListener(onDismiss));
	}

	static void showError(String message) {
		errorDialog(message, null);
	}

	static void showFatalError(String message) {
		// Dismissing a fatal error finishes the main activity.
		errorDialog(message, dialog -> {
			Activity activity = getMainActivity();
			if (activity != null)
				activity.finish();
		});
	}

	static void showLinkAlert(int subject, String message, String url) {
		postDialog(builder -> builder.setTitle(subject).setMessage(message)
				.setPositiveButton(R.string.OK, null)
				.setNeutralButton(R.string.open, (dialog, which) -> openUrl(url)));
	}

	static void showToast(String text, int duration) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Context context = getContext();
			if (context != null)
				Toast.makeText(context, text, duration).show();
		});
	}

	static void showConfirmDialog(DialogInterface.OnClickListener accept, DialogInterface.OnClickListener decline) {
		final DataManager dm = DataManager.getInstance();
		// The dialog can't be cancelled, so the user must accept or decline; accepting records the
		// current terms version and saves before the caller's listener runs.
		postDialog(builder -> builder.setTitle(R.string.termsSubject).setMessage(dm.tosText)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, (dialog, which) -> {
					dm.acceptedTosVersion = dm.tosVersion;
					dm.save();
					if (accept != null)
						accept.onClick(dialog, which);
				})
				.setNegativeButton(R.string.decline, decline));
	}

	static boolean confirm(int message) {
		// The key comes from the resource entry name, so one yes covers every later call with the
		// same string.
		final String key = "confirmed_" + getAppResources().getResourceEntryName(message);
		final SharedPreferences preferences = preferences();
		// Once confirmed this returns true at once; otherwise it asks and returns false, so the
		// action is refused this time and a later call returns true after the user answers yes.
		if (preferences.getBoolean(key, false))
			return true;
		postDialog(builder -> builder.setMessage(message)
				.setPositiveButton(R.string.yes, (dialog, which) -> preferences.edit().putBoolean(key, true).apply())
				.setNegativeButton(R.string.no, null));
		return false;
	}
}
