/*
 * Tells the caller when a recognition task detects speech starting and ending.
 */
package com.baidu.android.speech.asr.wakeup;

/**
 * 识别任务的语音起止事件
 */
public interface RecogEventListener extends ErrorCallback {
    void onBeginOfSpeech();

    void onEndOfSpeech();
}
