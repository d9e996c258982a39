/*
 * Constant values for the scroll, widget, theme, notification, shake, timeout and paging settings,
 * grouped in one interface. Two of them are computed rather than literal: the scroll type depends
 * on the running API level, and the root flag comes from a RootHelper check. Both are evaluated
 * once, when the interface's fields are first initialized.
 */
package com.privenex.automaticscroll.prefs;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;

import com.privenex.automaticscroll.widget.Widget;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafshell.helpers.RootHelper;

public interface DefaultPrefs
{
    /**
     * On API 19 (KITKAT) or higher this is SMOOTH; on lower levels it is RECYCLED. The choice is
     * fixed for the life of the process.
     */
    Eventor.ScrollType SCROLL_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Eventor.ScrollType.SMOOTH : Eventor.ScrollType.RECYCLED;
    Eventor.ScrollOrientation SCROLL_ORIENTATION    = Eventor.ScrollOrientation.VERTICAL;
    Eventor.PagingMode        PAGING_MODE           = Eventor.PagingMode.NONE;
    Eventor.SpeedMode         SPEED_MODE            = Eventor.SpeedMode.CONSTANT;
    /**
     * Every reader of this constant shares this one mutable Point, so writing its x or y changes
     * the value for all of them.
     */
    Point                   WIDGET_POS              = new Point(0,0);
    int                     WIDGET_BACKGROUND_COLOR = Color.parseColor("#0071C6");
    int                     WIDGET_TRANSPARENCY     = 15;
    int                     WIDGET_BORDER_COLOR     = 0;
    int                     WIDGET_ICON_COLOR       = 0;
    int                     WIDGET_SELECTION_COLOR  = 0;
    Widget.WidgetOrientation WIDGET_ORIENTATION     = Widget.WidgetOrientation.VERTICAL;
    int                     PINNED_WIDGET_TRANSPARENCY = 80;
    String                  THEME                   = "light";
    boolean                 PERSISTENT_NOTIFICATION = true;
    int                     SCROLL_SPEED            = 65;
    int                     SHAKE_SENSITIVITY       = 65;
    boolean                 AUTOSTART_SERVER_ONBOOT = false;
    boolean                 SHAKE_ACTIVATION        = false;
    boolean                 SHAKE_DEACTIVATION      = false;
    /**
     * isRooted() runs only once, at interface initialization, so later changes to root state in
     * the same process are not reflected here.
     */
    boolean                 USE_ROOT                = RootHelper.isRooted();
    boolean                 INVERT_DIRECTION        = false;
    int                     SCROLL_TIMEOUT          = 0;
    int                     PAGING_DELAY            = 1; // seconds
    boolean                 HOME_DEACTIVATION       = false;
    boolean                 INFINITE_PAGING         = false;
    boolean                 GLOBAL_ACTIVATION       = false;

}
