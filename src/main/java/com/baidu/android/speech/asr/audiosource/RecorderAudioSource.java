/*
 * Records microphone audio with AudioRecord and exposes it as an InputStream. start publishes the
 * recorder to the volatile field only after both state checks pass, and stop releases it and
 * clears the field. Each stream from getInputStream reads whichever recorder is current at call
 * time, so reads after stop return -1.
 */
package com.baidu.android.speech.asr.audiosource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从麦克风录音（AudioRecord，单声道，16位PCM）
 */
public final class RecorderAudioSource implements IAudioSource {
    private final SampleRate sampleRate;
    private volatile AudioRecord audioRecord;

    public RecorderAudioSource(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public synchronized void start() throws IOException {
        int frequency = sampleRate.getFrequency();
        // The buffer is never smaller than frequency bytes: at 16000 Hz, 16-bit mono, that is
        // 16000 bytes, or half a second of audio.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(frequency,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frequency);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            // The recorder is released before throwing because it is not stored yet, so stop could
            // not free it.
            record.release();
            throw new IOException("AudioRecord not initialized");
        }
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            throw new IOException("AudioRecord cannot record");
        }
        audioRecord = record;
    }

    @Override
    public synchronized void stop() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 读到的字节数，录音出错或已停止时为-1
     */
    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read(byte[] buffer, int offset, int length) {
                // The field is read once, so a concurrent stop cannot null it between the check
                // and the read.
                AudioRecord record = audioRecord;
                int count = record == null ? -1 : record.read(buffer, offset, length);
                // AudioRecord reports errors as negative codes, and every one of them becomes
                // end-of-stream.
                return count < 0 ? -1 : count;
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }
        };
    }

    @Override
    public SampleRate getSampleRate() {
        return sampleRate;
    }
}
