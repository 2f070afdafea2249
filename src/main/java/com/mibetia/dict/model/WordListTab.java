/*
 * Shows the Recents or Favorites list from WordLists as rows, or a single message row when there
 * is nothing to list. It watches wordlistChanged and languageChanged. Any notice drops the cached
 * rows and tells the screen to redraw, and the first languageChanged marks the database as loaded.
 * Its action bar has an edit button that toggles delete mode, plus select-all and delete buttons
 * shown only in that mode; these broadcast to the adapter through SourceRegistry. release must be
 * called to unregister the two observers.
 */
package com.mibetia.dict.model;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.wordlists.WordLists;
import com.mibetia.dict.wordlists.WordLists.ListKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The Recents or Favorites list, in WordLists' order (oldest first). Its action bar holds the
 * delete mode, select all/none and delete buttons that WordListAdapter follows. The rows are read
 * once languageChanged has delivered the database.
 */
public class WordListTab extends MessageTab<ListKind> implements Observer {
    /**
     * Cached copy of the list, read on demand and reset to null on every notification.
     */
    private List<Translation> rows;
    private boolean loaded;
    private boolean deleteMode;
    private boolean allSelected;
    private LinearLayout bar;
    private Button selectButton;
    private Button deleteButton;

    private final View.OnClickListener barListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == selectButton) {
                allSelected = !allSelected;
                SourceRegistry.selectAllChanged.notifyObservers(Boolean.valueOf(allSelected));
            } else if (v == deleteButton) {
                allSelected = false;
                SourceRegistry.deleteRequested.notifyObservers(null);
            } else {
                toggleDeleteMode();
            }
        }
    };

    public WordListTab(ListKind kind) {
        super(kind);
        SourceRegistry.wordlistChanged.addObserver(this);
        SourceRegistry.languageChanged.addObserver(this);
    }

    private List<Translation> getRows() {
        // A failed read leaves an empty list, so the tab shows the no-result row instead.
        if (rows == null) {
            try {
                rows = WordLists.getInstance().getList(item);
            } catch (IOException e) {
                rows = new ArrayList<Translation>();
            }
        }
        return rows;
    }

    @Override
    public int getCount() {
        // One message row is counted when the database is not loaded yet or the list is empty;
        // e.g. loaded with 0 entries gives 1, and with 5 entries gives 5.
        return loaded && !getRows().isEmpty() ? rows.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        Object result;
        if (!loaded) {
            result = createNoDatabaseEntry();
        } else if (getRows().isEmpty()) {
            result = createNoResultEntry();
        } else {
            result = rows.get(position);
        }
        return result;
    }

    @Override
    public void removeItems(List<Object> items) {
        for (Object o : items) {
            WordLists.getInstance().remove(item, (Translation) o);
        }
    }

    /** Opening an entry from Recents leaves its place in Recents as it is. */
    @Override
    public boolean updatesRecents() {
        return item != ListKind.Recents;
    }

    @Override
    public View getActionBarView(ViewGroup parent) {
        Context context = parent.getContext();
        // Built again when the parent's context differs from the one the bar was built with, which
        // also resets the button fields.
        if (bar == null || bar.getContext() != context) {
            bar = new LinearLayout(context);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(context);
            title.setText(getDescription());
            title.setTextColor(Color.WHITE);
            // Width 0 with weight 1 lets the title take the free space and pushes the buttons to
            // the right.
            bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // bar must be assigned before addButton, which takes its context from it; showButtons
            // then needs both buttons set.
            addButton(R.string.wordlist_edit);
            selectButton = addButton(R.string.wordlist_select_all);
            deleteButton = addButton(R.string.wordlist_delete);
            showButtons();
        }
        return bar;
    }

    private Button addButton(int text) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(barListener);
        bar.addView(button);
        return button;
    }

    private void toggleDeleteMode() {
        deleteMode = !deleteMode;
        // Entering or leaving delete mode always starts with nothing selected.
        allSelected = false;
        SourceRegistry.statusChanged.notifyObservers(null);
        showButtons();
    }

    private void showButtons() {
        int visibility = deleteMode ? View.VISIBLE : View.GONE;
        selectButton.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
    }

    /** Leaving the tab ends delete mode, in the adapter too (statusChanged toggles it). */
    @Override
    public void onPause() {
        super.onPause();
        if (deleteMode) {
            toggleDeleteMode();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public int getTabIcon() {
        return R.attr.tabicon_livesearch;
    }

    /** @return the number of entries in the list */
    @Override
    public String getStatus() {
        // Reading the size loads and caches the list if needed.
        return loaded ? String.valueOf(getRows().size()) : "";
    }

    @Override
    public String getDescription() {
        return StaticContextApplication.getAppContext().getString(item == ListKind.Recents ?
                R.string.datasource_desc_recents : R.string.datasource_desc_favorites);
    }

    @Override
    public boolean isEnabled() {
        // Unlike the translator tab, the list tabs are on unless switched off.
        return AppSettings.getInstance().getClassFlag(getClass(), item.ordinal(), true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        AppSettings.getInstance().setClassFlag(getClass(), item.ordinal(), enabled);
    }

    @Override
    public void release() {
        SourceRegistry.wordlistChanged.deleteObserver(this);
        SourceRegistry.languageChanged.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == SourceRegistry.languageChanged) {
            loaded = true;
        }
        // Any notice, from either observable, drops the cache so the next getCount or getItem
        // rereads the list.
        rows = null;
        SourceRegistry.dataChanged.notifyObservers(this);
        SourceRegistry.suggestionsChanged.notifyObservers();
    }
}
