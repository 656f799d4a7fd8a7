/*
 * Gives JSON-backed objects a default empty getObject and a toString that prints it.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONObject;

abstract class Obj {
    JSONObject getObject() {
        return new JSONObject();
    }

    @Override
    public String toString() {
        return getObject().toString();
    }
}
