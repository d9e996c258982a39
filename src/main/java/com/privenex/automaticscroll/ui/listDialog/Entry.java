/*
 * Holds an immutable row; a null title is stored as "", so getTitle never returns null, and a
 * header's id is always null.
 */
package com.privenex.automaticscroll.ui.listDialog;

/**
 * One row of a DefaultListDialog: a selectable item (id and title) or, built from a title
 * alone, a section header.
 */
public class Entry {
    private final String mId;
    private final String mTitle;
    private final boolean mHeader;

    /** A section header. */
    public Entry(String title) {
        mId = null;
        mTitle = title == null ? "" : title;
        mHeader = true;
    }

    /**
     * An item's id is kept as given, null included.
     */
    public Entry(String id, String title) {
        mId = id;
        mTitle = title == null ? "" : title;
        mHeader = false;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isHeader() {
        return mHeader;
    }
}
