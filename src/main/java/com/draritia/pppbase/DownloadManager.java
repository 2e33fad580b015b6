/*
 * Downloads a protocol set in three stages, each run by a worker task that reports back through
 * the DownloadListener callbacks: the server index, then the set's table of contents, then its
 * files. The state field records the stage, and onStateChanged, called when a stage's task
 * completes, starts the next one. index.plist is parsed by a separate task whose result reaches
 * onIndexLoaded. Alerts, errors and debug text from workers are queued in pendingMessages and
 * shown only by flushMessages. Failed steps call finishDownload, which notifies the finish
 * listener and deletes temporary data, while success reports through the ready listener.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/*
 * Manages grabbing the index, the table of contents, and then the
 * individual files that make up a protocol. The progress dialog and
 * user prompts are handled on the UI thread, while the downloading
 * itself is managed by several asynchronous tasks. DownloadManager
 * aids with the messaging between the UI and worker threads.
 */

public class DownloadManager extends Handler implements DownloadListener {

    /**
     * Set from startAdd's shallow flag. When true, startFileDownloads fetches no files and only
     * runs an empty file task.
     */
    private boolean isUpdate;

    /**
     * Stages advance in declared order: index, then contents, then files.
     */
    enum TaskState {
        TaskStateIndex,
        TaskStateToc,
        TaskStateFiles,
        TaskStateDone
    }

    public interface FinishListener {
        void onFinished(DownloadManager manager);
    }

    public interface ReadyListener {
        void onReady(DownloadManager manager, ProtocolSet set);
    }

    /**
     * cancelDownloads clears both listeners, and finishDownload returns at once when both are
     * null, so a finish arriving after a cancel does nothing.
     */
    private FinishListener  finishListener;
    private ReadyListener   readyListener;

    /**
     * One item to fetch: its destination folder and name, the expected size, the entry hash kept
     * in pass, and the same-named local entry of the parent set when there is one.
     */
    class DownloadTask {
        URL url;
        String dirPath, fileName, pass;
        FileEntry local;
        int size;

        DownloadTask(String url, String dirPath, String fileName, String pass, FileEntry local, int size) {
            this.dirPath = dirPath;
            this.fileName = fileName;
            this.pass = pass;
            this.size = size;
            this.local = local;

            try {
                this.url = new URL(url);
            }
            catch (MalformedURLException e) {
                // On a malformed URL the url field stays null and the whole download finishes at
                // once, which also clears selectedSet. startFileDownloads checks for that after
                // building its tasks.
                Util.logError("MalformedURLException for: " + url);
                finishDownload();
            }
        }
    }

    private Context context;

    /**
     * Recorded by createProgressDialog for every dialog it builds, so onProgress swaps the spinner
     * for a horizontal bar only once.
     */
    private int progressStyle;
    private ProgressDialog progressDialog;

    /**
     * indexTask parses index.plist, while currentTask fetches the index, the contents or the
     * files, one at a time.
     */
    private IndexDownloadTask indexTask;
    private FileDownloadTask currentTask;

    private TaskState state;

    /**
     * -1 means unset. startAddingProtocol sets addIndex and startAdd sets updateIndex.
     * onIndexLoaded picks the selected set by addIndex when it is set, else by updateIndex.
     */
    private int addIndex;
    private int updateIndex;
    private ProtocolSet selectedSet;

    /**
     * Parsed from the index in onIndexLoaded and later handed to DataManager when the set is
     * stored.
     */
    private ArrayList<ProtocolSet> sets;
    private ArrayList<Pair<String, String>> categories;

    private void onAddConfirmed(DialogInterface dialog, int which) {
        // A set with a positive totalSize first shows the size warning, whose Download button
        // starts the index fetch. A size of zero or less starts the fetch at once.
        ProtocolSet set = Util.findProtocolSet(updateIndex);
        if (set.totalSize > 0) {
            dialog.dismiss();
            showSizeWarning(set.totalSize);
        } else {
            startIndexDownload();
        }
    }

