package com.draritia.pppbase;

import android.os.AsyncTask;

import java.io.File;

/**
 * Parses a downloaded index plist off the UI thread; the listener gets null when it can't be read.
 */
public class IndexDownloadTask extends AsyncTask<File, Void, PropertyListHandler> {
	interface Listener {
		void onIndexReceived(IndexDownloadTask task, PropertyListHandler handler);
	}

	private final Listener listener;

	IndexDownloadTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected PropertyListHandler doInBackground(File... files) {
		PropertyListHandler handler = new PropertyListHandler(null);
		// Only the first file is read; a parse failure or a plist without a top-level dict gives
		// null.
		return handler.parse(files[0]) ? handler : null;
	}

	@Override
	protected void onPostExecute(PropertyListHandler handler) {
		// Passes itself so a listener can tell which task finished.
		listener.onIndexReceived(this, handler);
	}
}
