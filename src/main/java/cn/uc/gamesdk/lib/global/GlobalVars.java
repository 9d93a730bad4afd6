/*
 * Static fields shared by the whole SDK. Each keeps its default (null, false or 0) until the host
 * app assigns it.
 */
package cn.uc.gamesdk.lib.global;

import android.content.Context;

/**
 * 全局变量, set by the host app.
 */
public class GlobalVars {

    public static Context context;

    public static boolean debugMode = false;

    /** The signed-in user; 0 for none. */
    public static int ucid = 0;

    public static GameParam gameParam;

}
