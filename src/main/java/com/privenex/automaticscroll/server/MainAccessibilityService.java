package com.privenex.automaticscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.automaticscroll.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

/**
 * The app's accessibility service: it dispatches the scroll gestures (through
 * AccessibilityEventor) and reports each foreground window's package to RunningAppsManager.
 */
public class MainAccessibilityService extends AccessibilityService {

    static String TAG = MainAccessibilityService.class.getSimpleName();

    private static volatile MainAccessibilityService sInstance;

    /** The connected service, or null while the system has not connected it. */
    public static MainAccessibilityService i() {
        return sInstance;
    }

    /** Whether the user has enabled this service in the system's accessibility settings. */
    public static boolean isEnabled() {
        Context ctx = App.getContext();
        if (ctx == null)
            return false;
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled))
            return false;
        ComponentName me = new ComponentName(ctx, MainAccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String s : splitter) {
            ComponentName cn = ComponentName.unflattenFromString(s);
            if (me.equals(cn))
                return true;
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        sInstance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            return;
        CharSequence pkg = event.getPackageName();
        if (pkg != null)
            RunningAppsManager.i().onForegroundAppChanged(pkg.toString());
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
    }
}
