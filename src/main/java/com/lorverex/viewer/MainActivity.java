/*
 * Base activity that the other screens extend. In onCreate it sets the app logo, scaled to one
 * eighth, as the action bar icon, makes sure a cache folder exists under the app's data directory
 * and passes its path to native code. On resume it shows a reused quit dialog when the launching
 * intent carries the quit extra, and it closes that dialog on stop.
 */
package com.lorverex.viewer;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = "MainActivity";
    private QuitDialog quitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Drawable myDrawable = getResources().getDrawable(R.drawable.threedmviewlogo);
        Bitmap anImage      = ((BitmapDrawable) myDrawable).getBitmap();

        // Integer division by 8; for example, a 400 x 240 logo becomes a 50 x 30 icon.
        int width = myDrawable.getMinimumWidth() / 8;
        int height = myDrawable.getMinimumHeight() / 8;

        Drawable drawable = new BitmapDrawable( getResources(), Bitmap.createScaledBitmap(anImage, width, height, true));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(drawable);

        String appPath = GetApplicationPath();
        File dir = new File(appPath+ File.separator + this.getResources().getString(R.string.folder_for_cache));

        // Creates the folder when it is missing; mkdir makes only this last path level.
        if(!dir.exists() || !dir.isDirectory())
            dir.mkdir();

        String cacheDirPath = dir.getAbsolutePath();
        jnilib.SetFolderForCache(cacheDirPath);
    }

    protected String GetApplicationPath()
    {
        // If the package lookup fails, the package name itself is returned in place of the data
        // directory.
        String apkPath = getPackageName();
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;

        try
        {
            packageInfo = packageManager.getPackageInfo(apkPath, 0);
            apkPath = packageInfo.applicationInfo.dataDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

        return apkPath;
    }

    protected void checkActivityPausedPrefference()
    {

    }

    protected void setActivityPausedPrefference(boolean paused)
    {
    }

    protected void quit()
    {
        // Created lazily on the first quit and reused on later ones.
        if(quitDialog == null)
            quitDialog = new QuitDialog(this);

        quitDialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intent = getIntent();

        if(intent.getBooleanExtra(getResources().getString(R.string.quit_key), false))
            quit();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(quitDialog != null)
            quitDialog.close();
    }
}
