/*
 * Maps the flat positions a ListView asks for onto (section, position) pairs and forwards them to
 * the abstract per-section methods. Every flat-position method goes through locate, which walks
 * the sections from the first on every call, so the cost grows with the number of sections. Header
 * rows get view type 0 and item rows type 1, so the list recycles each kind of row only into rows
 * of the same kind.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for a list made of sections. Each section is one header row followed by its item rows,
 * and subclasses describe the data per section; this class maps the flat list positions onto them.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int HEADER_VIEW_TYPE = 0;

    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * One header row per section plus that section's items.
     */
    @Override
    public final int getCount() {
        // An empty section still counts its header row, so two sections of sizes 0 and 3 give 5
        // rows.
        int count = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    /**
     * Header rows have no item and return null.
     */
    @Override
    public final Object getItem(int position) {
        int[] location = locate(position);
        return location[1] < 0 ? null : getItem(location[0], location[1]);
    }

    @Override
    public final long getItemId(int position) {
        int[] location = locate(position);
        // Header rows report id 0.
        return location[1] < 0 ? 0 : getItemId(location[0], location[1]);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] < 0) {
            return getSectionHeaderView(location[0], convertView, parent);
        }
        return getItemView(location[0], location[1], convertView, parent);
    }

    @Override
    public final int getViewTypeCount() {
        // Fixed at two because getItemViewType returns only 0 and 1; these methods are final, so
        // subclasses cannot add types.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return locate(position)[1] < 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /**
     * Returns {section, position in section} for a flat position; the position in section is -1
     * for the section's header row.
     */
    private int[] locate(int position) {
        int sectionStart = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            int sectionEnd = sectionStart + 1 + getCountForSection(section);
            if (position < sectionEnd) {
                // With section sizes 2 and 3, the flat rows are header 0, items 1 and 2, header 3
                // and items 4 to 6; position 4 gives section 1 and 4 - 3 - 1 = 0, and position 3
                // gives -1, the header.
                return new int[]{section, position - sectionStart - 1};
            }
            sectionStart = sectionEnd;
        }
        // Reached only for a position at or past getCount; with sizes 2 and 3, that is 7 or more.
        throw new IndexOutOfBoundsException("position " + position + " of " + sectionStart);
    }
}
