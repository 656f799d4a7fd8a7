/*
 * ArrayList subtype for model lists that also offers a JSONArray form.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONArray;

import java.util.ArrayList;

public class Array<T> extends ArrayList<T> {
    public JSONArray getArray() {
        return new JSONArray();
    }
}
