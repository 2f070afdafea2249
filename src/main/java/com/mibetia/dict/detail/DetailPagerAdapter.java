package com.mibetia.dict.detail;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mibetia.dict.engrus.free.R;

/**
 * Pager adapter over a DetailPageSource. It keeps the live pages by position so they can be found,
 * rebound or refreshed.
 */
public class DetailPagerAdapter extends PagerAdapter {

    /** Tag of a page: its title bar, detached from the page. */
    public static class PageHolder {
        public View view;
    }

    private final DetailPageSource source;
    /**
     * Only pages instantiated and not yet destroyed, keyed by position.
     */
    private final SparseArray<View> pages = new SparseArray<View>();

    public DetailPagerAdapter(DetailPageSource source) {
        this.source = source;
    }

    public static DetailView getDetailView(View page) {
        // Every page must hold a DetailView with this id, or the callers of this fail.
        return (DetailView)page.findViewById(R.detail_view.detailView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = source.createPage(position);
        container.addView(view);
        pages.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public int getCount() {
        return source.getPageCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
        // keeping it.
        return POSITION_NONE;
    }

    public View findViewAt(int position) {
        return pages.get(position);
    }

    /** Refreshes every live page and applies the current zoom to it. */
    public void updateAll() {
        // Pages created later get the zoom from the DetailView constructor.
        for (int i = 0; i < pages.size(); i++) {
            source.refreshPage(pages.valueAt(i), pages.keyAt(i));
            getDetailView(pages.valueAt(i)).applyZoom();
        }
    }

    /** Binds every live page to its entry again. */
    public void attachAll() {
        for (int i = 0; i < pages.size(); i++) {
            source.bindPage(pages.valueAt(i), pages.keyAt(i));
        }
    }

    /** Re-reads the speech state of every live page. */
    public void detachAll() {
        // Refreshes without rebinding or rezooming.
        for (int i = 0; i < pages.size(); i++) {
            source.refreshPage(pages.valueAt(i), pages.keyAt(i));
        }
    }
}
