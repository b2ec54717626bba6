package at.privatra.sdk.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Tells whether the device is online, and whether its link is a poor one.
 */
public class BCNetworkUtil {

    private static NetworkCapabilities capabilities(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * @return true where the active link is metered or slow (under 1 Mbit/s down)
     */
    public static boolean isBadNetwork(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        return capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                || capabilities.getLinkDownstreamBandwidthKbps() < 1000;
    }
}
