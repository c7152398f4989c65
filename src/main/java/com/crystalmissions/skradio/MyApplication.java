/*
 * Keeps the application context and one DatabaseHelper in static fields, for code such as
 * PrefEntry that has no Context. Both are null until onCreate runs, so nothing may use them
 * earlier.
 */
package com.crystalmissions.skradio;

import android.app.Application;
import android.content.Context;

import com.crystalmissions.skradio.database.DatabaseHelper;

public class MyApplication extends Application {
    private static Context context;
    private static DatabaseHelper database;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        database = new DatabaseHelper(context);
    }

    public static Context getContext() {
        return context;
    }

    public static DatabaseHelper getDatabase() {
        return database;
    }
}
