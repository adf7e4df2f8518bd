/*
 * Tells whether the device has an active network that is connected, by asking the system
 * connectivity service.
 */
package com.bradavan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries.
 */
public class InternetConnection {

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network the answer is null, so the result is false; being connected does
        // not prove that any server can be reached.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
