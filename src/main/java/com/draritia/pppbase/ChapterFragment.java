/*
 * Shows one level of a protocol set's table of contents as a list of group and protocol UIDs.
 * Opening a group pushes a new fragment of the same class onto the current tab's stack, and
 * opening a protocol pushes a PDF view. onStart reads the "group" argument, resolves it against
 * the current protocol set and installs a ChapterListAdapter through setGroup, while onPause and
 * onResume carry the scroll position through the arguments bundle. A submitted search scans every
 * protocol entry and pushes a fragment holding a synthetic group of the matches. Context menu
 * actions change favorites or open a notes editor, and each change is persisted through saveIndex.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each ChapterFragment is a list of group/protocol UIDs from a single ProtocolSet.
 */
public class ChapterFragment extends ListFragment implements TabContent, SearchView.OnQueryTextListener, View.OnFocusChangeListener {

	/**
	 * Group whose uids back the list adapter; it stays null until setGroup runs, and hasSelection
	 * returns false while it is null.
	 */
	public GroupEntry group;
	/**
	 * Protocol set used to resolve UIDs; onStart replaces it with the current set when a "group"
	 * argument exists, and the search path assigns it directly.
	 */
	public ProtocolSet protocol;
	protected SearchView searchView;

    /**
     * Tag of the tab hosting this fragment; it is handed to every pushed child so pushes land on
     * the same tab stack.
     */
    private String tabTag;


    /**
     * An empty string deletes the uid's note instead of storing a blank one; notes go to
     * Util.getCurrentProtocolSet() rather than the protocol field, then the index is saved and the
     * adapter refreshed so note markers redraw.
     */
    private void saveNote(String noteText, Integer uid) {
        HashMap<Integer, String> notes = Util.getCurrentProtocolSet().index.notes;

        if (noteText.length() > 0) {
            notes.put(uid, noteText);
        } else {
            notes.remove(uid);
        }

        Util.getCurrentProtocolSet().saveIndex();

        ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
    }



    // Setup the list and background colors for the chapter list activity.
    private void updateColors() {
        // setProtocol can call this before onCreateView, when there is no view to color yet.
        if(getView() == null)
            return;

        // Set up the colors based on the server URL.
        if (DataManager.getInstance().serverUrl.equals("https://api.dev.example/")) {
            getListView().setBackgroundResource(R.color.yellow);
        } else if (DataManager.getInstance().serverUrl.equals("https://production-bluegreen.example/")) {
            getListView().setBackgroundResource(R.color.blue);
        } else if (DataManager.getInstance().serverUrl.equals("http://10.0.2.2:8000/")) {
            getListView().setBackgroundResource(R.color.orange);
        } else {
            getListView().setBackgroundResource(R.color.chapter_background);
        }

        getListView().setDivider(new ColorDrawable(Util.getColor(R.color.chapter_divider)));
        getListView().setDividerHeight(1);

        TextView footer = getView().findViewById(R.id.chapterFooter);
        if (protocol != null) {
            // Warning states win over QA, so an outdated QA set turns red rather than orange; the
            // QA branch changes only the background and leaves the text color as it was.
            if (protocol.discontinued || protocol.updateAvailable || protocol.isOutdated) {
                footer.setBackgroundColor(Util.getColor(R.color.lightred));
                footer.setTextColor(Util.getColor(R.color.black));
            } else if (protocol.pubLevel == ProtocolSet.PubLevel.QA.getValue()) {
                footer.setBackgroundColor(Util.getColor(R.color.orange));
            }
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.openItem(position);
    }

    /**
     * The adapter maps a position to a uid, which is looked up in both maps; the group check comes
     * first, so a uid present in both opens as a group.
     */
    private void openItem(int pos) {
        Integer uid = (Integer) getListAdapter().getItem(pos);

        GroupEntry groupEntry = protocol.contents.groups.get(uid);
        ProtocolEntry protocolEntry = protocol.contents.protocols.get(uid);

        boolean restricted = false;
        if (groupEntry != null) {
            restricted = groupEntry.restricted;
        } else if (protocolEntry != null) {
            restricted = protocolEntry.restricted;
        }

        boolean declined = false;

        // Restricted entries need confirmation, and a false answer from the prompt leaves the
        // navigation untouched.
        if (restricted) {
			declined = !Util.confirm(R.string.restrictedContentPrompt);
        }

        if (!declined) {
            if(groupEntry != null) {
                Bundle extras = new Bundle();
                extras.putInt("group", uid);

                // The runtime class is instantiated, so a subclass pushes its own kind; the uid
                // travels as the "group" argument, which the child's onStart resolves.
                ChapterFragment chapterFragment = (ChapterFragment)(androidx.fragment.app.Fragment.instantiate(getActivity().getApplicationContext(), this.getClass().getName(), extras));
                chapterFragment.setTabTag(this.tabTag);

                // Clearing before the push means the search view is collapsed and empty when the
                // user navigates back.
                clearSearch();

                ((TabsFragmentActivity) getActivity()).pushTabFragment(chapterFragment, this.tabTag);
            } else if (protocolEntry != null) {
                Bundle extras = new Bundle();
                extras.putInt("protocol", uid);

                // The PDF fragment receives the uid under the "protocol" key instead of "group".
                PdfViewFragment pdfViewFragment = (PdfViewFragment)androidx.fragment.app.Fragment.instantiate(getActivity().getApplicationContext(), PdfViewFragment.class.getName(), extras);
                pdfViewFragment.setTabTag(this.tabTag);

                clearSearch();

                ((TabsFragmentActivity) getActivity()).pushTabFragment(pdfViewFragment, this.tabTag);
            } else {
                // A uid found in neither map only produces a warning and opens nothing.
                Util.logWarning("UID " + uid + " not found in groups or protocols.");
            }
        }
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.chapter, container, false);

		// Both listeners are this fragment: submit runs the search and focus changes toggle the
		// header.
		searchView = view.findViewById(R.id.chapterSearch);
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener(this);

		return view;
	}

