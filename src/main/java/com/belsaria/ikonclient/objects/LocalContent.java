/*
 * Reads a required enabled flag and a tag string from JSON, throwing JSONException if either is
 * missing or has the wrong type. It writes both back onto the JSON object the parent class builds.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalContent extends Obj {
    private static final String
            TAG_ENABLED = "enabled",
            TAG_TAG = "tag";

    private final boolean enabled;
    private final String tag;

    public LocalContent(JSONObject object) throws JSONException {
        this.enabled = object.getBoolean(TAG_ENABLED);
        this.tag = object.getString(TAG_TAG);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTag() {
        return tag;
    }

    @Override public JSONObject getObject() {
        try {
            return super.getObject().put(TAG_ENABLED, enabled).put(TAG_TAG, tag);
        } catch(JSONException e) {
            // A failed put yields null instead of a partial object.
            return null;
        }
    }
}