    private void onAddCancelled(DialogInterface dialog, int which) {
        finishDownload();
    }

    // An acknowledgment sent to the server answers on the request's worker thread.
    private void onAccountUpdated(Boolean success) {
        // The account request answers on a worker thread, but listeners and dialogs must run on
        // the main thread, so the result is posted there.
        Util.getMainActivity().runOnUiThread(() -> {
            notifyReady(this, selectedSet);
            flushMessages();
        });
    }

    private void onAccountSkipped(Boolean success) {
        Util.getMainActivity().runOnUiThread(() -> {
            notifyReady(this, null);
            flushMessages();
        });
    }

    private void onAccountPrompt(DialogInterface dialog, int which) {
        // Chosen after a logged-in refresh in which the current set's primaryKey changed. Receipt
        // is acknowledged, and its callback reports ready with no set.
        UserAccount.acknowledgeReceipt(Util.getCurrentProtocolSet(), this::onAccountSkipped);
        progressDialog.dismiss();
    }

    private void onTermsAccepted(DialogInterface dialog, int which) {
        notifyReady(this, null);
        flushMessages();
    }

    private void onSizeDownload(DialogInterface dialog, int which) {
        startIndexDownload();
        dialog.dismiss();
    }

    private void onSizeCancel(DialogInterface dialog, int which) {
        finishDownload();
        dialog.dismiss();
    }

    /**
     * Runs when the user cancels the progress dialog. It stops whichever task is running and
     * finishes the download.
     */
    private void onProgressCancelled(DialogInterface dialog) {
        Util.checkThread();
        cancelDownloads();
    }

    private void onIndexReceived(IndexDownloadTask task, PropertyListHandler handler) {
        // Only the parsed handler is used. A null handler, meaning the index could not be read, is
        // handled in onIndexLoaded.
        onIndexLoaded(handler);
    }

