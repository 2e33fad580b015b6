/*
 * Lists protocol sets, including ones not yet downloaded, and lets the user fetch one. A tap
 * starts a full download. In debug builds only, a context menu item starts a shallow one. Each
 * download runs through a DownloadManager held in the download field, which is non-null only while
 * a download is in flight, and taps and the menu item are ignored until it clears. When the
 * manager reports ready, the shared DataManager is saved and the list is rebuilt. Screen
 * orientation follows the system auto-rotate setting for the activity's lifetime.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.PPPThurstonCountyMedicOne.R;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Set by startDownload and cleared by either manager callback, so it doubles as the busy flag.
     */
    private DownloadManager download;
    private ContentObserver rotationObserver;

    /**
     * Runs as the manager's ready callback. A shallow download skips applySet but still saves, and
     * the adapter is rebuilt from the saved state so the list shows the change. A prompt follows
     * when the set's contents name restricted files.
     */
    private void onDownloadDone(boolean shallow, DownloadManager mgr, ProtocolSet set) {
        Util.checkThread();
        this.download = null;

        DataManager dataManager = DataManager.getInstance();
        if (!shallow)
            dataManager.applySet(set, false);
        dataManager.save();

        this.setListAdapter(new IndexListAdapter(this, R.layout.list_item, dataManager.getProtocolSets(), dataManager.categories, dataManager.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));
        if (set.contents.restrictedFiles != null)
            Util.showMessageResource(R.string.restrictedContentPromptInitial);
    }

    private void onDownloadCancelled(DownloadManager mgr) {
        Util.checkThread();
        this.download = null;
    }

    private void startDownload(ProtocolSet set, boolean shallow) {
        // The ready callback captures shallow, so onDownloadDone knows which kind finished without
        // needing a field.
        download = new DownloadManager(this, (mgr, added) -> onDownloadDone(shallow, mgr, added), this::onDownloadCancelled);
        // The set's protocolId is passed as the index. A full add first asks for confirmation,
        // while a shallow one goes straight to the index fetch.
        download.startAdd(set.protocolId, shallow);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuId = item.getItemId();
        if (menuId == R.id.context_add_shallow) {
            // Ignored while a download is in progress, as item taps are.
            if (download != null)
                return true;
            IndexListAdapter adapter = (IndexListAdapter)this.getListAdapter();
            ProtocolSet p = adapter.getItem(info.position);
            startDownload(p, true);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataManager dataManager;
        try {
            // getInstance throws IllegalStateException when DataManager is not ready, and the
            // activity then closes instead of showing a list.
            dataManager = DataManager.getInstance();
        }
        catch(IllegalStateException e) {
            finish();
            return;
        }
        // DownloadManager builds its dialogs on the current activity, so the activity is
        // registered here as well as in onResume.
        Util.setCurrentActivity(this);

        setContentView(R.layout.addprotocol);

        ListView lv = this.getListView();
        lv.setTextFilterEnabled(false);
        lv.setOnItemClickListener(this);
        // The context menu, and with it shallow downloads, exists only in debug builds.
        if (Util.isDebug())
            registerForContextMenu(lv);

        this.setListAdapter(new IndexListAdapter(this, R.layout.list_item, dataManager.getProtocolSets(), dataManager.categories, dataManager.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));

        // A setting value of 1 allows full sensor rotation. Any other value, including a missing
        // setting read as 0, locks rotation.
        if (Settings.System.getInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        // The observer reapplies the same rule whenever the setting changes, and onDestroy
        // unregisters it.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver = new ContentObserver(new Handler()) {
             @Override
             public void onChange(boolean selfChange) {
                 if (Settings.System.getInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                 } else {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                 }
             }});

    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.add_context, menu);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (download != null)
            return;

        IndexListAdapter adapter = (IndexListAdapter)this.getListAdapter();
        ProtocolSet p = adapter.getItem(position);
        startDownload(p, false);
    }

    public void onDestroy() {
        // Null when onCreate finished early, before registering it.
        if (rotationObserver != null)
            getContentResolver().unregisterContentObserver(rotationObserver);
        super.onDestroy();
    }

    public void onPause() {
        Util.checkThread();
        super.onPause();
        // Cleared on pause so the download manager does not build dialogs on an activity that has
        // left the screen.
        Util.setCurrentActivity(null);
    }

    public void onResume() {
        Util.checkThread();
        super.onResume();
        Util.setCurrentActivity(this);
    }
}
