package com.mibetia.dict.detail;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that turns pages more slowly, always taking the same time.
 */
public class ViewPagerScroller extends Scroller {
    private static final int DURATION = 700;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration asked for is ignored: every page turn takes 700 ms.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
