/*
 * Runs on a background thread to fetch a batch of files. Each file is either copied from the
 * parent set's local data or downloaded over HTTP, then written or unzipped into the target
 * location. Byte counts reach the listener through publishProgress, and the progress maximum is
 * raised whenever an unsized download reports its length. A failure on any file stops the batch
 * and stores a message in error; onPostExecute then shows it and calls onAbort. On success, the
 * last downloaded body goes to onStateChanged.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches each task's file into dirPath + fileName in the storage location: a copy of the parent
 * set's file when its hash equals the task's, else the body of its url, checked against the MD5 in
 * pass when one is given. A body that is a zip archive is a folder entry and is unpacked into that
 * folder. The result is the last body fetched.
 */
public class FileDownloadTask extends AsyncTask<DownloadManager.DownloadTask, Integer, ByteArrayOutputStream> {
	private final DownloadListener listener;
	private final Util.StorageLocation location;
	private final ProtocolSet parent;
	private String error;
	/**
	 * The background thread grows total and onProgressUpdate reads it on the UI thread; volatile
	 * lets the reader see the latest sum.
	 */
	private volatile int total;
	/**
	 * The last value sent to setProgressMax; -1 makes the first progress update always send one.
	 */
	private int max = -1;

	FileDownloadTask(DownloadListener listener, Util.StorageLocation location, ProtocolSet parent) {
		this.listener = listener;
		this.location = location;
		this.parent = parent;
	}

	@Override
	protected ByteArrayOutputStream doInBackground(DownloadManager.DownloadTask... tasks) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int done = 0;
		// Declared sizes give the first total; tasks of size 0 add their Content-Length once the
		// response arrives.
		for (DownloadManager.DownloadTask task : tasks)
			total += task.size;
		for (int i = 0; i < tasks.length && !isCancelled(); i++) {
			DownloadManager.DownloadTask task = tasks[i];
			File target = Util.getFile(task.dirPath + task.fileName, location);
			HttpURLConnection connection = null;
			try {
				// The local copy is used only when the expected hash equals the existing file's
				// hash, so an unchanged file skips the network while its declared size still
				// counts as done.
				if (parent != null && task.local != null && task.pass != null && task.pass.equals(task.local.hash)) {
					File source = Util.getFile(parent.getDataPath() + task.local.fileName, parent.storageLocation);
					if (source.isDirectory())
						FileUtils.copyDirectory(source, target);
					else
						FileUtils.copyFile(source, target);
					done += task.size;
					publishProgress(done, i, tasks.length);
					continue;
				}
				Util.log("Downloading " + task.url);
				connection = (HttpURLConnection) task.url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP status " + connection.getResponseCode());
				// Example: tasks of 100 and 0 bytes start total at 100; if the second reports 50
				// bytes, total becomes 150 and the next progress update resends the maximum.
				if (task.size == 0 && connection.getContentLength() > 0)
					total += connection.getContentLength();
				body = new ByteArrayOutputStream();
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[16384];
				try (InputStream in = connection.getInputStream()) {
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						body.write(buffer, 0, n);
						md5.update(buffer, 0, n);
						done += n;
						publishProgress(done, i, tasks.length);
					}
				}
				// A cancel during the read returns before the partial body is checked or written.
				if (isCancelled())
					return null;
				StringBuilder hash = new StringBuilder();
				for (byte b : md5.digest())
					hash.append(String.format("%02x", b));
				if (task.pass != null && !task.pass.equalsIgnoreCase(hash.toString()))
					throw new IOException("The checksum does not match.");
				byte[] bytes = body.toByteArray();
				// A body starting with the bytes 'P','K' is taken as a zip archive and unpacked
				// with target as the folder.
				if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K')
					unzip(bytes, target);
				else
					try (FileOutputStream out = Util.openOutputStream(target)) {
						out.write(bytes);
					}
			} catch (Exception e) {
				Util.logException(e);
				error = "Unable to download " + task.fileName + ": " + e.getMessage();
				return null;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
		// body holds the last HTTP body; a batch served wholly by local copies returns the empty
		// stream made at the start.
		return isCancelled() ? null : body;
	}

	private static void unzip(byte[] zip, File folder) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory())
					file.mkdirs();
				else
					try (FileOutputStream out = Util.openOutputStream(file)) {
						byte[] buffer = new byte[16384];
						for (int n; (n = in.read(buffer)) > 0; )
							out.write(buffer, 0, n);
					}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only changes are sent, so setProgressMax runs once per new total.
		if (total != max)
			listener.setProgressMax(max = total);
		listener.onProgress(values);
	}

	@Override
	protected void onPostExecute(ByteArrayOutputStream result) {
		if (result != null)
			listener.onStateChanged(result);
		else {
			Util.showError(error);
			listener.onAbort();
		}
	}

	@Override
	protected void onCancelled(ByteArrayOutputStream result) {
		Util.showError("The download was cancelled.");
		listener.onAbort();
	}
}
