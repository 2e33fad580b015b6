/*
 * Adapter for picking a set to add. It keeps available sets, dropping already downloaded ones
 * under SHOW_NOT_DOWNLOADED, sorts them by ProtocolSet's natural order, and labels each row on two
 * lines.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The sets that can be added, sorted, each row showing the set's name over its category's long
 * name.
 */
public class IndexListAdapter extends ArrayAdapter<ProtocolSet> {
	enum IndexListFlags { SHOW_NOT_DOWNLOADED }

	private final ArrayList<String> categories, categoriesLong;

	IndexListAdapter(Context context, int layoutId, ArrayList<ProtocolSet> sets, ArrayList<String> categories,
	                 ArrayList<String> categoriesLong, IndexListFlags flags) {
		// An empty list goes to the superclass so the filtered, sorted sets are added once below,
		// and the caller's list is left as it was.
		super(context, layoutId, R.id.listItemTextView, new ArrayList<>());
		this.categories = categories;
		this.categoriesLong = categoriesLong;
		ArrayList<ProtocolSet> shown = new ArrayList<>();
		for (ProtocolSet set : sets)
			if (set.isAvailable() && !(flags == IndexListFlags.SHOW_NOT_DOWNLOADED && set.downloaded))
				shown.add(set);
		Collections.sort(shown);
		addAll(shown);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ProtocolSet set = getItem(position);
		// categories and categoriesLong are parallel lists; a category not found shows its short
		// name as is.
		int category = categories.indexOf(set.category);
		TextView label = view.findViewById(R.id.listItemTextView);
		label.setText(set.display + "\n" + (category >= 0 ? categoriesLong.get(category) : set.category));
		return view;
	}
}
