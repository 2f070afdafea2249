/*
 * Feeds a list view from a ReferenceSource, passing counts, items, ids and sections straight to it
 * and filling reusable rows that hold a word cell, a language flag and a delete checkbox. The
 * adapter observes four SourceRegistry observables: one toggles delete mode, one selects or clears
 * every row, one removes the selected rows through the source, and one only refreshes. Selections
 * are kept as positions in a sorted set, which the checkbox listener updates and setSource clears.
 */
package com.mibetia.dict;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.ReferenceSource;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.model.TranslateSource;
import com.mibetia.dict.util.FlagResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

/** Adapts the entries of a reference source into word list cells. **/
public class WordListAdapter extends BaseAdapter implements SectionIndexer, Observer {

    /**
     * These child views are cached as the row's tag, so a reused row needs no lookups.
     */
    protected class ViewHolder {
        WordCellView cellView;
        ImageView flagView;
        CheckBox deleteCheckBox;
    }

    private int cellMinHeight;

    private int flagPaddingRight;

    private boolean deleteMode;

    private ReferenceSource source;
    
    /**
     * Holds positions rather than items, so the set only has meaning for the current source.
     */
    private SortedSet<Integer> selectedPositions = new TreeSet<Integer>();

    /**
     * Reads the row position from the checkbox tag, which getView sets before it attaches this
     * listener.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            int idx = (Integer) checkBox.getTag();
            if (isChecked) {
                selectedPositions.add(idx);
            } else {
                selectedPositions.remove(idx);
            }
        }
    };

    public WordListAdapter(ReferenceSource source) {
        this.source = source;
        this.cellMinHeight = StaticContextApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.cell_min_height);
        this.flagPaddingRight=StaticContextApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.flag_padding_right);
        // Each registry notification reaches update, which tells the notifications apart by the
        // observable that sent them.
        SourceRegistry.suggestionsChanged.addObserver(this);
        SourceRegistry.statusChanged.addObserver(this);
        SourceRegistry.selectAllChanged.addObserver(this);
        SourceRegistry.deleteRequested.addObserver(this);
    }

    /**
     * Switching sources leaves delete mode and drops the selection, since positions from the old
     * source no longer apply.
     */
    public void setSource(ReferenceSource source) {
        deleteMode = false;
        this.source = source;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public int getPositionForSection(int sectionIndex) {
        return source.getPositionForSection(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        return source.getSectionForPosition(position);
    }

    public Object[] getSections() {
        return source.getSections();
    }

    public int getCount() {
        return source.getCount();
    }

    public Object getItem(int idx) {
        return source.getItem(idx);
    }

    public long getItemId(int position) {
        return source.getItemId(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = View.inflate(parent.getContext(), R.layout.wordlist_cell, null);
            convertView.setMinimumHeight(cellMinHeight);
            holder = new ViewHolder();
            holder.cellView = (WordCellView) convertView.findViewById(R.wordlist_cell.cellView);
            holder.flagView = (ImageView) convertView.findViewById(R.wordlist_cell.flagView);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.wordlist_cell.deleteCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
 
        Translation dto = (Translation) getItem(position);
        if (dto != null) {
            boolean showArrow = !(source instanceof TranslateSource);
            holder.cellView.setDto(dto);
            holder.cellView.setPosition(position);
            // Backgrounds alternate by parity; for example, position 4 gets 0 and position 5 gets
            // 1.
            holder.cellView.setBackgroundIdx((byte) (position % 2));
            holder.cellView.setIconsShowing(dto.getLanguageIndex() == 0 || dto.getLanguageIndex() == 1);
            holder.cellView.setArrowShowing(showArrow);

            // A negative language index shows no flag; any other index selects an entry in
            // FlagResources.flagIds. Right padding is added only when the arrow shows, which
            // happens for every source except a TranslateSource.
            if (source.showsFlags() && dto.getLanguageIndex() >= 0) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.flagView.setImageResource(FlagResources.flagIds[dto.getLanguageIndex()]);
                holder.flagView.setPadding(0, 0, showArrow ? flagPaddingRight : 0 , 0);
            } else {
                holder.flagView.setVisibility(View.GONE);
            }

            holder.deleteCheckBox.setTag(position);
            // The listener is detached while the checked state is restored from selectedPositions,
            // so restoring a reused checkbox does not run checkedListener.
            holder.deleteCheckBox.setOnCheckedChangeListener(null);
            holder.deleteCheckBox.setChecked(selectedPositions.contains(position));
            holder.deleteCheckBox.setOnCheckedChangeListener(checkedListener);
            holder.deleteCheckBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    public void update(Observable observable, Object data) {
        if (observable == SourceRegistry.statusChanged) {
            // Every notification flips the mode, so two in a row return to normal mode.
            deleteMode = !deleteMode;
            notifyDataSetChanged();
        } else if (observable == SourceRegistry.selectAllChanged) {
            // Here data is a Boolean: false clears the selection, and true selects every position
            // from 0 to getCount() minus 1, for example 0 to 2 for three rows.
            if (!(Boolean) data) {
                selectedPositions.clear();
            } else {
                for (int i = 0, l = getCount(); i < l; i++) {
                    selectedPositions.add(Integer.valueOf(i));
                }
            }
            notifyDataSetChanged();
        } else if (observable == SourceRegistry.deleteRequested) {
            List<Object> removeList = new ArrayList<Object>();
            // All items are looked up, in ascending position order, before anything is removed, so
            // each position still matches its item in the source.
            for (Integer pos : selectedPositions) {
                removeList.add(getItem(pos));
            }
            selectedPositions.clear();
            source.removeItems(removeList);
        } else if (observable == SourceRegistry.suggestionsChanged) {
            notifyDataSetChanged();
        }
    }
}
