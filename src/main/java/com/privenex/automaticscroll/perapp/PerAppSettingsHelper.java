/*
 * Holds the editable settings of one target app in a preferences file of its own, so that values
 * belonging to a database entity can be read and written through plain preference keys.
 * loadSettings copies an entity's fields into the preferences, and storeSettings copies them back
 * after they have been edited. Both run against one shared file used for every app, so the two
 * calls must bracket a single edit session, because the file holds whatever was loaded last. Each
 * getter falls back to a DefaultPrefs value, or to false, when its key is absent. Enum settings
 * are saved as their integer value, and paging mode is saved as a decimal string.
 */
package com.privenex.automaticscroll.perapp;

import android.content.Context;
import android.graphics.Point;

import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.prefs.DefaultPrefs;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.tafscroll.eventor.Eventor;

public class PerAppSettingsHelper extends BasePrefsHelper {


    public static String TAG  = PerAppSettingsHelper.class.getSimpleName();

    /**
     * Returned by getSharedPreferencesName, so these keys are kept in a preferences file of their
     * own.
     */
    public static String SHARED_PREFERENCES_NAME = "perAppPrefs";

	public static String KEY_PREF_ENABLED = "prefEnabled";
	public static String KEY_PREF_EXCLUDED = "prefExcluded";
    public static String KEY_PREF_USE_CUSTOM_SETTINGS = "prefUseCustomSettings";
    public static String KEY_PREF_CAT_SCROLL = "prefCatScroll";
	public static String KEY_PREF_CAT_PAGING = "prefCatPaging";
	public static String KEY_PREF_SCROLL_MODE = "prefScrollMode";
	public static String KEY_PREF_SCROLL_ORIENTATION = "prefScrollOrientation";
	public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";
	public static String KEY_PREF_INVERT_DIRECTION = "prefInvertDirection";
	public static String KEY_PREF_PAGING_MODE = "prefPagingMode";
	public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";
	public static String KEY_PREF_SCROLL_TYPE = "prefScrollType";
    public static String KEY_PREF_SCROLL_START_POS = "prefScrollStartPos";
    public static String KEY_PREF_SPEED_MODE = "prefSpeedMode";
	public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";
    public static String KEY_PREF_SCROLLABLE_AREA= "prefScrollableArea";
	public static String KEY_PREF_SCROLL_TIMEOUT= "prefScrollTimeout";

    
    /**
     * Creates one shared instance on first use. The method is synchronized so that two threads
     * cannot both see null and build two instances. The Context from the first call is the one
     * kept, and later arguments are ignored.
     */
    public static synchronized PerAppSettingsHelper i(Context ctx) {
    	if (sInstance == null) {
    		sInstance = new PerAppSettingsHelper(ctx);
    	}
    	
    	return sInstance;
    }
	
    private static PerAppSettingsHelper sInstance;

