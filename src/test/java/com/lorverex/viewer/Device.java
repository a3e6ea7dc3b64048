package com.lorverex.viewer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of the device that the start and the tests need: all-files access, the
 * passing of time while background tasks run, and the lifecycle around an activity's result.
 */
final class Device
{
    private Device()
    { }

    /** A mounted SD card and all-files access, as a user's device has them. */
    static void allowAllFilesAccess(Application app)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish; fails after 10 s. */
    static void idleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Plays the system around an activity started for a result: the caller is paused, and also
     * stopped when the started activity's manifest theme is neither floating nor translucent. A
     * caller that finished meanwhile is destroyed and gets no result; otherwise it is started
     * again, handed the result and resumed.
     */
    static void returnResult(ActivityController<? extends Activity> caller, Intent started, int resultCode, Intent data)
            throws PackageManager.NameNotFoundException
    {
        Activity activity = caller.get();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(started.getComponent(), 0);
        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(info.getThemeResource(), true);
        TypedArray window = theme.obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean covered = !window.getBoolean(0, false) && !window.getBoolean(1, false);
        window.recycle();
        caller.pause();
        if (covered)
            caller.stop();
        if (activity.isFinishing())
        {
            caller.destroy();
            return;
        }
        if (covered)
            caller.restart();
        shadowOf(activity).receiveResult(started, resultCode, data);
        caller.resume();
    }
}
