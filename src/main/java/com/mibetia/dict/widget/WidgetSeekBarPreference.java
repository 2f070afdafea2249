package com.mibetia.dict.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference with a seek bar below its title that persists its value (an int) under its key.
 * The value runs from android:min to android:max (default 0..6, the widget's update intervals);
 * the summary shows the android:entries label of the value, or the value itself.
 */
public class WidgetSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Position 0 never repeats (the widget keeps its first word); then 30 min, 1 h, 3 h, 6 h, 12 h, 24 h. */
    private static final long[] UPDATE_TIMES = { -1, 30 * 60 * 1000L, 60 * 60 * 1000L, 3 * 60 * 60 * 1000L,
            6 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L };

    private final int min;
    private final int max;
    private final int defaultValue;
    private String[] labels;
    private TextView summaryView;

    public WidgetSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", UPDATE_TIMES.length - 1);
        // Without android:defaultValue the unsaved value is min, so the bar starts at its left
        // end.
        defaultValue = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", min);
        int entries = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        if (entries != 0) {
            labels = context.getResources().getStringArray(entries);
        }
    }

    /** The widget's repeat interval in ms for a seek bar position, -1 for none. */
    public static long toUpdateTime(int position) {
        // Positions run 0..6, and anything outside them throws ArrayIndexOutOfBoundsException. A
        // position from a preference with a custom android:max above 6 fails here too.
        return UPDATE_TIMES[position];
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The title row must be child 0 and the seek bar child 1, because onBindView reads the bar
        // back with getChildAt(1).
        layout.addView(super.onCreateView(parent));
        layout.addView(new SeekBar(getContext()));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // summaryView is only set here, and showValue needs it. Both of showValue's callers run
        // after this bind.
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        int value = getPersistedInt(defaultValue);
        // The listener is detached while the stored position is restored, so setting the bar fires
        // no callback into this preference.
        seekBar.setOnSeekBarChangeListener(null);
        // A SeekBar always counts from 0, so the bar holds value - min. With min 2 and max 6 it
        // has positions 0..4, and stored value 5 shows as progress 3.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
        showValue(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user moves are stored. The progress is shifted back by min, so progress 3 with
            // min 2 persists 5.
            persistInt(progress + min);
            showValue(progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void showValue(int value) {
        // Label 0 belongs to value min, so android:entries needs max - min + 1 items. Otherwise an
        // index past the array's end throws.
        summaryView.setText(labels != null ? labels[value - min] : String.valueOf(value));
        summaryView.setVisibility(View.VISIBLE);
    }
}
