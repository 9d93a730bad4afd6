/*
 * Reads the active network from ConnectivityManager to report whether it is connected and what
 * type it is.
 */
package cn.uc.gamesdk.lib.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 设备网络状态
 */
public class AndroidUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the public
        // methods fall back to false and "".
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network may still be connecting; only isConnected makes this true.
        return info != null && info.isConnected();
    }

    /**
     * @return the active network's type name, such as "WIFI" or "MOBILE", or "" with none
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

}
