/*
 * Holds the integer modes that callers pass to Logger, which writes every mode to the log alike.
 */
package cn.uc.gamesdk.lib.config;

/**
 * 日志上报方式, passed to Logger as the mode of a line.
 */
public class Config {

    public static final int LOG_CATEGORY = 1;

    public static final int REPORT_TAG = 2;

    public static final int ERROR_REPORT_MODE = 3;

}
