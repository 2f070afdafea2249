/*
 * Shows the same detail screen in a floating, dimmed window. Before handing over to
 * DetailActivity.onCreate, it applies the transparent theme named in settings and requests an
 * action bar. It then dims what is behind at half strength and sizes the window from dimension
 * resources.
 */
package com.mibetia.dict.detail;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engrus.free.R;

public class FloatingDetailActivity extends DetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.themeApplied = false;

        setTheme(getResources().getIdentifier(AppSettings.getInstance().getTransparentThemeName(), "style", getPackageName()));

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.floating_detail_width);
        windowLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.floating_detail_height);
        windowLayoutParams.alpha = 1f;
        windowLayoutParams.dimAmount = 0.5f;

        getWindow().setAttributes(windowLayoutParams);

        // Window features and theme must be set before content is set, so the parent onCreate,
        // which calls setContentView, comes last.
        super.onCreate(savedInstanceState);
    }
}
