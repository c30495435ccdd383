/*
 * Tells the caller that a recognition task's audio source has started.
 */
package com.baidu.android.speech.asr.wakeup;

/**
 * 识别任务的状态回调
 */
public interface StateCallback extends ErrorCallback {
    void onReady();
}
