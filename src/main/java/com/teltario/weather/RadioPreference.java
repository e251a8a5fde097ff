package com.teltario.weather;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A checkable preference row for the auto and manual location modes; WeatherFragmentSettings
 * keeps the two in step, so exactly one of them is checked.
 */
public class RadioPreference extends CheckBoxPreference {

    public RadioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
