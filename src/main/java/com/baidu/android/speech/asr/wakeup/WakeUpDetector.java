/*
 * Stand-in for the speech engine's wake-up detection. The native engine is not part of this
 * project, so this detector only tells speech from silence by the energy of each frame
 * (AudioFrame.isLoud): a stretch of loud frames of about a fifth of a second counts as a wake-up.
 * It cannot tell the wake-up words apart and always reports the first one, "0".
 */
package com.baidu.android.speech.asr.wakeup;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.speech.asr.util.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 唤醒检测：在线程池中运行，检测WakeUpAudioReader送来的数据帧
 */
public final class WakeUpDetector implements Runnable {
    private final LinkedBlockingQueue<AudioFrame> frames = new LinkedBlockingQueue<AudioFrame>();
    private final WakeUpCallback callback;
    private final int sampleRate;
    /**
     * running is read and written only under the lock, so setStop and run agree on whether
     * detection began.
     */
    private boolean running = false;
    private volatile boolean stop = false;
    private volatile boolean stopped = false;
    private volatile boolean wakeUpFinished = false;

    public WakeUpDetector(Context context, ResourceManager resourceManager, Bundle params, WakeUpCallback callback) {
        this.callback = callback;
        // The wake-up threshold is a fifth of this rate, 3200 samples (200 ms) at 16000.
        this.sampleRate = params.getInt("audio.sample.rate", 16000);
    }

    public void feed(AudioFrame frame) {
        // The queue is unbounded, and frames fed after the detector ends are never read.
        frames.offer(frame);
    }

    /**
     * 请求停止；检测尚未开始时立即算作已停止
     */
    public synchronized void setStop(boolean stop) {
        this.stop = stop;
        // If run has not started, nothing else would set stopped, so it is set here.
        if (stop && !running) {
            stopped = true;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isWakeUpFinished() {
        return wakeUpFinished;
    }

    @Override
    public void run() {
        // Checked under the same lock as setStop, so a stop that comes before the start ends the
        // run without reading frames.
        synchronized (this) {
            if (stop) {
                stopped = true;
                return;
            }
            running = true;
        }
        int loudSamples = 0;
        try {
            while (!stop) {
                // The 50 ms timeout lets the loop notice stop even when no frames arrive.
                AudioFrame frame = frames.poll(50, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                // A quiet frame resets the count. Three loud 1280-sample frames give 3840 of 3200
                // and wake.
                loudSamples = frame.isLoud() ? loudSamples + frame.getLength() : 0;
                if (loudSamples >= sampleRate / 5) {
                    DebugLog.debug("WakeUpDetector", "wake up");
                    wakeUpFinished = true;
                    // Reported once, after which the loop ends.
                    callback.onWakeUp("0");
                    break;
                }
                // The last frame is still checked for wake-up before detection ends.
                if (frame.isLast()) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            DebugLog.error("WakeUpDetector", "e " + e);
        } finally {
            // stopped is set on every exit, including wake-up and interrupt.
            stopped = true;
        }
    }
}
