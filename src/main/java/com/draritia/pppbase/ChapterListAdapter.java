/*
 * Renders a list of integer UIDs as rows, looking each UID up in the current protocol set, first
 * among groups and then among protocols, to get its label, icon and text colour. A notes marker is
 * added on the right when the set's index has notes for that UID. Rows are recycled through a
 * ViewHolder kept in each row view's tag, so every visual property is set again on each bind.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.PPPThurstonCountyMedicOne.R;

import java.util.ArrayList;

/**
 * Lists content UIDs. Each UID is resolved as a group first and then as a protocol.
 */
public class ChapterListAdapter extends ArrayAdapter<Integer> {
    /**
     * Caches the label view so a recycled row does not need findViewById again; it is stored in
     * the row's tag.
     */
    static class ViewHolder {
        TextView label;
    }

    /**
     * The same list is handed to the superclass, and getItem reads it directly by position.
     */
    private ArrayList<Integer> uids;

    ChapterListAdapter(Context context, int layoutId, ArrayList<Integer> uids) {
        super(context, layoutId, uids);
        this.uids = uids;
    }

    @Override
    public Integer getItem(int i) {
        return uids.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        String icon_path;
        Drawable icon;
        Drawable note_drawable;

        int text_color;
        // A null convertView means there is no row to recycle, so a new one is inflated and gets a
        // holder; otherwise the holder is read back from the recycled row's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) Util.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.chapter_list_item, parent, false);
            viewHolder.label = view.findViewById(R.id.listItemTextView);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Icons are sized from the label's minimum height less 32 px; a minimum height of 96 gives
        // 64 for both the icon and the notes marker.
        int icon_size = viewHolder.label.getMinHeight() - 32;
        int uid = getItem(position);

        // Groups are checked before protocols, so a UID present in both maps is shown as a group.
        if (Util.getCurrentProtocolSet().contents.groups.get(uid) != null) {
            GroupEntry groupEntry = Util.getCurrentProtocolSet().contents.groups.get(uid);
            viewHolder.label.setText(groupEntry.title);
            icon_path = groupEntry.iconPath;
            icon = (icon_path != null) ? Util.loadIcon(icon_path, icon_size) : null;
            text_color = groupEntry.textColor;
        } else if (Util.getCurrentProtocolSet().contents.protocols.get(uid) != null) {
            ProtocolEntry protocolEntry = Util.getCurrentProtocolSet().contents.protocols.get(uid);
            viewHolder.label.setText(protocolEntry.name);
            icon_path = protocolEntry.iconPath;
            icon = (icon_path != null) ? Util.loadIcon(icon_path, icon_size) : null;
            text_color = protocolEntry.textColor;
        } else {
            // For an unknown UID the colour value is 0 (fully transparent in ARGB) and there is no
            // icon; the label text is not changed on this path.
            Util.logError("No group or protocol entry for UID " + uid);

            text_color = 0;
            icon = null;
        }

        // Make sure and set the proper text color. Otherwise when scrolling through the listview,
        // the ViewHolder will fail to reset it to the default appearance.
        viewHolder.label.setTextColor(text_color);

        // The notes marker appears only when the set's notes index holds this UID.
        if (Util.getCurrentProtocolSet().index.notes.containsKey(uid)) {
            note_drawable = Util.getAppResources().getDrawable(R.drawable.ic_notes);

            // Scale the note drawable down to the icon height, keeping its aspect ratio.
            note_drawable.setBounds(0, 0, note_drawable.getIntrinsicWidth(), note_drawable.getIntrinsicHeight());
            // The marker is only ever shrunk. With an intrinsic size of 24x48 and icon_size 32,
            // scale is 32/48 ≈ 0.667 and the bounds become 16x32.
            if (note_drawable.getIntrinsicHeight() > icon_size) {
                float scale = (float) icon_size / note_drawable.getIntrinsicHeight();
                note_drawable.setBounds(
                        0, 0,
                        (int) (note_drawable.getIntrinsicWidth() * scale),
                        (int) (note_drawable.getIntrinsicHeight() * scale));
            }
        } else {
            note_drawable = null;
        }

        // setCompoundDrawables draws with each drawable's current bounds, which is why the
        // marker's bounds are set above. Passing null clears a marker or icon left over from a
        // recycled row.
        viewHolder.label.setCompoundDrawables(icon, null, note_drawable, null);
        viewHolder.label.setCompoundDrawablePadding(16);

        return view;
    }

}
