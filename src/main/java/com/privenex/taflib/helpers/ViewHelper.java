/*
 * Static view utilities that each ignore a null view: layout direction from the current locale,
 * alpha, background, size, work deferred to the main thread or to the next layout pass, and
 * releasing the drawables of a hierarchy. They keep no state of their own. addOnGlobalLayoutTask
 * relies on removeOnGlobalLayoutListener to make its listener run only once.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import java.util.Locale;

public class ViewHelper {

    /**
     * Gives the view the layout direction of the context's current locale (AppHelper.setLocale
     * may have changed it after the view's direction was resolved). A null view is ignored.
     */
    public static void fixViewGroupRtl(Context ctx, View view) {
        if (view == null || ctx == null)
            return;
        // Configuration.locale is the resources' locale, which can differ from the process
        // default; the default is used only when it is unset.
        Locale locale = ctx.getResources().getConfiguration().locale;
        if (locale == null)
            locale = Locale.getDefault();
        // getLayoutDirectionFromLocale gives RTL for right-to-left scripts and LTR otherwise.
        // Setting the direction explicitly stops the view from inheriting one from its parent.
        view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale));
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view != null)
            view.setAlpha(alpha);
    }

    public static void setBackground(Context ctx, View view, int drawableRes) {
        if (view != null)
            view.setBackground(ContextCompat.getDrawable(ctx, drawableRes));
    }

    /** Sets the view's layout size in pixels, creating layout params if it has none. */
    public static void resizeView(View view, int width, int height) {
        if (view == null)
            return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view that has never been added to a parent has no params. Plain ViewGroup.LayoutParams
        // are given then, and a parent converts them to its own type when the view is added.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        // setLayoutParams is what requests a new layout; changing width and height on the existing
        // object alone would not be noticed.
        view.setLayoutParams(lp);
    }

    /** Sets the background now on the main thread, or posts it there from any other thread. */
    public static void setBackgroundOnUi(Context ctx, final View view, final Drawable drawable) {
        if (view == null)
            return;
        // Comparing loopers tells whether the caller is on the main thread, the only thread where
        // the view may be touched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setBackground(drawable);
        } else {
            // The runnable applies the change after the main thread's current work, so the
            // background may not be set yet when this method returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.setBackground(drawable);
                }
            });
        }
    }

    /** Runs the task once, at the view's next global layout. */
    public static void addOnGlobalLayoutTask(final View view, final Runnable task) {
        if (view == null || task == null)
            return;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the task runs, so a layout that the task causes
                // does not fire it again. Here this is the anonymous listener, the same object
                // that was added.
                removeOnGlobalLayoutListener(view, this);
                task.run();
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null || listener == null)
            return;
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Removing a listener from a dead tree observer throws, so the observer is checked first.
        if (vto.isAlive())
            vto.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Detaches the drawables of the view and its descendants from their views and empties the
     * view groups, so a dropped hierarchy frees its bitmaps sooner. A null view is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        Drawable bg = view.getBackground();
        // Clearing the callback cuts the link from the drawable back to the view, so a drawable
        // held elsewhere no longer keeps the view alive.
        if (bg != null)
            bg.setCallback(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are handled before their group is emptied, so the recursion reaches every
            // view of the tree depth-first.
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i));
            // An AdapterView does not support removeAllViews.
            if (!(view instanceof AdapterView))
                group.removeAllViews();
        }
    }
}
