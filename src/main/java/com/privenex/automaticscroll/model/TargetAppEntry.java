/*
 * Wraps a stored target-app row with what a list row shows: the app label, the icon and a
 * selection flag that starts false. The two-argument constructor looks up the label once from the
 * row's package. The icon is looked up again on every getAppIcon call. The no-argument constructor
 * leaves the context and row null and the title empty, and setEntity alone does not refresh the
 * title or supply a context.
 */
package com.privenex.automaticscroll.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.taflib.helpers.PackageHelper;

public class TargetAppEntry {
    private Context mContext;
    private String mAppTitle;
    TargetAppEntity mTargetAppEntity;
    private boolean mSelected;

    public TargetAppEntry(){
        init();
    }

    public TargetAppEntry(Context ctx, TargetAppEntity targetAppEntity){
        init();
        mContext = ctx;
        mTargetAppEntity = targetAppEntity;
        mAppTitle = PackageHelper.getAppLabel(ctx,targetAppEntity.getPackage());
    }

    private void init(){
        mSelected = false;
        mAppTitle = "";
    }

    public void setEntity(TargetAppEntity en){
        mTargetAppEntity = en;
    }

    public TargetAppEntity getEntity(){
        return mTargetAppEntity;
    }

    public String getAppTitle(){
        return mAppTitle;
    }
    public Drawable getAppIcon(){
        return PackageHelper.getAppIcon(mContext,mTargetAppEntity.getPackage());
    }

    public void setSelected(boolean state){
        mSelected = state;
    }
    public boolean getSelected(){
        return mSelected;
    }
}