	public PerAppSettingsHelper(Context ctx) {
		super(ctx);
	}
	
    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }


    /**
     * Scroll orientation, scroll type, speed mode and scroll timeout are not copied, so those keys
     * keep whatever values they held before this call.
     */
    public void loadSettings(TargetAppEntity app) {

        setEnabled(app.getEnabled());
        setExcluded(app.getExcluded());


        setUseCustomSettings(app.getUseCustomSettings());

        setScrollSpeed(app.getScrollSpeed());
        setInvertDirection(app.getInvertDirection());
        setPagingMode(app.getPagingMode());
        setPagingDelay(app.getPagingDelay());
        setInfinitePaging(app.getInfinitePaging());
        setScrollStartPos(app.getScrollStartPosition());
    }

    /**
     * Reverses loadSettings over the same eight fields, so the entity picks up any edits made to
     * the preferences since the last load.
     */
    public void storeSettings(TargetAppEntity app) {
        app.setEnabled(getEnabled());
        app.setExcluded(getExcluded());
        app.setUseCustomSettings(getUseCustomSettings());

        app.setScrollSpeed(getScrollSpeed());
        app.setInvertDirection(getInvertDirection());
        app.setPagingMode(getPagingMode());
        app.setPagingDelay(getPagingDelay());
        app.setInfinitePaging(getInfinitePaging());
        app.setScrollStartPosition(getScrollStartPos());
    }

	public int getScrollTimeout() {
		return getInt(KEY_PREF_SCROLL_TIMEOUT, DefaultPrefs.SCROLL_TIMEOUT);
	}


	public void setScrollTimeout(int seconds) {
		putInt(KEY_PREF_SCROLL_TIMEOUT, seconds);
	}
	/**
	 * If the stored text cannot be parsed, fromString returns null and the position falls back to
	 * 0,0, not to the default widget position.
	 */
	public Point getScrollStartPos() {

		String def = new Point(DefaultPrefs.WIDGET_POS).toString();
		String strPos =  getString(KEY_PREF_SCROLL_START_POS, def);

		Point2 tafPoint = new Point2();
		// fromString is called on a throwaway instance and its result replaces that instance; a
		// null result is handled just below.
		tafPoint  = tafPoint.fromString(strPos);
		if(tafPoint == null)
			tafPoint = new Point2(0,0);
	    return new Point(tafPoint.x, tafPoint.y);
	}

	/**
	 * Written through Point2 so the text has the same format that fromString reads back in
	 * getScrollStartPos.
	 */
	public void setScrollStartPos(Point value) {
		String strVal = new Point2(value).toString();
		putString(KEY_PREF_SCROLL_START_POS, strVal);
	}

	public boolean getInfinitePaging() {
		return getBoolean(KEY_PREF_INFINITE_PAGING, false);
	}


	public void setInfinitePaging(boolean value) {
		putBoolean(KEY_PREF_INFINITE_PAGING, value);
	}	

	
	/**
	 * The stored int is mapped back to the enum by SpeedMode.parse, and the default is supplied as
	 * its integer value.
	 */
	public  Eventor.SpeedMode getSpeedMode() {
		return Eventor.SpeedMode.parse(getInt(KEY_PREF_SPEED_MODE, DefaultPrefs.SPEED_MODE.getValue()));
	}
	
	public  void setSpeedMode(Eventor.SpeedMode value) {
		putInt(KEY_PREF_SPEED_MODE, value.getValue());
	}

	public boolean getEnabled() {
		return getBoolean(KEY_PREF_ENABLED, false);
	}


	public void setEnabled(boolean value) {
		putBoolean(KEY_PREF_ENABLED, value);
	}

	 public boolean getExcluded() {
		return getBoolean(KEY_PREF_EXCLUDED, false);
	}


	 public void setExcluded(boolean value) {
		putBoolean(KEY_PREF_EXCLUDED, value);
	}
	
	 public  Eventor.ScrollType getScrollType() {
		return Eventor.ScrollType.parse(getInt(KEY_PREF_SCROLL_TYPE, DefaultPrefs.SCROLL_TYPE.getValue()));
	}
	
	 public  void setScrollType(Eventor.ScrollType value) {
		
		putInt(KEY_PREF_SCROLL_TYPE, value.getValue());
	}
	 
	 public boolean getUseCustomSettings() {
		return getBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, false);
	}


	 public void setUseCustomSettings(boolean value) {
		putBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, value);
	}
	

	public int getPagingDelay() {
		return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
	}


	public void setPagingDelay(int value) {
		putInt(KEY_PREF_PAGING_DELAY, value);
	}

	/**
	 * Unlike the other enum settings, paging mode is kept as text; for example, value 2 is stored
	 * as "2" and turned back into an int with LangHelper.toInt before parsing. setPagingMode must
	 * keep writing the same string form.
	 */
	public  Eventor.PagingMode getPagingMode() {
		String pref = getString(KEY_PREF_PAGING_MODE, ""+DefaultPrefs.PAGING_MODE.getValue());
		return Eventor.PagingMode.parse(LangHelper.toInt(pref));
	}
	
	/**
	 * Concatenating with an empty string turns the integer value into its decimal text.
	 */
	public  void setPagingMode(Eventor.PagingMode value) {
		putString(KEY_PREF_PAGING_MODE, ""+value.getValue());
	}
	
	public boolean getInvertDirection() {
		return getBoolean(KEY_PREF_INVERT_DIRECTION, false);
	}


	public void setInvertDirection(boolean value) {
		putBoolean(KEY_PREF_INVERT_DIRECTION, value);
	}
	
	public int getScrollSpeed() {
		return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
	}


	public void setScrollSpeed(int value) {
		putInt(KEY_PREF_SCROLL_SPEED, value);
	}

	public  Eventor.ScrollOrientation getScrollOrientation() {
		return Eventor.ScrollOrientation.parse(getInt(KEY_PREF_SCROLL_ORIENTATION, DefaultPrefs.SCROLL_ORIENTATION.getValue()));
	}
	
	public  void setScrollOrientation(Eventor.ScrollOrientation value) {
		
		putInt(KEY_PREF_SCROLL_ORIENTATION, value.getValue());
	}

}
