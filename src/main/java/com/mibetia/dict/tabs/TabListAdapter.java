/*
 * Turns SourceRegistry's active sources into drawer rows. Each row is built in code and then
 * rebound for every position. Count and items are read from the registry on each call, so
 * notifyDataSetChanged after the registry changes is enough to refresh. SearchDrawerController
 * implements the row clicks and reports choices through SelectionListener.
 */
package com.mibetia.dict.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetia.dict.model.ReferenceSource;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.util.DeviceUtils;

/**
 * The active sources as drawer rows: colour strip, icon, description and status. The selected
 * source's row is shaded.
 */
public class TabListAdapter extends BaseAdapter {
    /**
     * ARGB colour whose low alpha byte lets the row's normal background show through under the
     * shade.
     */
    private static final int SELECTED_SHADE = 0x33888888;

    /**
     * onTabSelected is called when a row is picked; onEntrySelected is called when an intent names
     * a dictionary entry.
     */
    public interface SelectionListener {
        void onTabSelected(ReferenceSource entry);

        void onEntrySelected(Translation entry);
    }

    @Override
    public int getCount() {
        return SourceRegistry.getInstance().getActiveCount();
    }

    @Override
    public ReferenceSource getItem(int position) {
        return SourceRegistry.getInstance().getActiveSource(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the active set changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled row is reused as is. A new one gets three children in a fixed order: strip at
        // 0, description at 1, status at 2. The binding below relies on those indices.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int padding = DeviceUtils.dpToPx(8, context);
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(DeviceUtils.dpToPx(48, context));
            // The strip is 6dp wide and as tall as the row. With a density of 2.0 it is 12px.
            row.addView(new View(context), new LinearLayout.LayoutParams(DeviceUtils.dpToPx(6, context),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            TextView description = new TextView(context);
            description.setPadding(padding, padding, padding, padding);
            description.setCompoundDrawablePadding(padding);
            description.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 makes the description take all width the status text leaves.
            row.addView(description, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView status = new TextView(context);
            status.setPadding(padding, 0, padding, 0);
            row.addView(status);
        }
        ReferenceSource source = getItem(position);
        // Both branches set a colour, so a recycled row never keeps the shade of the source it
        // showed before.
        row.setBackgroundColor(source.isSelected() ? SELECTED_SHADE : Color.TRANSPARENT);
        row.getChildAt(0).setBackgroundColor(source.getColor());
        TypedValue icon = new TypedValue();
        // getTabIcon is a theme attribute, and it is resolved to a drawable resource id. If it
        // does not resolve, resourceId stays 0 and the line below draws no icon.
        context.getTheme().resolveAttribute(source.getTabIcon(), icon, true);
        TextView description = (TextView) row.getChildAt(1);
        description.setText(source.getDescription());
        description.setCompoundDrawablesWithIntrinsicBounds(icon.resourceId, 0, 0, 0);
        ((TextView) row.getChildAt(2)).setText(source.getStatus());
        return row;
    }
}
