/*
 * Reports whether the active network is connected; the three public methods give the same answer,
 * since two of them just call isConnected.
 */
package app.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection.
 */
public class ConnectivityUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null, which counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }
}
