package com.privenex.automaticscroll.server;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.widget.Widget;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * A snapshot of the settings the server side reads, sent to the server with every settings
 * update. exportTo writes it into the server's SettingsHelper.
 */
public class ServerSettings implements Parcelable {

    boolean useRoot;
    boolean persistentNotification;
    int shakeSensitivity;
    boolean shakeActivation;
    boolean shakeDeactivation;
    boolean homeDeactivation;
    int scrollSpeed;
    int pagingDelay;
    int pagingMode;
    boolean infinitePaging;
    int scrollTimeout;
    Point scrollStartPos;
    boolean reverseScrollDirection;
    int widgetTransparency;
    int pinnedWidgetTransparency;
    int widgetBackgroundColor;
    int widgetOrientation;

    public ServerSettings(SettingsHelper s) {
        useRoot = s.getUseRoot();
        persistentNotification = s.getPersistentNotification();
        shakeSensitivity = s.getShakeSensitivity();
        shakeActivation = s.getShakeActivation();
        shakeDeactivation = s.getShakeDeactivation();
        homeDeactivation = s.getHomeDeactivation();
        scrollSpeed = s.getScrollSpeed();
        pagingDelay = s.getPagingDelay();
        pagingMode = s.getPagingMode().getValue();
        infinitePaging = s.getInfinitePaging();
        scrollTimeout = s.getScrollTimeout();
        scrollStartPos = s.getScrollStartPos();
        reverseScrollDirection = s.getReverseScrollDirection();
        widgetTransparency = s.getWidgetTransparency();
        pinnedWidgetTransparency = s.getPinnedWidgetTransparency();
        widgetBackgroundColor = s.getWidgetBackgroundColor();
        widgetOrientation = s.getWidgetOrientation().getValue();
    }

    /**
     * Writes only the values that differ from what the target holds, so an export into the same
     * file (the server runs in the app's process) changes nothing and notifies no listener.
     */
    public void exportTo(SettingsHelper s) {
        if (s.getUseRoot() != useRoot) s.setUseRoot(useRoot);
        if (s.getPersistentNotification() != persistentNotification) s.setPersistentNotification(persistentNotification);
        if (s.getShakeSensitivity() != shakeSensitivity) s.setShakeSensitivity(shakeSensitivity);
        if (s.getShakeActivation() != shakeActivation) s.setShakeActivation(shakeActivation);
        if (s.getShakeDeactivation() != shakeDeactivation) s.setShakeDeactivation(shakeDeactivation);
        if (s.getHomeDeactivation() != homeDeactivation) s.setHomeDeactivation(homeDeactivation);
        if (s.getScrollSpeed() != scrollSpeed) s.setScrollSpeed(scrollSpeed);
        if (s.getPagingDelay() != pagingDelay) s.setPagingDelay(pagingDelay);
        if (s.getPagingMode().getValue() != pagingMode) s.setPagingMode(Eventor.PagingMode.parse(pagingMode));
        if (s.getInfinitePaging() != infinitePaging) s.setInfinitePaging(infinitePaging);
        if (s.getScrollTimeout() != scrollTimeout) s.setScrollTimeout(scrollTimeout);
        if (!s.getScrollStartPos().equals(scrollStartPos)) s.setScrollStartPos(scrollStartPos);
        if (s.getReverseScrollDirection() != reverseScrollDirection) s.setReverseScrollDirection(reverseScrollDirection);
        if (s.getWidgetTransparency() != widgetTransparency) s.setWidgetTransparency(widgetTransparency);
        if (s.getPinnedWidgetTransparency() != pinnedWidgetTransparency) s.setPinnedWidgetTransparency(pinnedWidgetTransparency);
        if (s.getWidgetBackgroundColor() != widgetBackgroundColor) s.setWidgetBackgroundColor(widgetBackgroundColor);
        if (s.getWidgetOrientation().getValue() != widgetOrientation)
            s.setWidgetOrientation(Widget.WidgetOrientation.parse(widgetOrientation));
    }

    protected ServerSettings(Parcel in) {
        boolean[] b = new boolean[8];
        in.readBooleanArray(b);
        useRoot = b[0];
        persistentNotification = b[1];
        shakeActivation = b[2];
        shakeDeactivation = b[3];
        homeDeactivation = b[4];
        infinitePaging = b[5];
        reverseScrollDirection = b[6];
        shakeSensitivity = in.readInt();
        scrollSpeed = in.readInt();
        pagingDelay = in.readInt();
        pagingMode = in.readInt();
        scrollTimeout = in.readInt();
        scrollStartPos = new Point(in.readInt(), in.readInt());
        widgetTransparency = in.readInt();
        pinnedWidgetTransparency = in.readInt();
        widgetBackgroundColor = in.readInt();
        widgetOrientation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{useRoot, persistentNotification, shakeActivation,
                shakeDeactivation, homeDeactivation, infinitePaging, reverseScrollDirection, false});
        dest.writeInt(shakeSensitivity);
        dest.writeInt(scrollSpeed);
        dest.writeInt(pagingDelay);
        dest.writeInt(pagingMode);
        dest.writeInt(scrollTimeout);
        dest.writeInt(scrollStartPos.x);
        dest.writeInt(scrollStartPos.y);
        dest.writeInt(widgetTransparency);
        dest.writeInt(pinnedWidgetTransparency);
        dest.writeInt(widgetBackgroundColor);
        dest.writeInt(widgetOrientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerSettings> CREATOR = new Creator<ServerSettings>() {
        @Override
        public ServerSettings createFromParcel(Parcel in) {
            return new ServerSettings(in);
        }

        @Override
        public ServerSettings[] newArray(int size) {
            return new ServerSettings[size];
        }
    };
}
