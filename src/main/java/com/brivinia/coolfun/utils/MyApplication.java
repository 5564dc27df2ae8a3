/*
 * Opens the app's private preferences, named after the package, into a static field when the
 * application is created, and collects added activities in a static list.
 */
package com.brivinia.coolfun.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static SharedPreferences preferences;
    private static List<Activity> activities = new ArrayList<Activity>();//打开过的界面

    @Override
    public void onCreate() {
        super.onCreate();
        // The static preferences field stays null until this has run.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }
}
