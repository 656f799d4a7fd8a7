/*
 * Holds a project's server-side options, parsed from JSON and immutable afterwards: whether a
 * database is required and where it is, two boolean feature flags, and an optional downloadHTML
 * local-content entry. getObject writes the same keys back, so the JSON constructor can rebuild
 * the object. The no-argument constructor gives an all-false, all-null configuration.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private static final String 
            TAG_DB_IS_REQUIRED = "dbIsRequired",
            TAG_DB_RELATIVE_PATH = "dbRelativePath",
            TAG_IS_JS_RELOAD_SUPPORTED = "isJsReloadSupported",
            TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU = "showFavouritesInContextMenu",
            TAG_DOWNLOAD_HTML = "downloadHTML";

    private final boolean dbIsRequired;
    private final boolean isJsReloadSupported;
    private final String dbRelativePath;
    private final boolean showFavouritesInContextMenu;
    private final LocalContent downloadHTML;

    /**
     * dbIsRequired and showFavouritesInContextMenu are mandatory and throw JSONException if
     * missing or not boolean. The other keys fall back to defaults: a missing path becomes an
     * empty string, a missing reload flag false, and a missing downloadHTML null.
     */
    public Configuration(JSONObject object) throws JSONException {
        this.dbIsRequired               = object.getBoolean(TAG_DB_IS_REQUIRED);
        this.dbRelativePath             = object.optString(TAG_DB_RELATIVE_PATH);
        this.isJsReloadSupported        = object.optBoolean(TAG_IS_JS_RELOAD_SUPPORTED);
        this.showFavouritesInContextMenu= object.getBoolean(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU);

        JSONObject htmlObject = object.optJSONObject(TAG_DOWNLOAD_HTML);
        this.downloadHTML               = htmlObject == null ? null : new LocalContent(htmlObject);
    }

    public Configuration() {
        this.dbIsRequired               = false;
        this.isJsReloadSupported        = false;
        this.dbRelativePath             = null;
        this.showFavouritesInContextMenu= false;
        this.downloadHTML               = null;
    }

    /**
     * downloadHTML is written only when present. A null dbRelativePath, from the no-argument
     * constructor, makes put drop that key instead of storing null.
     */
    public JSONObject getObject() {
        try {
            JSONObject result = new JSONObject();
            result.put(TAG_DB_IS_REQUIRED, dbIsRequired());
            result.put(TAG_DB_RELATIVE_PATH, getDbRelativePath());
            result.put(TAG_IS_JS_RELOAD_SUPPORTED, isJsReloadSupported());
            result.put(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU, showFavouritesInContextMenu());
            if(getDownloadHTML() != null) {
                result.put(TAG_DOWNLOAD_HTML, getDownloadHTML().getObject());
            }
            return result;
        } catch(JSONException e) {
            return null;
        }
    }

    public boolean dbIsRequired() {
        return dbIsRequired;
    }

    public boolean isJsReloadSupported() {
        return isJsReloadSupported;
    }

    public String getDbRelativePath() {
        return dbRelativePath;
    }

    public boolean showFavouritesInContextMenu() {
        return showFavouritesInContextMenu;
    }

    public LocalContent getDownloadHTML() {
        return downloadHTML;
    }

    @Override
    public String toString() {
        return getObject().toString();
    }
}
