/*
 * Tab fragment for managing downloaded sets. sets mirrors the rows of the list so a tap position
 * maps back to its ProtocolSet, and it is rebuilt from DataManager on each resume and after each
 * download, delete or refresh. Choosing a set applies and saves it, then switches to the Protocols
 * tab. Update and Delete act on the current set; both buttons are hidden with no current set, and
 * Update also when that set has no update waiting.
 */
package com.draritia.pppbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.util.ArrayList;

/**
 * The Settings tab: the downloaded sets (a tap chooses one), the account line, and Add, Update
 * and Delete for the current set.
 */
public class SettingsFragment extends Fragment implements TabContent {
	/**
	 * Holds only downloaded sets, in the same order as the names given to the adapter.
	 */
	private final ArrayList<ProtocolSet> sets = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		ListView list = view.findViewById(R.id.settingsList);
		// The row position indexes sets, which reloadSets keeps in step with the adapter.
		list.setOnItemClickListener((parent, v, position, id) -> chooseSet(sets.get(position)));
		view.findViewById(R.id.settingsAccountButton).setOnClickListener(this::onAccountClicked);
		view.findViewById(R.id.settingsAddButton).setOnClickListener(v -> showDownloads());
		view.findViewById(R.id.settingsUpdateButton).setOnClickListener(v -> updateProtocolSet(Util.getCurrentProtocolSet()));
		view.findViewById(R.id.settingsDeleteButton).setOnClickListener(v -> deleteProtocol(Util.getCurrentProtocolSet()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs on return from AddProtocolActivity.
		reloadSets();
		reloadAccountInfo();
	}

	private void reloadSets() {
		View view = getView();
		// Before onCreateView, or once the view is gone, there is nothing to fill.
		if (view == null)
			return;
		sets.clear();
		ArrayList<String> names = new ArrayList<>();
		for (ProtocolSet set : DataManager.getInstance().getProtocolSets())
			if (set.downloaded) {
				sets.add(set);
				names.add(set.display);
			}
		ListView list = view.findViewById(R.id.settingsList);
		list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, names));
		updateButtonVisibility();
	}

	private void chooseSet(ProtocolSet set) {
		// A set whose data can't be loaded is not chosen, and the tab stays on Settings.
		if (!set.ensureLoaded())
			return;
		DataManager dataManager = DataManager.getInstance();
		dataManager.applySet(set, false);
		dataManager.save();
		updateButtonVisibility();
		((TabsFragmentActivity) requireActivity()).selectTab("Protocols");
	}

	private void onAccountClicked(View v) {
		if (UserAccount.isLoggedIn())
			UserAccountFragment.newInstance().show(requireActivity().getSupportFragmentManager(), "userAccount");
		else
			// A successful sign-in reloads this tab through reloadAccountInfo.
			UserAccount.showLoginDialog(null, null, true, null);
	}

	void reloadAccountInfo() {
		View view = getView();
		if (view != null) {
			TextView name = view.findViewById(R.id.settingsAccountText);
			Button button = view.findViewById(R.id.settingsAccountButton);
			if (UserAccount.isLoggedIn()) {
				UserAccount account = UserAccount.getInstance();
				// The full name when both parts are known, else the username.
				name.setText((account._firstName != null && account._lastName != null)
						? account._firstName + " " + account._lastName : account._username);
				button.setText(R.string.accountButton);
			} else {
				name.setText(R.string.guest);
				button.setText(R.string.signIn);
			}
		}
		// Runs even without a view, since updateButtonVisibility checks for one itself.
		updateButtonVisibility();
	}

	void updateButtonVisibility() {
		View view = getView();
		if (view == null)
			return;
		ProtocolSet current = Util.getCurrentProtocolSet();
		view.findViewById(R.id.settingsUpdateButton).setVisibility(
				(current != null && current.updateAvailable) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.settingsDeleteButton).setVisibility(current != null ? View.VISIBLE : View.GONE);
	}

	void refresh() {
		reloadSets();
		// A plain index download refreshes the list and the update flags.
		if (DataManager.getInstance().isStale())
			new DownloadManager(getActivity(), (mgr, set) -> reloadSets(), mgr -> reloadSets()).startIndexDownload();
	}

	void showDownloads() {
		startActivity(new Intent(getActivity(), AddProtocolActivity.class));
	}

	void deleteProtocol(ProtocolSet set) {
		DataManager dataManager = DataManager.getInstance();
		set.deleteData(false, false);
		// Only deleting the current set clears the selection and its lists; deleting another set
		// just refreshes the list.
		if (set == Util.getCurrentProtocolSet()) {
			dataManager.applySet(null, false);
			// The lists held the deleted set's entries.
			for (ChapterFragment list : new ChapterFragment[] { dataManager.protocolListView, dataManager.secondaryView }) {
				// Clearing group, adapter and header leaves both chapter lists empty instead of
				// showing entries of deleted files.
				list.group = null;
				list.setListAdapter(null);
				list.updateHeader();
			}
			dataManager.save();
		}
		reloadSets();
	}

	void updateProtocolSet(ProtocolSet set) {
		// The update re-adds the set by its protocolId, and both callbacks rebuild the list when
		// the download manager reports back.
		new DownloadManager(getActivity(), (mgr, s) -> reloadSets(), mgr -> reloadSets()).startAddingProtocol(set.protocolId);
	}

	@Override
	public void setTabTag(String tabTag) {
		// Nothing is pushed onto this tab, so the tag isn't needed.
	}

	@Override
	public boolean hasSelection() {
		// Settings always opens, even with no set chosen.
		return true;
	}

	@Override
	public void saveState() {
		DataManager.getInstance().save();
	}
}
