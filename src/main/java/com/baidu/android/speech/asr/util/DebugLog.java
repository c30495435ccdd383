/*
 * Thin wrappers over android.util.Log: log writes at info level, debug at debug level, error at
 * error level.
 */
package com.baidu.android.speech.asr.util;

import android.util.Log;

/**
 * 日志输出
 */
public final class DebugLog {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
