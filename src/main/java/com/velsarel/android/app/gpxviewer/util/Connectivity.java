/*
 * Reports whether the device has a connected active network, and classifies the foreground network
 * as Wi-Fi or mobile. isConnected uses the legacy active-network info, while the type checks use
 * the default network's capabilities, falling back to a scan of every network, so the two
 * answers can disagree.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class Connectivity {
    /**
     * These are the app's own codes returned by getNetworkType, which returns -1 when neither
     * transport matches.
     */
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 0;

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when there is no foreground network or its transport is neither Wi-Fi nor
     * cellular.
     */
    public static boolean isWifiConnection(Context context) {
        return getNetworkType(context) == NETWORK_TYPE_WIFI;
    }

    public static boolean isMobileConnection(Context context) {
        return getNetworkType(context) == NETWORK_TYPE_MOBILE;
    }

    /**
     * The default network is used when known; otherwise, when several networks have the foreground
     * capability, the last one in getAllNetworks order wins. A network that has both transports
     * counts as Wi-Fi, because Wi-Fi is tested first.
     */
    private static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        Network defaultNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities defaultCapabilities = defaultNetwork != null ? connectivityManager.getNetworkCapabilities(defaultNetwork) : null;
        NetworkCapabilities activeNetwork = defaultCapabilities;
        NetworkCapabilities networkCapabilities = null;

        // The networks are scanned only when the default network's capabilities are unknown.
        for (int i = 0; defaultCapabilities == null && i < networks.length; i++) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(networks[i]);
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) {
                activeNetwork = networkCapabilities;
            }
        }

        int networkType = -1;

        if (activeNetwork != null) {
            if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkType = NETWORK_TYPE_WIFI;
            } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = NETWORK_TYPE_MOBILE;
            }
        }

        return networkType;
    }
}
