/*
 * A project whose settings are read through DatabaseHelper on every call, from the row for its
 * identifier; nothing is cached, so edits to the row show up at once. Each getter names a column
 * and passes a default, such as 0 for ports, or a boolean resource for the HTTPS flags.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;

import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Project extends BaseProject {
    public Project(Context context, long identifier) {
        super(context, identifier);
    }

    public Project(Context context, JSONObject object) throws JSONException {
        super(context, object);
    }

    /**
     * Reads the "_id" column, defaulting to -1, rather than returning the constructor's
     * identifier.
     */
    @Override public long getId() {
        return getProjectInt("_id", -1);
    }

    @Override public String getLabel() {
        return getProjectString("label", null);
    }

    @Override public String getUsername() {
        return getProjectString("username", null);
    }

    @Override public String getPassword() {
        return getProjectString("password", null);
    }

    @Override public String getLocalHost() {
        return getProjectString("host", null);
    }

    @Override public int getLocalPort() {
        return getProjectInt("port", 0);
    }

    @Override public boolean isLocalHttps() {
        return getProjectBoolean("https", getBoolean(R.bool.https));
    }

    /**
     * The ssid column may hold a JSON array or plain text; toSSIDs handles both, and a null column
     * gives null SSIDs.
     */
    @Override public SSIDs getSSIDs() {
        return BaseProject.toSSIDs(getProjectString("ssid", null));
    }

    @Override public String getRemoteHost() {
        return getProjectString("remoteHost", null);
    }

    @Override public int getRemotePort() {
        return getProjectInt("remotePort", 0);
    }

    @Override public boolean isRemoteHttps() {
        return getProjectBoolean("remoteHttps", getBoolean(R.bool.remoteHttps));
    }

    /**
     * Local contents default to enabled.
     */
    @Override public boolean useLocalContents() {
        return getProjectBoolean("useLocalContents", true);
    }

    private int getProjectInt(String column, int defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectInt(getIdentifier(), column, defaultValue);
    }

    private String getProjectString(String column, String defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectString(getIdentifier(), column, defaultValue);
    }

    private boolean getProjectBoolean(String column, boolean defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectBoolean(getIdentifier(), column, defaultValue);
    }

    /**
     * Always writable, unlike the tutorial project.
     */
    @Override public boolean isWriteable() {
        return true;
    }
}
