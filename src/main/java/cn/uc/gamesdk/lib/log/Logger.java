/*
 * Formats lines as "method: message" and writes them to android.util.Log. The long forms add
 * "[category]" and a stack trace. The long error form, log and reportError all go through log,
 * which picks the priority from the level.
 */
package cn.uc.gamesdk.lib.log;

import android.util.Log;

import cn.uc.gamesdk.lib.consts.UCLogLevel;

/**
 * <p>SDK日志</p>
 * Writes the SDK's lines to android.util.Log. No error-report server exists, so a line that would
 * be reported is written to the log at error level.
 */
public class Logger {

    public static void debug(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
    }

    /**
     * @param level a UCLogLevel ordinal
     * @param mode  a Config constant naming where the line would be reported; every mode ends in
     *              the log
     */
    public static void error(String tag, String method, String category, String msg, Throwable t,
            int level, int mode) {
        log(tag, method, category, msg, t, level, mode);
    }

    /**
     * Logs at WARN when level is UCLogLevel.WARN's ordinal, else at ERROR.
     */
    public static void log(String tag, String method, String category, String msg, Throwable t,
            int level, int mode) {
        // Only WARN's ordinal, 3, maps to Log.WARN. OFF, FATAL, ERROR and any other number log at
        // ERROR; for example, level 2 gives ERROR.
        int priority = level == UCLogLevel.WARN.ordinal() ? Log.WARN : Log.ERROR;
        // A null throwable adds nothing. Otherwise the stack trace follows on a new line of the
        // same entry.
        Log.println(priority, tag, method + ": [" + category + "] " + msg
                + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
    }

    public static void reportError(String tag, String method, String category, String msg,
            Throwable t, int level, int mode) {
        // Ignores the caller's level, so a WARN passed here still appears as an error.
        log(tag, method, category, msg, t, UCLogLevel.ERROR.ordinal(), mode);
    }

}
