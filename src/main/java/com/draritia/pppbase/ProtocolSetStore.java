package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPThurstonCountyMedicOne.R;

/**
 * The Contacts tab: the chosen set's name, date and update information.
 */
public class ProtocolSetStore extends Fragment implements TabContent {
	/**
	 * This is null until setProtocol is called, and bind then shows the noProtocolSelected text.
	 */
	private ProtocolSet protocol;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.protocol_set_store, container, false);
		bind(view);
		return view;
	}

	void setProtocol(ProtocolSet protocol) {
		this.protocol = protocol;
		// Before the view exists, onCreateView shows the set.
		if (getView() != null)
			bind(getView());
	}

	/**
	 * Both branches set all three fields, so switching to no set clears the previous set's date
	 * and update text.
	 */
	private void bind(View view) {
		TextView name = view.findViewById(R.id.storeNameText);
		TextView date = view.findViewById(R.id.storeDateText);
		TextView update = view.findViewById(R.id.storeUpdateText);
		if (protocol == null) {
			name.setText(R.string.noProtocolSelected);
			date.setText("");
			update.setText("");
		} else {
			name.setText(protocol.display);
			date.setText(Util.getString(R.string.updatedDate, protocol.date));
			update.setText(protocol.updateInformation);
		}
	}

	@Override
	public void setTabTag(String tabTag) {
		// Nothing is pushed onto this tab, so the tag isn't needed.
	}

	@Override
	public boolean hasSelection() {
		// Returning false makes the tab refuse selection until a set is chosen.
		return protocol != null;
	}
}
