package com.baidu.android.speech.asr;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Feeds each new AudioRecord loud 16-bit samples (a square wave), then silence, then its end. */
public final class Microphone {
    /** Reads served so far. */
    public static final AtomicInteger READS = new AtomicInteger();

    public static void play(final int loudMillis, final int quietMillis) {
        final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
                Collections.synchronizedMap(new WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private long position = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                long loudBytes = loudMillis * 32L;
                if (position >= loudBytes + quietMillis * 32L) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, position += 2) {
                    short sample = (short) (position >= loudBytes ? 0 : (position / 2) % 2 == 0 ? 8000 : -8000);
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // four times faster than real time
                    Thread.sleep(size / 128);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                READS.incrementAndGet();
                return size;
            }
        }));
    }

    public static void playForever(boolean loud) {
        play(loud ? Integer.MAX_VALUE / 64 : 0, Integer.MAX_VALUE / 64);
    }
}