	@Override
	public void onPause() {
		clearSearch();

        // getListView throws IllegalStateException when the content view is not created yet; that
        // case is swallowed and no position is saved.
        try {
            // Save the position of the scroller so that we can set it back to this position in onResume.
			ListView listView = this.getListView();
			Bundle bundle = getArguments();

			int selectedIndex = listView.getFirstVisiblePosition();
			// For example, first visible position 12 with a child top of 40 and padding 8 stores
			// selectedTop 32, restoring row 12 at 32 pixels below the padding.
			View v = listView.getChildAt(0);

			// An empty list has no child, so nothing is stored and any earlier saved position
			// remains.
			if (v != null) {
				bundle.putInt("selectedIndex", selectedIndex);
				bundle.putInt("selectedTop", v.getTop() - listView.getPaddingTop());
			}
		} catch (IllegalStateException e){
        }

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Setting the existing adapter again attaches it to the current list view.
        if(group != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter != null) {
                setListAdapter(adapter);
            }
        }

		// Restore the selected position
		Bundle bundle = getArguments();
		// Only a bundle that onPause filled holds "selectedIndex"; a fresh fragment keeps its
		// default scroll.
		if (bundle != null) {
            if(bundle.containsKey("selectedIndex"))
    			getListView().setSelectionFromTop(bundle.getInt("selectedIndex"),
					bundle.getInt("selectedTop"));
		}

