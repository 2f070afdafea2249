/*
 * Extends the word list adapter so each newly built row is shown in detailed form: the cell is
 * marked detailed, its top and bottom padding is removed, and the row takes its minimum size from
 * the cell height and width dimensions.
 */
package com.mibetia.dict;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.ReferenceSource;

public class DetailedWordListAdapter extends WordListAdapter {

    private int cellHeight;

    private int cellWidth;

    public DetailedWordListAdapter(ReferenceSource source) {
        super(source);
        Resources res = StaticContextApplication.getAppContext().getResources();
        cellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        cellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // The parent builds and fills the row first, so the minimum height set below replaces the
        // cell_min_height value the parent applied.
        View rowView = super.getView(position, convertView, parent);
        // Only rows inflated just now are adjusted; a reused row keeps the changes made when it
        // was first created.
        if (convertView == null) {
            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.cellView.setDetailed(true);
            holder.cellView.setPadding(holder.cellView.getPaddingLeft(), 0, holder.cellView.getPaddingRight(), 0);
            rowView.setMinimumHeight(cellHeight);
            rowView.setMinimumWidth(cellWidth);
        }
        return rowView;
    }
}
