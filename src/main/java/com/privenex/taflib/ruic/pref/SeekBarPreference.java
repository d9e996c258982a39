/*
 * Dialog preference whose dialog is built in code: a centred label above a slider. The slider
 * works in 0..max-min and adds min back, so progress 0 is the minimum. The label follows while
 * dragging. Only a positive close that the change listener accepts stores the value, through
 * setValue, which clamps, persists and refreshes.
 */
package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An integer preference edited with a slider in a dialog; the value is stored as an int. The range
 * comes from the plain (no namespace) attributes min and max, 0 and 100 by default.
 */
public class SeekBarPreference extends DialogPreference {

    private int mMin;
    private int mMax;
    private int mValue;
    private SeekBar mSeekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMin = attrs.getAttributeIntValue(null, "min", 0);
        // max is raised to min when it is lower, so the slider range is never negative; e.g. min
        // 10 and max 5 leave a fixed value of 10.
        mMax = Math.max(mMin, attrs.getAttributeIntValue(null, "max", 100));
    }

    /**
     * Clamps to the range, stores the value and refreshes the view.
     */
    public void setValue(int value) {
        // For example, with range 10..50, 60 becomes 50 and 3 becomes 10.
        value = Math.max(mMin, Math.min(mMax, value));
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Preference calls this from its own constructor, before this class sets mMin, so the
        // fallback here is 0. setValue clamps it later, when the default is applied.
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A stored value is read back without clamping; otherwise the default is clamped and
        // written.
        if (restorePersistedValue)
            mValue = getPersistedInt(mValue);
        else
            setValue((Integer) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        final Context ctx = getContext();
        // 16 dp of padding in pixels, e.g. 48 at density 3.0.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        final TextView valueView = new TextView(ctx);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(valueView);

        // The stored value may have been changed outside this preference, so it is read again.
        mValue = getPersistedInt(mValue);

        mSeekBar = new SeekBar(ctx);
        // For example, with min 10 and max 50 the bar runs 0..40, and the value 25 sits at
        // progress 15.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mValue - mMin);
        valueView.setText(String.valueOf(mValue));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging; nothing is stored until the dialog
                // closes.
                valueView.setText(String.valueOf(progress + mMin));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(mSeekBar);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && mSeekBar != null) {
            // Progress is shifted back into the preference's range before the change listener sees
            // it.
            int value = mSeekBar.getProgress() + mMin;
            // A listener that returns false vetoes the change, and the stored value stays.
            if (callChangeListener(value))
                setValue(value);
        }
        // The slider is dropped after every close, so a later close without a new dialog stores
        // nothing.
        mSeekBar = null;
    }
}
