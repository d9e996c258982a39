/*
 * Looks up attributes of a context's theme, either as a resource id or as a colour, and returns 0
 * when the theme does not define the attribute.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Resolves attributes of the context's theme.
 */
public class ThemeHelper {

    /** The resource id (e.g. a style) the attribute points to, 0 if the theme lacks it. */
    public static int getResourceId(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed, so tv ends with the final value and
        // resourceId holds the last resource it came from.
        if (!ctx.getTheme().resolveAttribute(attr, tv, true))
            return 0;
        return tv.resourceId;
    }

    /** The colour the attribute holds or points to, 0 (transparent) if the theme lacks it. */
    public static int getColor(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        if (!ctx.getTheme().resolveAttribute(attr, tv, true))
            return 0;
        // A literal colour such as #FF0000 arrives inline in data, with a colour type.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return tv.data;
        // Otherwise a referenced colour resource is loaded; for a colour state list this yields
        // its default colour.
        if (tv.resourceId != 0)
            return ContextCompat.getColor(ctx, tv.resourceId);
        // In neither case, the raw data is returned as is, whatever its type.
        return tv.data;
    }
}
