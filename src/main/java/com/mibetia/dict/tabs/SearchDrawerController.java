package com.mibetia.dict.tabs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.DatabaseManager;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.ReferenceSource;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.model.Translation;

import java.util.Observable;
import java.util.Observer;

/**
 * Drives the navigation drawer (and the tablet tab bar, when the layout has one): it lists the
 * active sources, selects one, waits for the dictionary database and opens the entry a widget
 * click names.
 */
public class SearchDrawerController implements Observer, DatabaseManager.DatabaseListener {
    /**
     * Bound to the main looper, so posted updates run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TabListAdapter adapter = new TabListAdapter();
    private final TabListAdapter.SelectionListener listener;
    private final DrawerLayout drawerLayout;
    private ReferenceSource selected;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    /** Rows are counted after the list's header views. */
    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows and any row past the adapter's range are ignored.
            int index = position - ((ListView) parent).getHeaderViewsCount();
            if (index >= 0 && index < adapter.getCount()) {
                selectPosition(index);
            }
        }
    };

    public SearchDrawerController(ListView naviList, ListView tabList, TabListAdapter.SelectionListener listener,
                                  DrawerLayout drawerLayout, ActionBarDrawerToggle drawerToggle) {
        this.listener = listener;
        this.drawerLayout = drawerLayout;
        // This replaces any drawer listener set earlier.
        drawerLayout.setDrawerListener(drawerToggle);
        naviList.setAdapter(adapter);
        naviList.setOnItemClickListener(clickListener);
        // tabList is null on layouts without a tab bar. Both lists share one adapter and one click
        // listener, so they always show the same rows.
        if (tabList != null) {
            tabList.setAdapter(adapter);
            tabList.setOnItemClickListener(clickListener);
        }
        SourceRegistry.dataChanged.addObserver(this);
        // The database check starts as soon as the controller exists.
        register();
    }

    /** Selects the active source at activeIndex and closes the drawer. */
    public void selectPosition(int activeIndex) {
        select(activeIndex);
        drawerLayout.closeDrawers();
    }

    /**
     * The previous source is paused before the next is resumed, so at most one is resumed at a
     * time. activeIndex must be within the active count.
     */
    private void select(int activeIndex) {
        if (selected != null) {
            selected.onPause();
        }
        selected = SourceRegistry.getInstance().getActiveSource(activeIndex);
        selected.onResume();
        AppSettings.getInstance().setLastUsedTab(activeIndex);
        listener.onTabSelected(selected);
        // The redraw moves the selected-row shading.
        adapter.notifyDataSetChanged();
    }

    /** Re-reads which sources are active. */
    public void refresh() {
        SourceRegistry.getInstance().refreshActive();
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-reads the active sources (the settings may have changed them), then selects the last used
     * tab when none (or an inactive one) is selected, else resumes it.
     */
    public void restore() {
        SourceRegistry registry = SourceRegistry.getInstance();
        registry.refreshActive();
        // With no active sources nothing is selected; only the list is redrawn.
        if (registry.getActiveCount() == 0) {
            adapter.notifyDataSetChanged();
        } else if (selected == null || registry.indexOfActive(selected) == -1) {
            // The saved tab is clamped to the active range. For example, a last tab of 5 with 3
            // active sources selects 2, and a negative value selects 0.
            select(Math.max(0, Math.min(AppSettings.getInstance().getLastUsedTab(), registry.getActiveCount() - 1)));
        } else {
            selected.onResume();
            adapter.notifyDataSetChanged();
        }
    }

    public void pause() {
        if (selected != null) {
            selected.onPause();
        }
    }

    /** Checks for the dictionary database, offering the download when it is missing or old. */
    public void register() {
        DatabaseManager.getInstance().setListener(this);
        DatabaseManager.getInstance().checkForUpdate();
    }

    /** Opens the entry of a widget click: ACTION_SEARCH with the data "position,language". */
    public void readIntent(Intent intent) {
        String data = intent.getDataString();
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && data != null) {
            // For example, "123,1" gives position 123 and language 1. Parts after the second are
            // ignored.
            String[] parts = data.split(",");
            try {
                Translation entry = DatabaseCache.getInstance().getTranslation(Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]));
                if (entry != null) {
                    listener.onEntrySelected(entry);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Malformed data: nothing to open.
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers may be notified from any thread. On the main thread the refresh runs at once;
        // elsewhere it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshRunnable.run();
        } else {
            handler.post(refreshRunnable);
        }
    }

    /** Tells the sources that the database is there; the word list and the drawer refresh. */
    @Override
    public void onDatabaseReady(DatabaseManager dbManager) {
        // Posted so the observers and the adapter run on the main thread, whichever thread reports
        // readiness.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SourceRegistry.languageChanged.notifyObservers(null);
                SourceRegistry.suggestionsChanged.notifyObservers();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** The no-database row stays; opening it asks again. */
    @Override
    public void onDatabaseDeclined(DatabaseManager dbManager) {
    }
}