        if (this.getListAdapter() == null) {
        	Util.logError("Null list adapter.");
        } else {
            ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
        }
	}

	@Override
	public void onStart() {
		super.onStart();

		// Wiring is redone on each start; item clicks reach openItem through onItemClick.
		ListView listView = this.getListView();
		this.registerForContextMenu(listView);
		listView.setTextFilterEnabled(false);
		listView.setOnItemClickListener(this::onItemClick);

		Bundle extras = getArguments();
		if (extras != null) {
			// Search fragments are created with empty extras and receive protocol and group before
			// the push, so this block skips them and does not overwrite those fields.
			if (extras.containsKey("group")) {

				int groupUid = extras.getInt("group");
                Util.logDebug("group in extras is " + groupUid);

				protocol = Util.getCurrentProtocolSet();

				if(protocol == null) {
					Util.reportIssue("ProtocolSet is null");
				} else {
					GroupEntry requestedGroup = protocol.contents.groups.get(groupUid);

					if(requestedGroup == null) {
						Util.reportIssue("Passed group UID " + groupUid + " to new ChapterFragment but there is no such group.");
					} else {
						setGroup(requestedGroup);
					}
				}
			}
		}

		// Without a protocol set the activity is switched to the Settings tab.
		if(protocol == null) {
			((TabsFragmentActivity) getActivity()).selectTab("Settings");
		}

		updateColors();


		updateHeader();


	}

	/**
	 * The query is emptied without submitting (false), then the view collapses to its icon.
	 */
	void clearSearch() {
		if (searchView != null) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
		}
	}

	/**
	 * The adapter is built only when a context is available; otherwise onAttach builds it from the
	 * stored group.
	 */
	protected void setGroup(GroupEntry group) {
		this.group = group;

        if(Util.getContext() != null) {
			setListAdapter(new ChapterListAdapter(Util.getContext(), R.id.listItemTextView,
					this.group.uids));
        }

		updateHeader();
	}

    protected void setProtocol(ProtocolSet protocol) {
        if(Util.getMainActivity() != null) {
            // The tab's stack is cleared before switching sets, so fragments from the previous set
            // are removed even when the new protocol is null.
            Util.getMainActivity().clearTabStack(tabTag);
        }

		this.protocol = protocol;

		if(protocol == null) {
			return;
		}

		// An unloaded set is reported but still kept, and colors are still updated.
		if(!(protocol.loaded)) {
			Util.reportIssue("Attempted to set unloaded protocol.");
		}

		updateColors();
    }

    public void updateHeader() {
        if(getView() == null)
            return;

		TextView header = getView().findViewById(R.id.chapterHeader);

		TextView footer = getView().findViewById(R.id.chapterFooter);

        if(protocol == null) {

            // With no protocol only the header text is set, and the footer keeps its existing
            // text.
            header.setText(R.string.noProtocolSelectedFooter);
            return;
        }


		header.setText(protocol.display);

		StringBuilder footerText = new StringBuilder();

    	// The first footer part is the discontinued notice, else an MMR version string (QA or
    	// regular) when majorVersion is set, else the updated date; an MMR set without an update
    	// then gets its updated date appended in brackets.
    	if (protocol.discontinued) {
    		footerText.append(Util.getString(R.string.discontinuedProtocolFooter));
        } else if (protocol.majorVersion != null) { // Major versions indicate MMR protocols.
    		footerText.append(
    				Util.getString(
                            protocol.pubLevel == ProtocolSet.PubLevel.QA.getValue() ? R.string.versionMmrQA : R.string.versionMmr,
    						protocol.majorVersion, protocol.minorVersion, protocol.revisionVersion));
    	} else {
            footerText.append(Util.getString(R.string.updatedDate, protocol.date));
        }
    	if(protocol.updateAvailable) {
    		footerText.append(" [").append(Util.getString(R.string.updateAvailableFooter)).append("]");
    	} else if (protocol.majorVersion != null){
            footerText.append(" [").append(Util.getString(R.string.updatedDate, this.protocol.date)).append("]");
        }
    	footer.setText(footerText.toString());
    }

    @Override
    public boolean hasSelection() {
        // Both a protocol set and a group must be present; otherwise a long toast is shown.
        if(protocol == null || group == null) {
            Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling, because
        // matching happens only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

		// Search needs a protocol and its extracted text. Returning true consumes the submit so the
		// SearchView does not act on it.
		if (protocol == null) {
			Util.showToast("No protocol selected.", Toast.LENGTH_SHORT);
			return true;
		}
		if (!protocol.hasExtractedText()) {
			Util.showToast("Search is still indexing. Please try again.", Toast.LENGTH_SHORT);
			return true;
		}

        Bundle extras = new Bundle();

        ArrayList<Integer> uids = new ArrayList<>();

        // Only the query and the name are lowercased here; extractedText is matched as stored.
        String lowerQuery = query.toLowerCase();

        // Restricted entries take part only when the index address matches the contents address
        // ignoring case, or UserAccount grants access to the set.
        for(ProtocolEntry p: protocol.contents.protocols.values()) {

        	boolean access = false;

			if(p.restricted) {
				access = protocol.index.address.equalsIgnoreCase(protocol.contents.address) || UserAccount.hasAccess(protocol);
			} else {
				access = true;
			}

			if(access) {
                // The text match is tried first and the name match is a fallback, so each uid is
                // added at most once; result order follows the protocols map's iteration order.
                if(p.extractedText.contains(lowerQuery))
                    uids.add(p.uid);
                else if(p.name.toLowerCase().contains(lowerQuery))
                    uids.add(p.uid);
            }
        }

        // With no matches only a toast appears and no fragment is pushed.
        if(uids.size() == 0) {
            Util.showToast("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

		// The extras stay empty, so the new fragment's onStart leaves the fields assigned below as
		// they are.
		ChapterFragment searchFragment = (ChapterFragment)(androidx.fragment.app.Fragment.instantiate(
				getActivity().getApplicationContext(), ChapterFragment.class.getName(), extras));

        GroupEntry searchGroup = new GroupEntry("Search: " + lowerQuery, 0xA0000000, uids);

        searchFragment.setTabTag(this.tabTag);
        // protocol is assigned before setGroup, whose updateHeader reads it.
        searchFragment.protocol = this.protocol;
        searchFragment.setGroup(searchGroup);

        clearSearch();

        ((TabsFragmentActivity) getActivity()).pushTabFragment(searchFragment, this.tabTag);

        return true;
    }

    @Override
    public void onTabReset() {
    }

    @Override
    public void setTabTag(String tabTag) {
        this.tabTag = tabTag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The favorite item's label depends on whether the long-pressed position's uid is already
        // a favorite; group.uids is indexed directly, which matches the adapter's order.
        if (v == getListView()) {
            inflater.inflate(R.menu.chapter_context, menu);

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Integer uid = group.uids.get(info.position);

            if (protocol.index.favorites.contains(uid)) {
                menu.add(0, R.id.context_chapter_removeFromFavorites, 0, R.string.RemoveFromFavorites);
            } else {
                menu.add(0, R.id.context_chapter_addToFavorites, 0, R.string.AddToFavorites);
            }
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Hide the header when search is expanded
        if(view == searchView) {
			// Gaining focus hides the header, and losing focus shows it again and clears the
			// search.
			if(getView() != null) {
				TextView header = getView().findViewById(R.id.chapterHeader);

				if(hasFocus) {
					header.setVisibility(View.GONE);
				} else {
					header.setVisibility(View.VISIBLE);
					clearSearch();
				}
			}
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 matches the notes launch in onContextItemSelected; a result without "UID"
        // yields -1.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String resultText = intent.getStringExtra("note");
			Integer uid = intent.getIntExtra("UID", -1);

			saveNote(resultText, uid);
		}
    }

	@Override
	public void onAttach(Context context) {
        Util.logDebug("context = " + (context == null ? "null" : "not null"));
        super.onAttach(context);

		// A group assigned before attachment gets its adapter here, built with the attaching
		// context.
		if(group != null) {
			setListAdapter(new ChapterListAdapter(context
					, R.id.listItemTextView, group.uids));
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Integer uid = group.uids.get(info.position);

        // Adding only updates the set, while removal also refreshes the adapter; notes open an
        // activity whose result returns through onActivityResult.
        if (item.getItemId() == R.id.context_chapter_addToFavorites) {
            protocol.index.favorites.add(uid);
        } else if (item.getItemId() == R.id.context_chapter_removeFromFavorites) {
            protocol.index.favorites.remove(uid);
            ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.context_chapter_notes) {
			Intent noteActivityIntent = new Intent(Util.getContext(), NotesActivity.class);

			noteActivityIntent.putExtra("UID", uid);
			String note = protocol.index.notes.get(uid);
			noteActivityIntent.putExtra("text", note);

			startActivityForResult(noteActivityIntent, 0);
		} else {
            // Unrecognized items go to the superclass without saving the index.
            return super.onContextItemSelected(item);
        }

        // Index will be saved whenever notes are changed or items are added/removed
        protocol.saveIndex();
        // This is reached for all three handled items, so the index is saved even when only the
        // notes editor was launched.
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Util.logCall();
		super.onCreate(savedInstanceState);
	}
}
