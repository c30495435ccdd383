/*
 * Lists the supported audio sample rates; only 16000 Hz is defined.
 */
package com.baidu.android.speech.asr.audiosource;

/**
 * 采样率
 */
public enum SampleRate {
    FREQ_16K(16000);

    private final int frequency;

    SampleRate(int frequency) {
        this.frequency = frequency;
    }

    public int getFrequency() {
        return frequency;
    }
}