    // Handling of noneable UI components
    private final int WHAT_ALERT = 0;
    private final int WHAT_DEBUG = 1;
    private final int WHAT_ERROR = 2;
    /**
     * Filled by the DownloadListener callbacks and drained in order by flushMessages. Messages
     * stay queued while no context is attached.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<>();

    private void flushMessages() {
        // DataManager's own messages are shown first, even when no context is attached.
        DataManager.getInstance().showMessages();

        if (context == null)
            return;

        StringBuilder logs = new StringBuilder();
        // Alerts are shown one by one and errors are only logged. Debug lines are joined and shown
        // as a single error at the end, so two debug messages "a" and "b" appear as "a\nb\n".
        while (pendingMessages.size() > 0) {
            Message msg = pendingMessages.remove(0);
            Bundle data = msg.getData();
            switch (msg.what) {
                case WHAT_ALERT :
                    Util.showAlert(data.getInt("subjectResId"), data.getString("messageString"), null, data.getBoolean("email"), false, false, false);
                    break;
                case WHAT_DEBUG :
                    logs.append(data.getString("messageString"));
                    logs.append("\n");
                    break;
                case WHAT_ERROR :
                    String message = data.getString("messageString");
                    Util.logError(message);
                    break;
            }
        }
        if (logs.length() == 0)
            return;
        Util.showError(logs.toString());
    }

    // Helpers and wrappers

    private ProgressDialog createProgressDialog(int style, Context context) {
        // The current activity takes precedence over the given context. The method returns null
        // when neither exists, and callers must handle that.
        Context activeContext = Util.getCurrentActivity();
        if (activeContext != null)
            context = activeContext;
        if (context == null)
            return null;
        ProgressDialog dialog = new ProgressDialog(context);

        progressStyle = style;

        dialog.setProgressStyle(style);
        dialog.setCancelable(true);
        dialog.setMessage("Downloading...");
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog cancels the download.
        dialog.setOnCancelListener(this::onProgressCancelled);

        return dialog;
    }

    private void showProgress() {
        // Nothing is shown unless a task exists and a context is attached.
        if (currentTask == null || context == null)
            return;

        if (progressDialog == null) {
            progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, context);
        }
        // Without a dialog the download can be neither shown nor cancelled, so it is stopped.
        if (progressDialog == null)
            cancelDownloads();
        else
            progressDialog.show();
    }

    private void notifyFinished(DownloadManager manager) {
        if (finishListener != null)
            finishListener.onFinished(manager);
    }

    private void notifyReady(DownloadManager manager, ProtocolSet set) {
        if (readyListener != null)
            readyListener.onReady(manager, set);
    }

    // General purpose

    private void startFileDownloads(ProtocolSet set, ProtocolSet parent) {
        state = TaskState.TaskStateFiles;
        set.downloadedToc = true;
        // Both the new set's temporary contents and, when adding into an existing set, the
        // parent's contents must load. Either failure ends the download.
        if (!set.loadFromTemp() || ((parent != null) && !parent.ensureLoaded())) {
            Util.log("Failed to load sets");
            finishDownload();
            return;
        }
        ProtocolContents contents = set.contents;
        HashMap<String, FileEntry> files = contents.files;
        HashMap<String, FileEntry> folders = contents.folders;

        ArrayList<DownloadTask> tasks = new ArrayList<>();
        long dataSizeRequired = 0;

        for (FileEntry file : files.values()) {
            Util.log("Setting up for update: " + file.fileName);
            // For an add, each new entry is paired with the parent's file or folder of the same
            // name. Sizes are summed for the storage check.
            FileEntry localFile = parent != null ? parent.contents.files.get(file.fileName) : null;
            tasks.add(new DownloadTask(file.url, set.getTmpPath(), file.fileName, file.hash, localFile, file.size));
            dataSizeRequired += file.size;
        }
        for (FileEntry folder : folders.values()) {
            Util.log("Setting up for update: " + folder.fileName);
            FileEntry localFile = parent != null ? parent.contents.folders.get(folder.fileName) : null;
            tasks.add(new DownloadTask(folder.url, set.getTmpPath(), folder.fileName, folder.hash, localFile, folder.size));
            dataSizeRequired += folder.size;
        }
        // A malformed URL has finished the download already, clearing selectedSet.
        if (selectedSet == null)
            return;

        progressDialog.setMessage("Copying old files...");
        // A shallow add fetches nothing new. An empty task array is run so the stage still
        // completes through onStateChanged.
        if (isUpdate) {
            currentTask = new FileDownloadTask(this, Util.StorageLocation.None, null);
            currentTask.execute(new DownloadTask[0]);
            return;
        }
        // Storage is chosen by total size. When no location has room, the alert rounds up to whole
        // megabytes: 5,000,000 bytes gives 5000000 / 1024 / 1024 = 4 by integer division, plus 1,
        // so the alert shows 5.
        Util.StorageLocation location = Util.chooseStorageLocation(dataSizeRequired);
        if (location == Util.StorageLocation.None) {
            Util.showAlert(
                    R.string.outOfSpaceSubject,
                    Util.getString(R.string.notEnoughSpaceMessage, dataSizeRequired / 1024 / 1024 + 1),
                    null, false, false, false, false
            );
            finishDownload();
            return;
        }
        // Stored on the set so the Files stage moves the temporary folder within this same
        // location.
        set.storageLocation = location;

        currentTask = new FileDownloadTask(this, location, parent);
        currentTask.execute(tasks.toArray(new DownloadTask[0]));
    }

    private void startTocDownload() {
        state = TaskState.TaskStateToc;

        String url;
        // Sets with a positive primaryKey fetch their contents by key, and other sets by protocol
        // id plus the app's index file name.
        if (selectedSet.primaryKey > 0)
            url = "https://www.vendor.example/getTocDB.php?setPK=" + selectedSet.primaryKey;
        else
            url = "https://www.vendor.example/getToc.php?op=replacefiles&protocol=" + selectedSet.protocolId + "&indexFile=" + Util.getString(R.string.indexFile);
        url += "&debug=" + Util.isDebug();
        url += "&updating=" + (updateIndex == -1);
        // A non-default server URL is passed on by host name only. An unparseable one is logged
        // and left out of the query.
        if (!DataManager.getInstance().serverUrl.equals("https://api.vendor.example/")) {
            try {
                URL server = new URL(DataManager.getInstance().serverUrl);
                url += "&server=" + server.getHost();
            }
            catch(MalformedURLException e) {
                Util.logException(e);
            }
        }

        currentTask = new FileDownloadTask(this, Util.StorageLocation.Internal, null);
        // The contents file is saved as toc.xml in the set's temporary folder.
        DownloadTask task = new DownloadTask(url, selectedSet.getTmpPath(), "toc.xml", null, null, 0);
        currentTask.execute(task);
    }

    // Notify the finish listener, flush pending messages and dismiss the progress dialog.
    private void finishDownload() {
        // After cancelDownloads has cleared both listeners this returns at once, so finishing runs
        // only once per cancel.
        if (finishListener == null && readyListener == null)
            return;
        Util.checkThread();

        currentTask = null;
        indexTask = null;
        notifyFinished(this);
        flushMessages();
        progressDialog.dismiss();

        // Temporary data of a failed or cancelled set is deleted. Clearing selectedSet also tells
        // startFileDownloads that the download has ended.
        if (selectedSet != null) {
            selectedSet.deleteTmpData();
            selectedSet = null;
        }
    }

    private void onIndexLoaded(PropertyListHandler handler) {
        DataManager dataManager = DataManager.getInstance();

        // A null handler means the index could not be read, and this is reported as the server
        // being unavailable.
        if (handler == null) {
            showAlertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            finishDownload();
            return;
        }

        sets = Util.parseProtocolSets(handler);
        categories = Util.parseCategories(handler);

        if ((sets == null) || (categories == null)) {
            showError("Index contains no information. Please try again momentarily.");
            finishDownload();
            return;
        }

        HashMap<String, Object> props = handler.root;
        Util.log("Checking online: " + props.get("online"));
        boolean online = Util.getBoolean(props, "online");
        // When offline, release builds queue the alert and keep going. All other
        // builds stop here.
        if (!online) {
            showAlertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            if (Util.isDebug()) {
                finishDownload();
                return;
            }
        }

        // The {location} and {name} placeholders are filled in. A prefix goes before the text with
        // a blank line between them, and an override replaces the whole text, prefix included.
        dataManager.tosText = (String)props.get("TermsOfService");
        dataManager.tosText = dataManager.tosText.replace("{location}", Util.getLocation());
        dataManager.tosText = dataManager.tosText.replace("{name}", Util.getAppName());
        if (Util.getTosPrefix() != null)
            dataManager.tosText = Util.getTosPrefix() + "\n\n" + dataManager.tosText;
        if (Util.getTosOverride() != null)
            dataManager.tosText = Util.getTosOverride();

        dataManager.tosVersion = (String)props.get("TOSVersion");
        dataManager.messages = new ArrayList<>();
        ArrayList<HashMap<String, Object>> messages = (ArrayList<HashMap<String, Object>>)props.get("messages");
        if (messages != null) {
            dataManager.messages.addAll(messages);
        }

        int minVersion = Util.getInt(props,"minGlobalAndroidVersionCode");
        dataManager.minGlobalAndroidVersionCode = minVersion;

        // When a target set is named, the app version is checked and the flow moves on to the
        // contents stage. Otherwise this was a plain index refresh.
        if (addIndex > -1 || updateIndex > -1) {
            // For example, with minVersion 40 and app version 39, the user is sent to update the
            // app and nothing is downloaded.
            if (dataManager.appVersionCode < minVersion) {
                Util.showLinkAlert(
                        R.string.appUpdateRequiredSubject,
                        Util.getString(R.string.appUpdateRequiredGlobalMessage, Util.getAppName()),
                        "https://vendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getBundleId()
                );
                finishDownload();
                return;
            }
            selectedSet = Util.findProtocolSetIn((addIndex == -1 ? updateIndex : addIndex), sets);
            Objects.requireNonNull(selectedSet);
            // Hidden sets are refused outside debug builds, and the message includes the set's
            // offline reason.
            if (!selectedSet.isVisible() && !Util.isDebug()) {
                showAlert(R.string.protocolUnavailableSubject, Util.getString(R.string.protocolUnavailableMessage, selectedSet.offlineReason), false, false);
                finishDownload();
                return;
            }
            if (!selectedSet.checkSupported()) {
                finishDownload();
                return;
            }
            // Leftover temporary data from an earlier attempt is removed before contents are
            // fetched into that folder.
            selectedSet.deleteTmpData();
            startTocDownload();
        } else {
            // The current set's primaryKey is read before updateProtocolSets and compared after it.
            // A change routes the flow through the account prompt instead of the plain terms callback.
            int lastSetPK = 0;
            if (Util.getCurrentProtocolSet() != null)
                lastSetPK = Util.getCurrentProtocolSet().primaryKey;
            dataManager.updateProtocolSets(sets, categories, null);
            dataManager.touch();

            DialogInterface.OnClickListener cb;
            if (UserAccount.isLoggedIn() && Util.getCurrentProtocolSet() != null && Util.getCurrentProtocolSet().primaryKey != lastSetPK)
                cb = this::onAccountPrompt;
            else
                cb = this::onTermsAccepted;
            // The terms are shown for confirmation only when the server's version differs from the
            // accepted one. Otherwise the chosen callback runs at once with no dialog.
            if (!dataManager.tosVersion.equals(dataManager.acceptedTosVersion))
                Util.showConfirmDialog(cb, null);
            else
                cb.onClick(null, 0);
            progressDialog.dismiss();
        }
    }

    /*
     * Handlers for calls from the async download tasks.
     */
    @Override
    public void log(String message) {
        // Debug text is queued for flushMessages and also logged immediately.
        Bundle data = new Bundle();
        data.putString("messageString", message);
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = WHAT_DEBUG;
        pendingMessages.add(msg);
        Util.log("DEBUG: " + message);
    }

