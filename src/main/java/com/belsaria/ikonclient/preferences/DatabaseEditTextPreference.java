/*
 * Sends the edit text's persistence through DatabaseHelper, keyed by the preference key, instead
 * of through shared preferences.
 */
package com.belsaria.ikonclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;

/**
 * Keeps its text in the current project's column named by its key.
 */
public class DatabaseEditTextPreference extends EditTextPreference {

    public DatabaseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getText() {
        // Reads the column on every call instead of using the cached text, so callers see the
        // database's current value, or null.
        return getPersistedString(null);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistString(String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(getKey(), value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        // Returning true tells the framework the string counts as stored.
        return true;
    }
}
