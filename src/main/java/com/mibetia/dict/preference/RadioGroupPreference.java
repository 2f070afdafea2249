/*
 * Adds a group of three radio buttons under the standard preference view and keeps it in step with
 * the stored int. onCreateView stacks the two views. onBindView checks the stored or default index
 * and persists each new choice, then hands the buttons to the subclass to label.
 */
package com.mibetia.dict.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A preference with three radio buttons below its title. It persists the checked index (0..2) as an
 * int under its key; android:defaultValue gives the index shown before anything is stored.
 */
public abstract class RadioGroupPreference extends Preference {

    private int defaultValue;

    public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads android:defaultValue as an int, 0 if absent; the context-only constructor keeps 0.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
    }

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
    }

    public RadioGroupPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        RadioGroup group = new RadioGroup(getContext());
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        group.setPadding(padding, 0, padding, padding / 2);
        for (int i = 0; i < 3; i++) {
            group.addView(new RadioButton(getContext()));
        }
        layout.addView(group);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Child 1 is the radio group that onCreateView put after the standard view.
        RadioGroup group = (RadioGroup) ((ViewGroup) view).getChildAt(1);
        // Removed first so that checking the stored button here does not persist it again and call
        // notifyChanged.
        group.setOnCheckedChangeListener(null);
        // The stored index must be 0, 1 or 2, since it picks one of the three buttons.
        group.check(group.getChildAt(getPersistedInt(defaultValue)).getId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked id is turned back into the button's position, 0..2, which is what
                // gets stored.
                persistInt(radioGroup.indexOfChild(radioGroup.findViewById(checkedId)));
                // Rebinds, so a value that a listener changed back shows at once.
                notifyChanged();
            }
        });
        onButtonsBound((RadioButton) group.getChildAt(0), (RadioButton) group.getChildAt(1), (RadioButton) group.getChildAt(2));
    }

    protected abstract void onButtonsBound(RadioButton radioButton1, RadioButton radioButton2, RadioButton radioButton3);
}