    @Override
    public void setProgressMax(int length) {
        // The maximum is counted in KB to match onProgress, so 5,242,880 bytes gives 5120. An
        // unknown length of 0 or less uses 100.
        if (length <= 0)
            progressDialog.setMax(100);
        else
            progressDialog.setMax(length / 1024);
    }

    @Override
    public void showError(String message) {
        if (selectedSet != null)
            message += "\n\nDownloading protocol: " + selectedSet.display + "\n";

        Bundle data = new Bundle();
        data.putString("messageString", message);
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = WHAT_ERROR;
        pendingMessages.add(msg);
        Util.log("ERROR: " + message);
    }

    @Override
    public void reportException(Exception e) {
        // The message names the fourth frame of the current thread's stack as the place of the
        // exception.
        Thread t = Thread.currentThread();
        StackTraceElement[] elements = t.getStackTrace();
        showError("Unexpected exception at " + elements[3].toString() + ":\n" + e.toString());
    }

    @Override
    public void showAlert(int subjectResId, String message, boolean allowEmail, boolean inform) {
        if (inform && selectedSet != null)
            message += "\n\nDownloading protocol: " + selectedSet.display + "\n";

        Bundle data = new Bundle();
        data.putString("messageString", message);
        data.putInt("subjectResId", subjectResId);
        data.putBoolean("email", allowEmail);
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = WHAT_ALERT;
        pendingMessages.add(msg);
        Util.log("ALERT: " + message);
    }

