/*
 * Wraps a block of PCM samples, with a flag for the stream's final frame and an energy test used
 * for speech detection.
 */
package com.baidu.android.speech.asr.wakeup;

/**
 * 一帧16位PCM音频数据
 */
public final class AudioFrame {
    /**
     * 平均幅度高于此值的帧算作有声音（能量检测，代替引擎的语音检测）
     */
    private static final int LOUD_LEVEL = 1000;

    private final short[] data;
    private final int length;
    private final boolean last;

    public AudioFrame(short[] data, int length, boolean last) {
        this.data = data;
        this.length = length;
        this.last = last;
    }

    public short[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    /**
     * 是否为数据流的最后一帧
     */
    public boolean isLast() {
        return last;
    }

    /**
     * 平均幅度是否明显高于静音
     */
    public boolean isLoud() {
        long sum = 0;
        for (int i = 0; i < length; i++) {
            sum += Math.abs(data[i]);
        }
        // This is the mean absolute amplitude with integer division: 1280 samples of ±1001 give
        // 1001, which counts as loud. A zero length is never loud.
        return length > 0 && sum / length > LOUD_LEVEL;
    }
}
