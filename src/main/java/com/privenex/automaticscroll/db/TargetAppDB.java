package com.privenex.automaticscroll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;

import com.privenex.automaticscroll.App;
import com.privenex.tafscroll.eventor.Eventor;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored target apps, one row per package and list type. Every value reaches SQLite as a
 * parameter.
 */
public class TargetAppDB {

    static final String DB_NAME = "targetApps.db";
    static final int DB_VERSION = 1;
    static final String TABLE = "target_apps";

    static final String COL_ID = "_id";
    static final String COL_PACKAGE = "package";
    static final String COL_LIST_TYPE = "list_type";
    static final String COL_ENABLED = "enabled";
    static final String COL_EXCLUDED = "excluded";
    static final String COL_USE_CUSTOM_SETTINGS = "use_custom_settings";
    static final String COL_SCROLL_SPEED = "scroll_speed";
    static final String COL_INVERT_DIRECTION = "invert_direction";
    static final String COL_PAGING_MODE = "paging_mode";
    static final String COL_PAGING_DELAY = "paging_delay";
    static final String COL_INFINITE_PAGING = "infinite_paging";
    static final String COL_START_X = "scroll_start_x";
    static final String COL_START_Y = "scroll_start_y";
    static final String COL_SCROLL_TIMEOUT = "scroll_timeout";

    private static Helper sHelper;

    static class Helper extends SQLiteOpenHelper {
        final Context mContext;

        Helper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
            mContext = ctx;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_PACKAGE + " TEXT NOT NULL, "
                    + COL_LIST_TYPE + " INTEGER NOT NULL, "
                    + COL_ENABLED + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_EXCLUDED + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_USE_CUSTOM_SETTINGS + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_SCROLL_SPEED + " INTEGER NOT NULL, "
                    + COL_INVERT_DIRECTION + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_PAGING_MODE + " INTEGER NOT NULL, "
                    + COL_PAGING_DELAY + " INTEGER NOT NULL, "
                    + COL_INFINITE_PAGING + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_START_X + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_START_Y + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_SCROLL_TIMEOUT + " INTEGER NOT NULL DEFAULT 0, "
                    + "UNIQUE(" + COL_PACKAGE + ", " + COL_LIST_TYPE + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        Context ctx = App.getContext();
        // A new application context (a new process, or a new test application) opens its own
        // database.
        if (sHelper == null || sHelper.mContext != ctx) {
            if (sHelper != null)
                sHelper.close();
            sHelper = new Helper(ctx);
        }
        return sHelper.getWritableDatabase();
    }

    /** Every stored row, in insertion order. Never null. */
    public static synchronized List<TargetAppEntity> getAll() {
        return query(null, null);
    }

    public static synchronized boolean exists(int listType, String pkg) {
        return !query(COL_LIST_TYPE + "=? AND " + COL_PACKAGE + "=?",
                new String[]{String.valueOf(listType), pkg}).isEmpty();
    }

    /** True when the package is stored under any list type. */
    public static synchronized boolean exists(String pkg) {
        return getOneByPackage(pkg) != null;
    }

    /** The first stored row of the package, or null when it has none. */
    public static synchronized TargetAppEntity getOneByPackage(String pkg) {
        if (pkg == null)
            return null;
        List<TargetAppEntity> rows = query(COL_PACKAGE + "=?", new String[]{pkg});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stores a new row; a row with the same package and list type is left as it is. */
    public static synchronized void add(TargetAppEntity app) {
        long id = db().insertWithOnConflict(TABLE, null, toValues(app), SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1)
            app.mId = id;
    }

    /** Writes every value of the entity to its row (found by id, else by package and list type). */
    public static synchronized void update(TargetAppEntity app) {
        if (app.mId != -1) {
            db().update(TABLE, toValues(app), COL_ID + "=?", new String[]{String.valueOf(app.mId)});
        } else {
            db().update(TABLE, toValues(app), COL_PACKAGE + "=? AND " + COL_LIST_TYPE + "=?",
                    new String[]{app.getPackage(), String.valueOf(app.getListType())});
        }
    }

    private static ContentValues toValues(TargetAppEntity app) {
        ContentValues v = new ContentValues();
        Point pos = app.getScrollStartPosition();
        v.put(COL_PACKAGE, app.getPackage());
        v.put(COL_LIST_TYPE, app.getListType());
        v.put(COL_ENABLED, app.getEnabled() ? 1 : 0);
        v.put(COL_EXCLUDED, app.getExcluded() ? 1 : 0);
        v.put(COL_USE_CUSTOM_SETTINGS, app.getUseCustomSettings() ? 1 : 0);
        v.put(COL_SCROLL_SPEED, app.getScrollSpeed());
        v.put(COL_INVERT_DIRECTION, app.getInvertDirection() ? 1 : 0);
        v.put(COL_PAGING_MODE, app.getPagingMode().getValue());
        v.put(COL_PAGING_DELAY, app.getPagingDelay());
        v.put(COL_INFINITE_PAGING, app.getInfinitePaging() ? 1 : 0);
        v.put(COL_START_X, pos.x);
        v.put(COL_START_Y, pos.y);
        v.put(COL_SCROLL_TIMEOUT, app.getScrollTimeout());
        return v;
    }

    private static List<TargetAppEntity> query(String selection, String[] args) {
        List<TargetAppEntity> list = new ArrayList<>();
        Cursor c = db().query(TABLE, null, selection, args, null, null, COL_ID + " ASC");
        try {
            while (c.moveToNext()) {
                TargetAppEntity e = new TargetAppEntity();
                e.mId = c.getLong(c.getColumnIndexOrThrow(COL_ID));
                e.mPackage = c.getString(c.getColumnIndexOrThrow(COL_PACKAGE));
                e.mListType = c.getInt(c.getColumnIndexOrThrow(COL_LIST_TYPE));
                e.setEnabled(c.getInt(c.getColumnIndexOrThrow(COL_ENABLED)) != 0);
                e.setExcluded(c.getInt(c.getColumnIndexOrThrow(COL_EXCLUDED)) != 0);
                e.setUseCustomSettings(c.getInt(c.getColumnIndexOrThrow(COL_USE_CUSTOM_SETTINGS)) != 0);
                e.setScrollSpeed(c.getInt(c.getColumnIndexOrThrow(COL_SCROLL_SPEED)));
                e.setInvertDirection(c.getInt(c.getColumnIndexOrThrow(COL_INVERT_DIRECTION)) != 0);
                e.setPagingMode(Eventor.PagingMode.parse(c.getInt(c.getColumnIndexOrThrow(COL_PAGING_MODE))));
                e.setPagingDelay(c.getInt(c.getColumnIndexOrThrow(COL_PAGING_DELAY)));
                e.setInfinitePaging(c.getInt(c.getColumnIndexOrThrow(COL_INFINITE_PAGING)) != 0);
                e.setScrollStartPosition(new Point(c.getInt(c.getColumnIndexOrThrow(COL_START_X)),
                        c.getInt(c.getColumnIndexOrThrow(COL_START_Y))));
                e.setScrollTimeout(c.getInt(c.getColumnIndexOrThrow(COL_SCROLL_TIMEOUT)));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
