/*
 * Gates logging on a process-wide level threshold: a message goes to logcat at debug priority and
 * is queued for FileLogImpl's file output only when the current level is at least the message's
 * level.
 */
package com.brivotia.fliplus.utils.Glog;

import android.util.Log;

/**
 * 日志辅助类 用于替换android原系统的日志,增加日志开关
 */
public class GLog {

    public static final int COLOR_LOG_LEVEL = 2;

    public static final int ERROR_LOG_LEVEL = 1;

    /**
     * Higher values let more messages through; the default COLOR level lets both levels pass.
     */
    private static int sLogLevel = COLOR_LOG_LEVEL;

    public static void setLogLevel(int logLevel){
        sLogLevel = logLevel;
    }

    public static int getLogLevel(){
        return sLogLevel;
    }

    public static boolean isColorLevel(){
        return sLogLevel >= COLOR_LOG_LEVEL;
    }

    public static boolean isErrorLevel(){
        return sLogLevel >= ERROR_LOG_LEVEL;
    }

    public static void log(String tag, int logLevel, String logTitle){
        log(tag, logLevel, logTitle, null);
    }

    /**
     * For example, after setLogLevel(1), COLOR (2) messages are dropped and ERROR (1) messages are
     * kept, while setLogLevel(0) silences both.
     */
    public static void log(String tag, int logLevel, String logTitle, Throwable throwable){
        if(sLogLevel >= logLevel) {
            if (throwable == null) {
                Log.d(tag, logTitle);
            } else {
                Log.d(tag, logTitle, throwable);
            }
            FileLogImpl.addLogItem(tag, logLevel, logTitle, throwable);
        }
    }
}
