package com.mibetia.dict.model;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One tab of the main screen: the rows it lists, its entry in the drawer and the views it puts in
 * place of the shared search field and word list. Subclasses react to typed text in onTextChanged.
 */
public abstract class ReferenceSource implements TextWatcher {
    /**
     * Starts at 0, the top of the list.
     */
    private int currentIndex;
    private boolean selected;

    public abstract int getCount();

    public abstract Object getItem(int position);

    /**
     * Ids are row positions, so they shift when rows are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /** The fast-scroll index; a source without sections has none. */
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return null;
    }

    /** @return the R.attr of the drawer icon */
    public abstract int getTabIcon();

    public abstract String getStatus();

    public abstract String getDescription();

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    /** The colour of the tab's strip in the drawer; none by default. */
    public int getColor() {
        return Color.TRANSPARENT;
    }

    public boolean showsFlags() {
        return true;
    }

    /**
     * Does nothing by default; only sources whose rows can be deleted override it.
     */
    public void removeItems(List<Object> items) {
    }

    /** @return the view shown in place of the shared search view, or null for the shared one */
    public View getActionBarView(ViewGroup parent) {
        return null;
    }

    /** @return the view shown in place of the shared word list, or null for the word list */
    public View getContentView(ViewGroup parent) {
        return null;
    }

    /** @return the language bar's click listener, or null for the activity's own */
    public View.OnClickListener getLangChangeListener(View langChangeBar) {
        return null;
    }

    /** @return the string resource of the source language, -1 for no language bar */
    public int getFromLabel() {
        return -1;
    }

    /**
     * As with getFromLabel, -1 means no language bar.
     */
    public int getToLabel() {
        return -1;
    }

    /** Whether opening an entry from this tab puts it into the recents. */
    public boolean updatesRecents() {
        return true;
    }

    public boolean isFilterable() {
        return false;
    }

    /**
     * Does nothing by default; WordListTab removes its observers here.
     */
    public void release() {
    }

    /** The list's first visible row, which LiveSearchSource keeps across starts. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int position) {
        currentIndex = position;
    }

    /** The tab is shown. */
    public void onResume() {
        // Overrides call super so that isSelected is true exactly while the tab is shown.
        selected = true;
    }

    /** The tab is hidden or the screen paused. */
    public void onPause() {
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Of the TextWatcher methods, only onTextChanged is left to subclasses.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
