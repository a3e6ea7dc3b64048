/*
 * At process start, stores the app Resources and the application itself in static fields for code
 * that has no Context of its own, points ApplicationSettings at the private preferences file named
 * by R.string.settings_file_name, and reapplies the default locale to the resources. The static
 * getters return null until onCreate has run.
 */
package com.lorverex.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;

import java.util.Locale;

public class Application3DMView extends MultiDexApplication
{
    private static Resources appResources;
    private static Context appContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        setAppResources(getResources());
        setAppContext(this);
        ApplicationSettings.init(getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE));

        // Reads the Resources stored just above, so setAppResources must stay before this line.
        Configuration conf = new Configuration(Application3DMView.getAppResources().getConfiguration());
        conf.locale = Locale.getDefault();
        Application3DMView.getAppResources().updateConfiguration(conf, null);
    }

    public static Resources getAppResources()
    {
        return appResources;
    }

    public static void setAppResources(Resources appResources)
    {
        Application3DMView.appResources = appResources;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static void setAppContext(Context appContext)
    {
        Application3DMView.appContext = appContext;
    }
}
