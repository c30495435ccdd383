/*
 * Logs synthesis messages at info level only when the tag's loggable level allows it, and the
 * check is repeated on every call.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

/**
 * 合成日志，级别由 Log.isLoggable("SpeechLogger", ...) 决定：0 不输出，1 输出INFO
 */
public final class SpeechLogger {
    private static final String TAG = "SpeechLogger";

    public static int getLogLevel() {
        return Log.isLoggable(TAG, Log.INFO) ? 1 : 0;
    }

    public static void logI(String msg) {
        if (getLogLevel() >= 1) {
            Log.i(TAG, msg);
        }
    }
}
