/*
 * A checkbox preference whose title can wrap over several lines. The four constructors pass their
 * arguments unchanged to CheckBoxPreference, and onBindViewHolder turns off single-line mode on
 * the title after the standard binding.
 */
package com.dorlador;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	
	public CustomCheckboxPreference(Context context,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
		// The standard binding runs first, and the title change is applied to the view it bound; a
		// layout without android.R.id.title is left as bound.
		super.onBindViewHolder(viewHolder);
		// Let long titles wrap onto several lines
		TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}

	
}
