/*
 * Preference row that draws the current colour as a round swatch with a grey outline in the widget
 * frame, rebuilt at every bind. setColor keeps the colour in memory and calls notifyChanged so the
 * row rebinds and the swatch updates. setSummary reformats a numeric colour summary as hex.
 */
package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preference that shows a colour swatch in its widget area. It stores nothing itself: the owner
 * saves the colour and calls setColor.
 */
public class ColorPreference extends Preference {

    /**
     * Transparent until setColor is called, so an unset preference shows only the outline.
     */
    private int mColor = Color.TRANSPARENT;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        notifyChanged();
    }

    /**
     * A summary that is the stored colour as a number (as a generic summary updater writes it) is
     * shown as #AARRGGBB.
     */
    @Override
    public void setSummary(CharSequence summary) {
        // A signed decimal such as "-16777216" is converted. The long is cast to int, so the
        // unsigned "4278190080" gives the same colour, and both show as #FF000000.
        if (summary != null && summary.toString().matches("-?\\d+"))
            summary = String.format("#%08X", (int) Long.parseLong(summary.toString()));
        super.setSummary(summary);
    }

    @Override
    @SuppressWarnings("deprecation") // setBackground needs API 16; minSdk is 14
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null)
            return;

        // 32 dp in pixels, e.g. 64 px at density 2.0. The outline is a sixteenth of that, here 4
        // px, and at least 1.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(mColor);
        swatch.setStroke(Math.max(1, size / 16), Color.GRAY);

        View swatchView = new View(getContext());
        swatchView.setBackgroundDrawable(swatch);

        // The frame may still hold a swatch from an earlier bind of a recycled row, so it is
        // emptied first.
        frame.removeAllViews();
        frame.addView(swatchView, new ViewGroup.LayoutParams(size, size));
        // Preference hides the widget frame when no widget layout is set, so it is shown
        // explicitly.
        frame.setVisibility(View.VISIBLE);
    }
}
