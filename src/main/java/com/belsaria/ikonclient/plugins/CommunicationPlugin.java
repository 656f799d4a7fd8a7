package com.belsaria.ikonclient.plugins;

import com.belsaria.ikonclient.IkonCordovaActivity;
import com.belsaria.ikonclient.database.DatabaseHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * The page's way to the app: "getProject" answers the running project's data, "reload" loads the
 * project's page again. Hides the progress once a page has loaded.
 */
public class CommunicationPlugin extends CordovaPlugin {
    /** Set when the server offers no configuration; reset before each start. */
    public static boolean compatibilityMode = false;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        switch (action) {
            case "getProject":
                callbackContext.success(DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject().getCordovaObject());
                return true;
            case "reload":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((IkonCordovaActivity) cordova.getActivity()).reload();
                        callbackContext.success();
                    }
                });
                return true;
            default:
                return false;
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)) {
            ((IkonCordovaActivity) cordova.getActivity()).setProgressShown(false);
        }
        return null;
    }
}
