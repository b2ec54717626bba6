/*
 * Reads the active network from the ConnectivityManager through one helper that both public checks
 * share; a null Context, a missing manager and no active network all count as offline.
 */
package at.privatra.sdk.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells whether the device is online, and whether its link is a poor one.
 */
public class BCNetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true where the device is offline or on a 2G mobile link
     */
    public static boolean isBadNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return true;
        }
        // Any connected link that is not mobile, such as Wi-Fi, counts as good without a look at
        // its speed.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only the five listed 2G subtypes count as bad; every other mobile subtype, including
        // unknown and 3G or newer ones, falls to the default and counts as good.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }
}
