/*
 * Abstracts where audio comes from: callers start it, read from its stream, then stop it.
 */
package com.baidu.android.speech.asr.audiosource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 音频数据来源：16位单声道PCM
 */
public interface IAudioSource {

    void start() throws IOException;

    void stop();

    InputStream getInputStream();

    SampleRate getSampleRate();
}
