/*
 * Shows a preference row with two radio buttons and a flag image for picking the widget language.
 * The row persists index 0 or 1 under its key. The labels come from the first two entries of
 * `detailLangArray`, and the flag swaps between `lang1` and `lang2` to follow the choice.
 */
package com.mibetia.dict.widget;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;

public class WidgetLangPreference extends Preference {
	private static String resNamespace = "http://schemas.android.com/apk/res/";
	static {
		resNamespace = resNamespace + StaticContextApplication.getInstance().getPackageName();
	}

	/**
	 * Fallback index read from the XML `android:defaultValue`, used when nothing is persisted yet;
	 * it is 0 if the attribute is absent.
	 */
	private int defaultValue;
	private ImageView flagImage;
	private RadioGroup langGroup;
	private int selectedIndex;

	public WidgetLangPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.readAttributes(context, attrs);
	}

	public WidgetLangPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.readAttributes(context, attrs);
	}

	public WidgetLangPreference(Context context) {
		super(context);
	}

	private void readAttributes(Context context, AttributeSet attrs)
	{
		// Reads the attribute as an int, so the XML must give a plain integer such as 0 or 1.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.lang_preference, null);

		// The row is rebuilt from the persisted value each time the view is created, so the radio
		// state never depends on an older view.
		selectedIndex = getPersistedInt(defaultValue);

		((RadioButton)view.findViewById(R.lang_pref.radiobutton1)).setText(getContext().getResources().getStringArray(R.array.detailLangArray)[0]);
		((RadioButton)view.findViewById(R.lang_pref.radiobutton2)).setText(getContext().getResources().getStringArray(R.array.detailLangArray)[1]);

		flagImage = (ImageView)view.findViewById(R.lang_pref.image);
		langGroup = (RadioGroup)view.findViewById(R.lang_pref.radiogroup);

		// Any stored value other than 0 selects the second language, for example 1 or a stray 5.
		if (selectedIndex == 0) {
			langGroup.check(R.lang_pref.radiobutton1);
			flagImage.setImageResource(R.drawable.lang1);
		} else {
			langGroup.check(R.lang_pref.radiobutton2);
			flagImage.setImageResource(R.drawable.lang2);
		}

		// The listener is attached after the initial `check`, so restoring the state does not
		// write back to preferences.
		langGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				saveLanguage(checkedId);
			}
		});

		return view;
	}

	private void saveLanguage(int checkedId) {
		Editor e = getEditor();

		// Maps the first radio button to index 0 and every other id to index 1, updating the
		// field, the stored int and the flag together.
		if (checkedId == R.lang_pref.radiobutton1) {
			e.putInt(getKey(), 0);
			selectedIndex = 0;

			flagImage.setImageResource(R.drawable.lang1);
		} else {
			e.putInt(getKey(), 1);
			selectedIndex = 1;

			flagImage.setImageResource(R.drawable.lang2);
		}

		// Committed at once so the configuration screen's change listener and the apply step see
		// the new language immediately.
		e.commit();

		notifyChanged();
	}
}
