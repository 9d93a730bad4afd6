/*
 * Each record call becomes one debug line under the StatReporter tag: "record: " followed by the
 * key.
 */
package cn.uc.gamesdk.lib.log;

/**
 * Stand-in for the statistics upload service, which is not rebuilt here: it only logs each key
 * that would be uploaded.
 */
public class StatReporter {

    private static final String TAG = "StatReporter";

    public static void record(String key) {
        Logger.debug(TAG, "record", key);
    }

}
