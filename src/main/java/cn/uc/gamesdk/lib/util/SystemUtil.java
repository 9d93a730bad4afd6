/*
 * Checks IPv4 text and reads the external storage state and path.
 */
package cn.uc.gamesdk.lib.util;

import android.os.Environment;

import java.util.regex.Pattern;

/**
 * 系统工具
 */
public class SystemUtil {

    private static final Pattern IPV4 = Pattern
            .compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * @return whether ip is a dotted IPv4 address
     */
    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the path even when storage is not mounted, so callers check isSdCardAvailable first.
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

}
