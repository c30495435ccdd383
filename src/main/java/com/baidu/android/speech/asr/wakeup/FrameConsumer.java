/*
 * Receives each audio frame a recognition task reads, in reading order.
 */
package com.baidu.android.speech.asr.wakeup;

/**
 * 接收任务分发的音频数据帧
 */
public interface FrameConsumer {
    void onFrame(AudioFrame frame);
}
