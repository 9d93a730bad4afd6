/*
 * Hands out the context that the host app stored in GlobalVars, and reads the package's first
 * install time through it.
 */
package cn.uc.gamesdk.lib.app;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * 应用上下文
 */
public class AppContext {

    /**
     * @return the context that the host app set in GlobalVars.context
     */
    public static Context getContext() {
        return GlobalVars.context;
    }

    /**
     * @return the package's first install time in ms, 0 if the package lookup fails
     */
    public static long getInstallTime() {
        // context stays null until the host app sets GlobalVars.context, so calling this earlier
        // fails on getPackageManager instead of returning 0.
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

}
