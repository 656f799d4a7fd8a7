/*
 * A list of SSID entries that converts to and from a JSON array of SSID objects, one element per
 * entry in list order. A single SSID can also be wrapped directly.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONArray;
import org.json.JSONException;

public class SSIDs extends Array<SSID> {
    public SSIDs() {
        super();
    }

    public SSIDs(SSID ssid) {
        this();
        add(ssid);
    }

    /**
     * Every element must be a JSON object; otherwise getJSONObject throws, which toSSIDs catches.
     */
    public SSIDs(JSONArray array) throws JSONException {
        this();
        for(int i = 0; i < array.length(); i++) {
            add(new SSID(array.getJSONObject(i)));
        }
    }

    @Override public JSONArray getArray() {
        JSONArray result = super.getArray();
        for(int i = 0; i < size(); i++) {
            result.put(get(i).getObject());
        }
        return result;
    }
}
