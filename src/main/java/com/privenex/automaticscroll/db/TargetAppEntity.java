package com.privenex.automaticscroll.db;

import android.graphics.Point;

import com.privenex.automaticscroll.prefs.DefaultPrefs;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * One stored target app: the package, the list it belongs to and its per-app settings.
 * An app on the activation list is enabled (activates in non-global mode); an app on the
 * exception list is excluded (deactivates in global mode).
 */
public class TargetAppEntity {

    public static int LIST_TYPE_ACTIVATION = 1;
    public static int LIST_TYPE_EXCEPTION = 2;

    long mId = -1;
    String mPackage;
    int mListType;
    private boolean mEnabled;
    private boolean mExcluded;
    private boolean mUseCustomSettings;
    private int mScrollSpeed = DefaultPrefs.SCROLL_SPEED;
    private boolean mInvertDirection = DefaultPrefs.INVERT_DIRECTION;
    private Eventor.PagingMode mPagingMode = DefaultPrefs.PAGING_MODE;
    /** seconds */
    private int mPagingDelay = DefaultPrefs.PAGING_DELAY;
    private boolean mInfinitePaging = DefaultPrefs.INFINITE_PAGING;
    private Point mScrollStartPosition = new Point(DefaultPrefs.WIDGET_POS);
    /** seconds, 0 = none */
    private int mScrollTimeout = DefaultPrefs.SCROLL_TIMEOUT;

    TargetAppEntity() {
    }

    /**
     * @param useCustomSettings whether the app's own scroll settings replace the global ones
     */
    public TargetAppEntity(String pkg, int listType, boolean useCustomSettings) {
        mPackage = pkg;
        mListType = listType;
        mEnabled = listType == LIST_TYPE_ACTIVATION;
        mExcluded = listType == LIST_TYPE_EXCEPTION;
        mUseCustomSettings = useCustomSettings;
    }

    /** An entry on the activation list. */
    public TargetAppEntity(String pkg, boolean useCustomSettings) {
        this(pkg, LIST_TYPE_ACTIVATION, useCustomSettings);
    }

    public String getPackage() { return mPackage; }

    public int getListType() { return mListType; }

    public boolean getEnabled() { return mEnabled; }
    public void setEnabled(boolean value) { mEnabled = value; }

    public boolean getExcluded() { return mExcluded; }
    public void setExcluded(boolean value) { mExcluded = value; }

    public boolean getUseCustomSettings() { return mUseCustomSettings; }
    public void setUseCustomSettings(boolean value) { mUseCustomSettings = value; }

    public int getScrollSpeed() { return mScrollSpeed; }
    public void setScrollSpeed(int value) { mScrollSpeed = value; }

    public boolean getInvertDirection() { return mInvertDirection; }
    public void setInvertDirection(boolean value) { mInvertDirection = value; }

    public Eventor.PagingMode getPagingMode() { return mPagingMode; }
    public void setPagingMode(Eventor.PagingMode value) {
        mPagingMode = value != null ? value : DefaultPrefs.PAGING_MODE;
    }

    public int getPagingDelay() { return mPagingDelay; }
    public void setPagingDelay(int seconds) { mPagingDelay = seconds; }

    public boolean getInfinitePaging() { return mInfinitePaging; }
    public void setInfinitePaging(boolean value) { mInfinitePaging = value; }

    /** A copy, so callers may change it freely. */
    public Point getScrollStartPosition() { return new Point(mScrollStartPosition); }
    public void setScrollStartPosition(Point pos) {
        mScrollStartPosition = pos != null ? new Point(pos) : new Point(DefaultPrefs.WIDGET_POS);
    }

    public int getScrollTimeout() { return mScrollTimeout; }
    public void setScrollTimeout(int seconds) { mScrollTimeout = seconds; }
}
