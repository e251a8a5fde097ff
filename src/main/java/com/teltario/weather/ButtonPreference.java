package com.teltario.weather;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ButtonPreference extends Preference {
    private boolean mEnabled;

    /**
     * Constructor for ButtonPreference objects.
     * @see ButtonPreference#ButtonPreference(Context, AttributeSet) ButtonPreference(Context, AttributeSet)
     */
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEnabled = false;

        // The inflated widget layout must contain a Button with id R.id.button, which onBindView
        // looks up.
        setWidgetLayoutResource(R.layout.button);
    }

    /**
     * Turn off the normal behavior of preferences.
     * @see Preference#isPersistent() Preference.isPersistent()
     */
    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Applies the current button state to the bound view.
     * @see Preference#onBindView(View) Preference.onBindView(View)
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button btnView = (Button) view.findViewById(R.id.button);

        // The button is neither focusable nor clickable, so touches and focus go to the preference
        // row itself.
        btnView.setFocusable(false);
        btnView.setClickable(false);
        if (null != btnView) {
            btnView.setEnabled(mEnabled);
        }
    }

    /**
     * Sets the button state and requests that it be persisted.
     * @param value the new value of the button
     */
    public void setButton(boolean value) {
        // Only an actual change is persisted and redrawn; setting the same value again does
        // nothing.
        if (mEnabled != value) {
            mEnabled = value;
            // Because isPersistent returns false, this call stores nothing and mEnabled lives only
            // in memory.
            persistBoolean(value);
            notifyChanged();
        }
    }
}
