/*
 * Holds one Wi-Fi network name, given directly or read from a JSON object's required name key, and
 * writes it back under the same key.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SSID extends Obj {
    private static final String TAG_NAME = "name";

    private final String name;

    public SSID(String name) {
        this.name = name;
    }

    public SSID(JSONObject object) throws JSONException {
        this(object.getString(TAG_NAME));
    }

    public String getName() {
        return name;
    }

    @Override public JSONObject getObject() {
        try {
            return super.getObject().put(TAG_NAME, name);
        } catch(JSONException e) {
            // Null signals that the put failed.
            return null;
        }
    }
}
