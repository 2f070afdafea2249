/*
 * Shows the widget word-source choice as a three-button radio group and labels the buttons from
 * the first three entries of `wcWordSources`. The provider reads word source 0 as the whole
 * dictionary, 1 as favorites and any other value as recents. The array's order must match that
 * mapping.
 */
package com.mibetia.dict.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.preference.RadioGroupPreference;

public class WordSourcePreference extends RadioGroupPreference {

	public WordSourcePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WordSourcePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WordSourcePreference(Context context) {
		super(context);
	}

	@Override
	protected void onButtonsBound(RadioButton radioButton1, RadioButton radioButton2, RadioButton radioButton3) {
		radioButton1.setText(getContext().getResources().getStringArray(R.array.wcWordSources)[0]);
		radioButton2.setText(getContext().getResources().getStringArray(R.array.wcWordSources)[1]);
		radioButton3.setText(getContext().getResources().getStringArray(R.array.wcWordSources)[2]);
	}
}
