package ru.dalnoto.myrecipes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * The state of the device's network connection.
 */
public class Network extends MyClass {
    private static final String CLASS_NAME = "NETWORK";

    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * The type of the active network (TYPE_WIFI, TYPE_MOBILE or another ConnectivityManager
     * type), TYPE_NOT_CONNECTED when there is none or it is not connected.
     */
    public static int getConnectivityStatus(Context context) {
        // Stays TYPE_NOT_CONNECTED when there is no active network or it is not yet connected, so
        // callers never need a null check.
        int res = TYPE_NOT_CONNECTED;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and isConnected is
        // false while that network is still connecting.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            res = activeNetwork.getType();
        }
        Log.d(CLASS_NAME, "call getConnectivityStatus status:" + res);
        return res;
    }
}
