/*
 * Overrides the two persistence hooks so that reads and writes go through DatabaseHelper instead
 * of shared preferences.
 */
package com.belsaria.ikonclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;

/**
 * Keeps its state in the current project's column named by its key.
 */
public class DatabaseCheckBoxPreference extends CheckBoxPreference {

    public DatabaseCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Reloads the stored value on each attach, passing the current checked state as the
        // fallback.
        setChecked(getPersistedBoolean(isChecked()));
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return DatabaseHelper.getInstance(getContext()).getCurrentProjectBoolean(getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(getKey(), value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        // Returning true tells the framework the value was stored.
        return true;
    }
}