    @Override
    public void showAlertResource(int subjectResId, int contentResId, boolean allowEmail, boolean inform) {
        showAlert(subjectResId, Util.getString(contentResId), allowEmail, inform);
    }

    @Override
    public void onProgress(Integer... args) {
        // args holds bytes done, the zero-based file index and the file count. With more than one
        // file, the spinner is swapped once for a horizontal bar that keeps the old maximum. For
        // example, {2048, 0, 3} shows "Downloading 1 of 3..." with progress 2 KB.
        if (args.length > 2 && args[2] > 1) {
            if (progressStyle == ProgressDialog.STYLE_SPINNER) {
                /* Save old dialog and derive a new one in horizontal mode */
                ProgressDialog oldDialog = progressDialog;
                Context activeContext = Util.getCurrentActivity();
                // With no active activity the swap is skipped for this call and the spinner stays.
                if (activeContext == null)
                    return;
                progressDialog = createProgressDialog(ProgressDialog.STYLE_HORIZONTAL, context);
                progressDialog.setMax(oldDialog.getMax());
                progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                showProgress();
                oldDialog.dismiss();
            }

            progressDialog.setMessage("Downloading " + (args[1] + 1) + " of " + args[2] + "...");
        }
        if (progressDialog != null)
            progressDialog.setProgress(args[0] / 1024);
    }

