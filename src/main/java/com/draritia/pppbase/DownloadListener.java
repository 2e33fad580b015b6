/*
 * Callbacks a download task makes to its owner on the UI thread: log and alert messages, the
 * progress bar's maximum and steps, and the end of a run, which is either the last fetched body or
 * an abort.
 */
package com.draritia.pppbase;

import java.io.ByteArrayOutputStream;

/**
 * What a FileDownloadTask reports to the DownloadManager, on the UI thread.
 */
interface DownloadListener {
	void log(String message);

	void setProgressMax(int length);

	void showError(String message);

	void reportException(Exception e);

	void showAlert(int subjectResId, String message, boolean allowEmail, boolean inform);

	void showAlertResource(int subjectResId, int contentResId, boolean allowEmail, boolean inform);

	void onProgress(Integer... args);

	void onStateChanged(ByteArrayOutputStream output);

	void onAbort();
}
