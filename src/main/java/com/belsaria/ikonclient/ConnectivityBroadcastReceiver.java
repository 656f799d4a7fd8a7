/*
 * Turns connectivity broadcasts into a three-way Status for the current project and pushes it to a
 * listener. On every broadcast, onReceive reads the current project's SSIDs from the database.
 * getStatus then checks that the active network is connected and asks isLocal, which accepts
 * Ethernet outright and accepts Wi-Fi only when its name matches one of the SSIDs. The static
 * helpers also work without a receiver instance.
 */
package com.belsaria.ikonclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.SSID;
import com.belsaria.ikonclient.objects.SSIDs;

/**
 * Reports the network status of the current project: disconnected, on its home network, or away.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    public enum Status {
        DISCONNECTED,
        LOCAL,
        REMOTE
    }

    public interface ConnectivityChangeListener {
        void connectivityChanged(Status status);
    }

    private final Context context;
    private final ConnectivityChangeListener listener;

    public ConnectivityBroadcastReceiver(Context context, ConnectivityChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor's context is used to reach the database, while the broadcast's context
        // is used to query the network.
        listener.connectivityChanged(getStatus(context, DatabaseHelper.getInstance(this.context).getCurrentProject().getSSIDs()));
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager yields null, which every caller treats as not connected.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isEthernet(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * On Ethernet, or on a Wi-Fi network whose name the project lists.
     */
    public static boolean isLocal(Context context, SSIDs ssids) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        // Mobile data and other network types, or a project without SSIDs, count as away.
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI || ssids == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return false;
        }
        // WifiInfo wraps a name it can decode in double quotes, so a reported "Home" with quotes
        // becomes Home. The comparison that follows is exact and case-sensitive.
        String current = wifiInfo.getSSID().replace("\"", "");
        for (SSID ssid : ssids) {
            if (current.equals(ssid.getName())) {
                return true;
            }
        }
        return false;
    }

    public static Status getStatus(Context context, SSIDs ssids) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return Status.DISCONNECTED;
        }
        // REMOTE therefore means connected but not local, for example mobile data or a Wi-Fi
        // network the project does not list.
        return isLocal(context, ssids) ? Status.LOCAL : Status.REMOTE;
    }
}
