/*
 * Application subclass that keeps a static reference to itself for resource-backed flag accessors,
 * starts an analytics agent when a key is configured, and opens the database at startup.
 */
package com.belsaria.ikonclient;

import android.app.Application;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.flurry.android.FlurryAgent;

public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        // Used by the static resource accessors below
        instance = this;
        super.onCreate();

        // Init flurry
        String flurryApiKey = getString(R.string.flurry_key);
        // The analytics agent starts only when the key resource is non-empty.
        if (!flurryApiKey.isEmpty())
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(this, flurryApiKey);

        // Opens the database once during application startup, before any activity uses it.
        DatabaseHelper.getInstance(this).getReadableDatabase();
    }

    /**
     * Static accessors read boolean resources through instance, so they must not be called before
     * onCreate has run.
     */
    public static boolean canRotate() {
        return instance.getResources().getBoolean(R.bool.canRotate);
    }

    public static boolean isTablet() {
        return instance.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean hasTutorial(){
        return instance.getResources().getBoolean(R.bool.tutorial_enable);
    }
}
