/*
 * Static wrapper over one SharedPreferences instance that Application3DMView.onCreate hands to
 * init; every method reads or edits that instance, so nothing works before init. Getters fall back
 * to null, 0 or false unless given a default, and each setter opens an editor, changes one key and
 * applies it. The current model path list is stored as a single string under
 * CURRENT_MODEL_PATHS_KEY and converted by Util.
 */
package com.lorverex.viewer;

import android.content.SharedPreferences;

import com.lorverex.viewer.util.Util;

import java.util.List;

public final class ApplicationSettings
{
    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ApplicationSettings()
    { throw new IllegalAccessError(); }

    public static final String CURRENT_MODEL_PATHS_KEY = "CURRENT_MODEL_PATHS_KEY";

    /**
     * Null until init runs; any call before then throws NullPointerException.
     */
    private static SharedPreferences sp;

    public static void init(SharedPreferences sp)
    {
        ApplicationSettings.sp = sp;
    }

    public static String getString(String key)
    {
        return sp.getString(key, null);
    }

    public static String getString(String key, String defaultValue)
    {
        return sp.getString(key, defaultValue);
    }

    public static void setString(String key, String value)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // later get already sees the new value.
        editor.apply();
    }

    public static int getInt(String key)
    {
        return sp.getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue)
    {
        return sp.getInt(key, defaultValue);
    }

    public static void setInt(String key, int value)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setModelPathsList(List<String> list)
    {
        SharedPreferences.Editor editor = sp.edit();
        String str = Util.listToString(list);
        editor.putString(CURRENT_MODEL_PATHS_KEY, str);
        editor.apply();
    }

    public static List<String> getModelPathsList()
    {
        // When no list was ever stored, null is passed on to Util.stringToList.
        String str = sp.getString(CURRENT_MODEL_PATHS_KEY, null);
        return Util.stringToList(str);
    }

    public static boolean getBoolean(String key)
    {
        return sp.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return sp.getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value)
    {

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void remove(String key)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    public static boolean contains(String key)
    {
        return sp.contains(key);
    }

    public static void clear()
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }
}
