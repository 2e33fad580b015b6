package com.draritia.pppbase;

import com.draritia.PPPThurstonCountyMedicOne.R;

/**
 * The Favorites tab: the chosen set's favorites, shown as one group.
 */
public class FavoritesFragment extends ChapterFragment {

	@Override
	protected void setProtocol(ProtocolSet protocol) {
		// The base class is told first; a null set builds no group here.
		super.setProtocol(protocol);
		// The group shares the index's list, so favorites added or removed later show here.
		if (protocol != null)
			setGroup(new GroupEntry(Util.getString(R.string.favoritesTitle), 0xA0000000, protocol.index.favorites));
	}
}