    @Override
    public void onStateChanged(ByteArrayOutputStream output) {
        Util.log("state = " + state);
        DataManager dataManager = DataManager.getInstance();
        // Called when the current stage's task completes, and advances to the next stage.
        switch (state) {
            case TaskStateIndex:
                // osReported is set once and saved, so later index requests send new=false.
                if (!dataManager.osReported) {
                    dataManager.osReported = true;
                    dataManager.save();
                }

                indexTask = new IndexDownloadTask(this::onIndexReceived);
                File file = Util.getFile("index.plist", Util.StorageLocation.Internal);
                indexTask.execute(file);
                break;
            case TaskStateToc:
                // An add has a parent set whose existing entries are paired with the new ones. An
                // update has no parent.
                if (this.addIndex > -1) {
                    startFileDownloads(selectedSet, Util.findProtocolSet(this.addIndex));
                } else if (this.updateIndex > -1){
                    startFileDownloads(selectedSet, null);
                } else {
                    showError("TaskStateToc with addIndex and updateIndex both -1");
                    finishDownload();
                }
                break;
            case TaskStateFiles:
                // The lock is held on the parent set for an add, and on selectedSet otherwise,
                // while the temporary folder is moved to the data path.
                ProtocolSet set = selectedSet;
                if (addIndex > -1)
                    set = Util.findProtocolSet(addIndex);

                synchronized(set) {
                    if (!Util.movePath(selectedSet.getTmpPath(), selectedSet.storageLocation, selectedSet.getDataPath(), selectedSet.storageLocation)) {
                        Util.logError("Failed to rename tmp folder.");
                        finishDownload();
                        return;
                    }
                }

                selectedSet.downloaded = true;
                selectedSet.loadExtractedText();
                selectedSet.clearIgnoredMessages();
                dataManager.updateProtocolSets(sets, categories, selectedSet);
                dataManager.applySet(selectedSet, false);
                dataManager.save();

                selectedSet.showAlerts();
                // Logged-in users also get a download log and a receipt, and ready is reported
                // from the receipt callback on the main thread. Otherwise ready is reported at
                // once.
                if (UserAccount.isLoggedIn()) {
                    UserAccount.sendDownloadLog(selectedSet, true, null);
                    UserAccount.acknowledgeReceipt(selectedSet, this::onAccountUpdated);
                } else {
                    notifyReady(this, selectedSet);
                    flushMessages();
                }
                progressDialog.dismiss();
                dataManager.touch();
                break;
        }
    }

