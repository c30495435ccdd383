/*
 * Stand-in for the usage-statistics upload: the statistics server is not part of this project, so
 * each record is only written to the log.
 */
package com.baidu.android.speech.asr.statistics;

import android.content.Context;

import com.baidu.android.speech.asr.util.DebugLog;

/**
 * 识别统计信息
 */
public final class StatisticsReporter {

    public StatisticsReporter(Context context) {
    }

    public void init() {
        DebugLog.debug("StatisticsReporter", "init");
    }

    /**
     * Each record becomes one info-level log line holding all five values, the result text
     * included.
     */
    public void report(long time, int error, int scenario, int cmdId, String result) {
        DebugLog.log("StatisticsReporter", "time " + time + ", error " + error + ", scenario " + scenario
                + ", cmdId " + cmdId + ", result " + result);
    }

    public void release() {
        DebugLog.debug("StatisticsReporter", "release");
    }
}
