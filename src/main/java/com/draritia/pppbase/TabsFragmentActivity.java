package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.util.ArrayList;
import java.util.HashMap;

// Each tab keeps its own stack of fragments, so that a tab's displays persist when switching
//  in and out of it.

@SuppressLint("Registered")
public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    public FragmentTabHost tabHost;
    private HashMap<String, TabInfo>   tabInfos = new HashMap<>();
    private TabInfo currentTab = null;
    private boolean suppressTabChange;
    private HashMap<String, ArrayList<Fragment>>    tabStacks = new HashMap<>();
    private ContentObserver rotationObserver;
    // maintain array of fragments for each tab

    class EmptyTabContent implements TabHost.TabContentFactory {
        private final Context context;
        EmptyTabContent(Context context) {
            this.context = context;
        }
        @Override
        public View createTabContent(String tag) {
            // FragmentTabHost shows the fragments in the tabcontent container, so each tab's own
            // content is just this zero-size placeholder.
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private class TabInfo {
        private String tag;
        private Class clss;
        private Bundle args;
        private Fragment fragment;
        TabInfo(String tag, Class theClass, Bundle args) {
            this.tag = tag;
            clss = theClass;
            this.args = args;
        }
    }

    // restore session from saved account credentials or block store
    private void restoreSession() {
        DataManager dataMgr = DataManager.getInstance();
        TabInfo settingsTab = tabInfos.get("Settings");
        ProtocolSet ps = Util.getCurrentProtocolSet();

        // Nothing is restored unless the data manager reports itself viable.
        if (dataMgr.isViable()) {
            if (ps != null) ps.ensureLoaded();

            // create callback chains
            JsonResponder.MessageCallback loginCallback = (success, errMsg) ->
                handleSignInResult(ps, settingsTab, success, errMsg);
            Runnable blockStoreCallback = () -> finishSettingsSync(ps, settingsTab);
            // With a saved token, sign in directly; otherwise the block store is read, and an
            // empty handle or a read failure goes straight on to finishing the sync.
            if (UserAccount.isLoggedIn())  // if we have a UAT saved
                UserAccount.fetchMyInfo(loginCallback);
            else
                // no UAT: check block store first
                SecureStorage.Companion.loadBytes()
                        .addOnSuccessListener(clientHandle ->
                                onBlockStoreRead(loginCallback, blockStoreCallback, clientHandle))
                        .addOnFailureListener(e -> onBlockStoreError(blockStoreCallback, e));
        }
    }

    // new routines to use fragments

    private static void addTab(TabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec,
                        TabInfo tabInfo, boolean visible) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new EmptyTabContent(activity));
        String tag = tabSpec.getTag();

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.  Only the visible tab is shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (tabInfo.fragment == null) {
            // If the fragment doesn't exist, explicitly instantiate it.
            tabInfo.fragment = Fragment.instantiate(activity, tabInfo.clss.getName(), tabInfo.args);
            ft.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
            if (!visible) ft.hide(tabInfo.fragment);
        } else if (!visible && !tabInfo.fragment.isHidden()) {
            ft.hide(tabInfo.fragment);
        } else if (visible && tabInfo.fragment.isHidden()) {
            ft.show(tabInfo.fragment);
        }

        ft.commit();
        // Runs the transaction now so the fragment is in place before it is stored and the next
        // tab is added.
        fm.executePendingTransactions();
        ( (TabContent) tabInfo.fragment).setTabTag(tabInfo.tag);
        // Each call starts the tab's stack afresh with only its home fragment at index 0.
        activity.tabStacks.put(tag, new ArrayList<>());
        activity.tabStacks.get(tag).add(tabInfo.fragment);
        // frag[0] represents the "home" frag of the tab
        tabHost.addTab(tabSpec);
    }

    private void setupTabs(Bundle savedInstanceState) {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // The same bundle is passed as the arguments of all four tabs.
        final Bundle state = ( savedInstanceState != null) ? savedInstanceState : new Bundle();

        ActionBar actionBar = Util.getMainActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.appFriendlyName);
        }

        // do the first (visible) tab
        final TabInfo tabInfo = new TabInfo("Protocols", ProtocolsFragment.class, state);
        addTab(this, tabHost, tabHost.newTabSpec("Protocols").setIndicator("",
                getResources().getDrawable(R.drawable.protocols_tab)), tabInfo, true);
        tabInfos.put(tabInfo.tag, tabInfo);
        // Tapping the tab that is already current pops all its pushed fragments back to its home
        // one. Returning false lets the tab widget still handle the touch.
        tabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                FragmentManager fm = getSupportFragmentManager();
                if ( (currentTab == tabInfo) && (fm.getBackStackEntryCount() > 0) )
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                return false;
            }
        });

        // Association of the primary view to the appropriate class
        DataManager dataMgr = DataManager.getInstance();
        dataMgr.protocolListView = (ProtocolsFragment) tabInfo.fragment;

        Util.setCurrentActivity(this);
        Util.startListeners();

        // Do the second (Favorites) tab
        final TabInfo tabInfo2 = new TabInfo("Favorites", FavoritesFragment.class, state);
        addTab(this, tabHost, tabHost.newTabSpec("Favorites").setIndicator("",
                getResources().getDrawable(R.drawable.favorites_tab)), tabInfo2, false);
        tabInfos.put(tabInfo2.tag, tabInfo2);
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                FragmentManager fm = getSupportFragmentManager();
                if ( (currentTab == tabInfo2) && (fm.getBackStackEntryCount() > 0) )
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                return false;
            }
        });
        dataMgr.secondaryView = (FavoritesFragment) tabInfo2.fragment;

        // Do the third tab
        final TabInfo tabInfo3 = new TabInfo("Contacts", ProtocolSetStore.class, state);
        TabHost.TabSpec thirdSpec = tabHost.newTabSpec("Contacts").setIndicator("",
                getResources().getDrawable(R.drawable.contacts_tab));
        addTab(this, tabHost, thirdSpec, tabInfo3, false);
        tabInfos.put(tabInfo3.tag, tabInfo3);
        dataMgr.tertiaryView = (ProtocolSetStore)tabInfo3.fragment;

        // fourth tab: Settings
        final TabInfo tabInfo4 = new TabInfo("Settings", SettingsFragment.class, state);
        TabHost.TabSpec fourthSpec = tabHost.newTabSpec("Settings").setIndicator("",
                getResources().getDrawable(R.drawable.settings_tab));
        addTab(this, tabHost, fourthSpec, tabInfo4, false);
        tabInfos.put(tabInfo4.tag, tabInfo4);
        dataMgr.protocolTable = (SettingsFragment) tabInfo4.fragment;

        // Set only after all four tabs are added, so adding them does not call onTabChanged; the
        // explicit call below then makes Protocols current.
        tabHost.setOnTabChangedListener(this);  // so that only the current tab's view is active
        dataMgr.load();

        onTabChanged("Protocols");
    }

    private static void reloadSettingsFragment(TabInfo settingsTab) {
        ((SettingsFragment) settingsTab.fragment).reloadAccountInfo();
    }

    private void reloadSettingsOnLoad(final TabInfo settingsTab, Boolean result) {
        // Posted to the UI thread, since fragment views must only be touched there.
        runOnUiThread(() -> reloadSettingsFragment(settingsTab));
    }

    private static void reloadSettingsAfterSync(TabInfo settingsTab) {
        ((SettingsFragment) settingsTab.fragment).reloadAccountInfo();
    }

    // routine to handle UI components after login attempt
    private void handleSignInResult(ProtocolSet ps, final TabInfo settingsTab, Boolean result,
                                    String errMsg) {
        // On success with a protocol set, the settings view is reloaded only after the profile
        // finishes loading; otherwise it is reloaded at once.
        if (result && (ps != null)) {
            UserAccount.sendDownloadLog(ps, false, null);
            UserAccount.acknowledgeReceipt(ps, b -> reloadSettingsOnLoad(settingsTab, b));
        } else
            runOnUiThread(() -> reloadSettingsAfterSync(settingsTab));
    }

    private static void reloadSettingsAfterRestore(TabInfo settingsTab) {
        ((SettingsFragment) settingsTab.fragment).reloadAccountInfo();
    }

    private void finishSettingsSync(ProtocolSet ps, final TabInfo settingsTab) {
        UserAccount.getInstance().reload();

        // acknowledge receipt, if needed
        if ( (ps != null) && !ps.isAcknowledged() ) {
            UserAccount.acknowledgeReceipt(ps, null);
        }
        // refresh the GUI
        runOnUiThread(() -> reloadSettingsAfterRestore(settingsTab));
    }

    private static void onBlockStoreRead(JsonResponder.MessageCallback loginCallback,
                               Runnable blockStoreCallback, byte[] clientHandle) {
        // A null or empty handle counts as no stored login.
        if ( (clientHandle != null) && (clientHandle.length > 0) ) {
            // Decoded with the platform default charset.
            UserAccount.saveToken(new String(clientHandle));
            UserAccount.fetchMyInfo(loginCallback);
            Util.showAlert(R.string.loginRestoredSubject, R.string.restoredFromBlockStore,
                    null, false, false, false, false);
        } else
            blockStoreCallback.run();
    }

    private static void onBlockStoreError(Runnable blockStoreCallback, @SuppressWarnings("unused")
    Exception e) {
        blockStoreCallback.run();
    }

    /**
     * Keeps indexes 0 through target; size 4 with target 1 leaves 2 entries. A list with target+1
     * entries or fewer is left as is.
     */
    private static void trimStackTo(ArrayList<Fragment> stack, int target) {
        while (stack.size()-1 > target) stack.remove(stack.size()-1);
    }

    //---Method for cleaning the stack. Called in the beginning of switching tabs---//
    public void clearTabStack(String tabTag) {
        ArrayList<Fragment> stack = tabStacks.get(tabTag);
        trimStackTo(stack, 0);
    }

    //---Method for pushing new fragment into stack---//
    public void pushTabFragment(Fragment fragment, String tabTag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // currentTab.fragment is the top of the current tab's stack, kept there by the back-stack
        // listener after each push or pop.
        ft.hide(currentTab.fragment);
        // The tag is the tab tag plus the fragment's index in its stack, e.g. "Favorites1" for the
        // first fragment pushed above the home one.
        ft.add(android.R.id.tabcontent, fragment, tabTag + tabStacks.get(tabTag).size( ));
        ft.show(fragment);

        ft.addToBackStack(null);

        // Added before the commit so that the back-stack listener, which runs when the transaction
        // executes, finds the new fragment at the index equal to the new entry count.
        tabStacks.get(tabTag).add(fragment);
        // saving new fragment to the HashMap containing app's stack

        ft.commit();
        fm.executePendingTransactions();
    }

    public void selectTab(final String tabName) {
        tabHost.setCurrentTabByTag(tabName);
    }

    //------MAIN ACTIVITY ENTRY POINT -----//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which may restore saved fragments.
        DataManager.init(this);

        //---Set the right orientation lock
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            // Follows the system auto-rotate setting: 1 allows every sensor orientation, any other
            // value or a missing setting (read as 0) ignores the sensor. The observer below
            // reapplies this whenever the setting changes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        //---Add a content observer to watch for rotation lock changes
        getContentResolver().registerContentObserver(Settings.System
                .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }
            }});

        Util.logCall();

        super.onCreate(savedInstanceState);
        //---Verify that we only have one copy of the app running---//
        if (!isTaskRoot()) {
            // An instance that is not the root of its task closes itself before any tabs are set
            // up.
            finish();
            return;
        }

        setContentView(R.layout.tabs_layout);
        setupTabs(savedInstanceState);

        /*Each tab has its own stack of fragments: when the back stack changes, set the current
         tab's fragment to the matching entry of its stack and drop the entries above it.*/
        getSupportFragmentManager( ).addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener( ) {
            @Override
            public void onBackStackChanged() {
                // While set, the listener leaves the per-tab stacks and currentTab untouched.
                if (suppressTabChange) return;
                final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                ArrayList<Fragment> tabStack = tabStacks.get(currentTab.tag);
                // The shared back stack only ever holds the current tab's pushed entries, so its
                // count doubles as an index into that tab's stack: count 0 is the home fragment,
                // count 2 the second pushed one. The tab stack must hold at least count+1 entries,
                // which pushTabFragment ensures by adding before it commits.
                currentTab.fragment = tabStack.get(backStackEntryCount);
                // Entries above the shown one were popped, so they are dropped; a pop from 3
                // entries to 1 leaves indexes 0 and 1.
                trimStackTo(tabStack, backStackEntryCount);

                Util.log("Set fragment to that at index " + backStackEntryCount);
            }
        });


        if (savedInstanceState == null) {
            Util.log("savedInstanceState is null");
            if (Util.getLaunchMode() == 24) {
                //---- Get the right settings tab/fragment -----//
                tabHost.setCurrentTabByTag("Settings");
            }
        }
        else {
            Util.log("savedInstanceState: tab = " + savedInstanceState.getString("tab"));
            // Restores the tab saved under "tab" in onSaveInstanceState.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        // Also runs from onRestart.
        restoreSession();  // attempt to restore session
    }

    @Override
    protected void onDestroy() {
        Util.logCall();
        Util.stopListeners();
        getContentResolver().unregisterContentObserver(rotationObserver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.logCall();
        Util.setCurrentActivity(null);

        // Casts every tab's current fragment to TabContent, so each tab class must be one.
        for ( String tag : tabInfos.keySet() )  // save each frag's state
            ((TabContent) tabInfos.get(tag).fragment).saveState();
        // unwatch status variables
        Util.stopListeners();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Util.logCall();
        Util.setCurrentActivity(this);
        restoreSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.logCall();

        DataManager dataMgr = DataManager.getInstance();
        Util.setCurrentActivity(this);

        // Terms that are served but not accepted are shown again.
        if ( (dataMgr.tosVersion != null) &&
                !dataMgr.tosVersion.equals(dataMgr.acceptedTosVersion) ) {
            // shows the terms
            Util.showConfirmDialog(null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Util.log("Saving tab with tag " + tabHost.getCurrentTabTag());
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    // run whenever the current tab changes
    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = tabInfos.get(tag);
        FragmentManager fm = getSupportFragmentManager( );

        if (currentTab != newTab) {
            // The first selection, with no current tab, is never refused. On refusal nothing has
            // changed yet and selectTab puts the widget back on the old tab; the resulting
            // onTabChanged call finds that tab already current and does nothing.
            if ( (currentTab != null)  &&  !( (TabContent) newTab.fragment).hasSelection() ) {
                // refuse to select the requested tab
                selectTab(currentTab.tag);
                return;
            }
            int backStackEntryCount = fm.getBackStackEntryCount();
            // The FragmentManager back stack is shared by all tabs, so the old tab's pushed
            // entries are popped here and its current fragment reset to its home one. Its list in
            // tabStacks keeps them so they can be pushed again when that tab is reselected.
            // The pop runs with the transaction below, so the listener stays off until both ran.
            if (backStackEntryCount > 0) {  // if there are fragments on the BS, clear out the stack
                suppressTabChange = true;
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.
                        POP_BACK_STACK_INCLUSIVE);

                // re-initialize tabInfo frag to be 'home' frag
                if (currentTab != null)
                    currentTab.fragment = tabStacks.get(currentTab.tag).get(0);
                else
                    newTab.fragment = tabStacks.get(tag).get(0);
            }

            FragmentTransaction ft = fm.beginTransaction();

            if (currentTab != null) {
                if (currentTab.fragment != null) // hide the old tab's fragment
                    ft.hide(currentTab.fragment);
            }

            if ( newTab.fragment == null) {
                // If the fragment doesn't exist, explicitly instantiate it.
                newTab.fragment = Fragment.instantiate(this, newTab.clss
                        .getName(), newTab.args);
                ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
                Util.log("Added fragment " + newTab.fragment);
            }
            else {
                ft.show(newTab.fragment);
            }
            currentTab = newTab;
            ft.commit();
            // An IllegalStateException from running the transactions is logged and ignored, and
            // the stack rebuild below still runs.
            try {
                getSupportFragmentManager().executePendingTransactions();
                suppressTabChange = false;
            } catch (IllegalStateException e) {
                Util.log("Ignoring exception for executing pending transaction: " + e.getMessage());
                // Called while a transaction runs (a fragment starting without its set): the pop
                // runs after it, so the listener stays off until then.
                new Handler().post(() -> suppressTabChange = false);
            }

            // rebuild the fragment stack on our new tab
            ArrayList<Fragment> oldStack = new ArrayList<>(tabStacks.get(newTab.tag));
            clearTabStack(newTab.tag);
            for (int i = 1; i < oldStack.size(); i++) {
                pushTabFragment(oldStack.get(i), newTab.tag);
            }

            // tell the Settings tab to refresh
            if (newTab.fragment == DataManager.getInstance().protocolTable) {
                ((SettingsFragment) newTab.fragment).refresh();
            }
        }
    }
}
