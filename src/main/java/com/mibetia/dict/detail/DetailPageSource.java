package com.mibetia.dict.detail;

import android.view.View;

/**
 * Supplies the pages of the detail pager: builds, binds and refreshes the page at a position.
 */
public interface DetailPageSource {
    /**
     * The view must have no parent yet: the adapter adds it to the pager.
     */
    View createPage(int position);

    void bindPage(View view, int position);

    void refreshPage(View view, int position);

    int getPageCount();
}
