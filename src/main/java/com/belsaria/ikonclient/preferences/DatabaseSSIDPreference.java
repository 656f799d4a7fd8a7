/*
 * Each time the dialog is built, names collects the stored networks first, then the connected
 * network, then the scan results, skipping blanks and repeats. checked marks only the stored ones
 * at the start. Ticks update checked in place. On OK, the ticked names are serialized through
 * SSIDs and written to the current project's row, unless the change listener vetoes the change.
 */
package com.belsaria.ikonclient.preferences;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.SSID;
import com.belsaria.ikonclient.objects.SSIDs;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the project's home Wi-Fi networks among the stored ones, the one the device is on and
 * those it sees, and keeps them as a JSON array in the current project's column named by its key.
 */
public class DatabaseSSIDPreference extends DialogPreference {
    private final List<String> names = new ArrayList<>();
    /**
     * Runs parallel to names: checked[i] says whether names.get(i) is ticked.
     */
    private boolean[] checked;

    public DatabaseSSIDPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Rebuilt on every opening, so networks that appeared or disappeared since the last
        // opening are reflected.
        names.clear();
        SSIDs stored = BaseProject.toSSIDs(DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), null));
        if (stored != null) {
            for (SSID ssid : stored) {
                addName(ssid.getName());
            }
        }
        // The stored names fill the first storedCount slots, because they are added before any
        // others and addName never reorders. For example, stored Home, connected Home, and scanned
        // Home and Guest give names Home, Guest with storedCount 1, so only Home starts ticked.
        int storedCount = names.size();
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Skips the placeholder name the platform reports when the network name is
            // unavailable, and removes the quotes WifiInfo puts around a real name.
            if (wifiInfo != null && wifiInfo.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
                addName(wifiInfo.getSSID().replace("\"", ""));
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    addName(scanResult.SSID);
                }
            }
        }
        checked = new boolean[names.size()];
        for (int i = 0; i < storedCount; i++) {
            checked[i] = true;
        }
        builder.setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Records each tick by its position in names.
                checked[which] = isChecked;
            }
        });
    }

    private void addName(String name) {
        if (name != null && !name.isEmpty() && !names.contains(name)) {
            names.add(name);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel leaves the stored list untouched.
        if (!positiveResult) {
            return;
        }
        SSIDs ssids = new SSIDs();
        for (int i = 0; i < names.size(); i++) {
            if (checked[i]) {
                ssids.add(new SSID(names.get(i)));
            }
        }
        String value = ssids.getArray().toString();
        // A listener that returns false vetoes the database write.
        if (callChangeListener(value)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(getKey(), value);
            DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        }
    }
}
