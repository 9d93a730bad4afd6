/*
 * Orders the log levels so that each ordinal is the number Logger compares against.
 */
package cn.uc.gamesdk.lib.consts;

/**
 * 日志级别. Callers pass the ordinal as the level: ERROR is 2 and WARN is 3.
 */
public enum UCLogLevel {
    OFF, FATAL, ERROR, WARN
}
