/*
 * Reports a detected wake-up with the wake-up word's id, or an error.
 */
package com.baidu.android.speech.asr.wakeup;

/**
 * 唤醒检测的回调
 */
public interface WakeUpCallback extends ErrorCallback {
    void onWakeUp(String cmdId);
}