    @Override
    public void onAbort() {
        Util.checkThread();
        finishDownload();
    }

    /*
     * Main public-concern methods.
     */
    void attachContext(Context context) {
        // A null context detaches the manager, and later flushes keep their messages queued until
        // a context returns.
        this.context = context;

        if (context == null)
            return;

        // Attaching a context while a task is still running shows the progress dialog again.
        if ((currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING)
        || (indexTask != null && indexTask.getStatus() == AsyncTask.Status.RUNNING))
            showProgress();
    }

    DownloadManager(Context context, ReadyListener ready, FinishListener callback) {
        setReadyListener(ready);
        setFinishListener(callback);
        // The dialog is built before attachContext, so showProgress finds it ready.
        progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, context);
        // Both values at -1 mean no target set until startAdd or startAddingProtocol sets one.
        addIndex = -1;
        updateIndex = -1;
        selectedSet = null;
        attachContext(context);
    }

    void setFinishListener(FinishListener callback) {
        this.finishListener = callback;
    }
    
    void setReadyListener(ReadyListener ready) {
        this.readyListener = ready;
    }

    void setAddIndex(int addIndex) {
        this.addIndex = addIndex;
    }

    void startAddingProtocol(int index) {
        setAddIndex(index);
        startIndexDownload();
    }

    void showSizeWarning(double size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());

        // size is in bytes and shown in megabytes, so 3,145,728 bytes appears as 3.0.
        builder.setMessage(Util.getString(R.string.sizeWarning, size / 1024 / 1024))
                .setTitle(R.string.sizeWarningSubject)
                .setCancelable(true)
                .setPositiveButton(R.string.download, this::onSizeDownload)
                .setNegativeButton(R.string.cancel, this::onSizeCancel);

        AlertDialog alert = builder.create();
        alert.show();
    }

    void startAdd(int index, boolean shallow) {
        this.updateIndex = index;
        isUpdate = shallow;

        // A shallow start skips the add confirmation.
        if (shallow)
            startIndexDownload();
        else
            Util.showConfirmDialog(this::onAddConfirmed, this::onAddCancelled);
    }

    void startIndexDownload() {
        if (!Util.isNetworkAvailable()) {
            showAlertResource(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
            finishDownload();
            return;
        }

        state = TaskState.TaskStateIndex;
        // The query reports the platform, the SDK level, whether the OS was already reported, a
        // debug flag and, optionally, the meta filter.
        String url = "https://www.vendor.example/getIndexDB.php?device=android&os=" + Build.VERSION.SDK_INT;
        url += "&new=" + !DataManager.getInstance().osReported;
        url += "&debug=" + !Util.isDebug();
        if (Util.isMetaFilterEnabled())
            url += "&setMeta=" + Util.getMetaFilter();
        if (!DataManager.getInstance().serverUrl.equals("https://api.vendor.example/")) {
            try {
                URL server = new URL(DataManager.getInstance().serverUrl);
                url += "&server=" + server.getHost();
            }
            catch(MalformedURLException e) {
                Util.logException(e);
            }
        }

        currentTask = new FileDownloadTask(this, Util.StorageLocation.Internal, null);
        // The index is saved as index.plist in internal storage, where the Index stage of
        // onStateChanged reads it.
        DownloadTask task = new DownloadTask(url, "", "index.plist", null, null, 0) ;
        currentTask.execute(task);
        showProgress();
    }

    void cancelDownloads() {
        Util.checkThread();
        // Tasks run one at a time, so only the running one is cancelled, with currentTask checked
        // first.
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING)
            currentTask.cancel(true);
        else if (indexTask != null && indexTask.getStatus() == AsyncTask.Status.RUNNING)
            indexTask.cancel(true);

        finishDownload();

        // Drop the listeners so nothing is notified afterwards.
        setReadyListener(null);
        setFinishListener(null);
    }

}
