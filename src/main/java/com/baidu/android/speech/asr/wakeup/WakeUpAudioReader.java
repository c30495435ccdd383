/*
 * Runs on its own thread, pulling audio from an IAudioSource, turning each read into an AudioFrame
 * and handing it to both a WakeUpDetector and a FrameConsumer. run starts the source and submits
 * the detector to the executor. It then loops until a cancel request, a wake-up result or a failed
 * read. After a loop without a failed read, it reads one more frame marked as final. setCanceled
 * may be called from another thread, and isFinished becomes true only once the loop has exited and
 * the detector has stopped.
 */
package com.baidu.android.speech.asr.wakeup;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.common.util.AudioDataUtil;
import com.baidu.android.speech.asr.audiosource.IAudioSource;
import com.baidu.android.speech.asr.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 唤醒读取数据的线程，作用：
 * 1. 将音频数据帧交给唤醒检测
 * 2. 分发音频数据帧给FrameConsumer
 */
public final class WakeUpAudioReader implements RecognitionTaskRef, Runnable {

    // 是否已经退出线程，成功退出设置：true.根据此字段判断任务是否结束
    private volatile boolean exited = true;
    // 是否已请求退出线程
    private volatile boolean stopRequested = false;
    private IAudioSource audioSource;
    private ThreadPoolExecutor executor;
    private WakeUpDetector detector;
    private WakeUpCallback callback;
    private FrameConsumer frameSink;

    /**
     * 唤醒读取数据线程，作用：
     * 1. 将音频数据帧交给唤醒检测
     * 2. 分发音频数据帧给FrameConsumer
     *
     * @param context
     *            上下文
     * @param executor
     *            线程池Executor，用于执行唤醒检测
     * @param audioSource
     *            音频数据来源
     * @param resourceManager
     *            资源管理器，交给唤醒检测使用
     * @param params
     *            参数
     * @param frameSink
     *            分发数据帧的目的
     * @param callback
     *            回调
     */
    public WakeUpAudioReader(Context context,
                             ThreadPoolExecutor executor,
                             final IAudioSource audioSource,
                             final ResourceManager resourceManager,
                             final Bundle params,
                             FrameConsumer frameSink,
                             WakeUpCallback callback) {
        this.audioSource = audioSource;
        this.callback = callback;
        this.executor = executor;
        this.frameSink = frameSink;
        // The detector is built on the next line, so it sees the source's sample rate in params;
        // this writes into the caller's Bundle.
        params.putInt("audio.sample.rate", audioSource.getSampleRate().getFrequency());

        detector = new WakeUpDetector(context, resourceManager, params, callback);
        DebugLog.debug("WakeUpReadDataThread", "WakeUpReadAudioDataThread this " + this);
    }

    /**
     * 读取音频数据并分发数据
     *
     * @param isFirstTime true.表示数据流第一次读
     * @param isFinish  true.表示本次读的数据就是数据流最后一个数据，false.表示后面还有数据待读
     * @return true.读到数据 false.读取失败
     */
    private boolean readFrames(InputStream inputStream, byte[] buffer, boolean isFirstTime, boolean isFinish) {
        int count = 0;
        try {
            count = inputStream.read(buffer);
            DebugLog.debug("WakeUpReadDataThread", "read count: " + count);
        } catch (IOException e) {
            // A failed read still sends a terminating frame, so the detector and consumer both see
            // the end of the stream. The frame is empty if nothing was read yet, and 512 zero
            // samples otherwise.
            AudioFrame audioFrame;
            if (isFirstTime) {
                audioFrame = new AudioFrame(new short[0], 0, true);
            } else {
                short[] shorts = new short[512];
                audioFrame = new AudioFrame(shorts, shorts.length, true);
            }
            detector.feed(audioFrame);
            frameSink.onFrame(audioFrame);
            DebugLog.error("WakeUpReadDataThread", " e is " + e);
            return false;
        }
        if (count > 0) {
            // Passing count converts only the bytes actually read, so stale bytes left in the
            // buffer from an earlier, longer read are ignored.
            short[] shorts = AudioDataUtil.bytesToShorts(buffer, count);
            if (shorts != null) {
                AudioFrame audioFrame = new AudioFrame(shorts, shorts.length, isFinish);
                detector.feed(audioFrame);
                frameSink.onFrame(audioFrame);
            }
            // Returns true even when the conversion yields null, so the loop keeps reading.
            return true;
        } else {
            // A read returning 0 or -1 is treated as end of stream and sends the same terminating
            // frame as the error path.
            AudioFrame audioFrame;
            if (isFirstTime) {
                audioFrame = new AudioFrame(new short[0], 0, true);
            } else {
                short[] shorts = new short[512];
                audioFrame = new AudioFrame(shorts, shorts.length, true);
            }
            detector.feed(audioFrame);
            frameSink.onFrame(audioFrame);
            return false;
        }
    }

    public synchronized final void setCanceled(boolean stop) {
        DebugLog.debug("WakeUpReadDataThread", "setStop " + true);
        // Also tells the detector to stop, so that isFinished can become true once the run loop
        // exits.
        stopRequested = true;
        if (detector != null)
        {
            detector.setStop(true);
        }
    }

    @Override
    public final boolean isFinished() {
        // Finished only once the read loop has exited and the detector also reports it has stopped.
        return exited && detector.isStopped();
    }

    @Override
    public void run() {
        DebugLog.debug("WakeUpReadDataThread", "run this " + this);
        // Cleared here and set back to true on both exit paths, so isFinished is false while the
        // loop runs.
        exited = false;
        try {
            audioSource.start();
        } catch (Exception e) {
            DebugLog.error("WakeUpReadDataThread", "mAudioSource: " + audioSource + ", e " + e);
            if (callback != null) {
                // Error code 1 reports that the audio source could not be started; the detector is
                // never submitted in this case.
                callback.onError(1);
            }
            // 帮助gc
            audioSource = null;
            callback = null;
            executor = null;
            exited = true;
            return;
        }

        // The detector runs on the pool at the same time as this loop and consumes the frames fed
        // below.
        executor.execute(detector);
        boolean isFirstTime = true;
        boolean isSuccessRead = true;
        byte[] buffer = new byte[2560];

        // 检测唤醒词，如果唤醒词成功，isFinishWakeUp改为true
        InputStream inputStream = audioSource.getInputStream();
        while (!stopRequested) {
            // Checked before each read, so no more frames are fed once the detector has reported a
            // wake-up.
            if (detector.isWakeUpFinished()) {
                DebugLog.debug("WakeUpReadDataThread", "isFinishWakeUp true this " + this);
                break;
            }
            isSuccessRead = readFrames(inputStream, buffer, isFirstTime, false);
            isFirstTime = false;
            if (!isSuccessRead) {
                DebugLog.debug("WakeUpReadDataThread", "canContinueReadData false");
                break;
            }
        }
        // Skipped after a failed read, because readFrames already sent a terminating frame then.
        // After a cancel or a wake-up, one more frame flagged as final is sent. If the loop never
        // ran, isFirstTime is still true here.
        if (isSuccessRead) {
            DebugLog.debug("WakeUpReadDataThread", "read last package!!!");
            readFrames(inputStream, buffer, isFirstTime, true);
        }
        // Fields are cleared before close; only exited = true, set last, tells isFinished the
        // thread is done.
        audioSource.stop();
        audioSource = null;
        callback = null;
        executor = null;
        try {
            inputStream.close();
        } catch (IOException e) {
            DebugLog.error("WakeUpReadDataThread", "e " + e);
        }
        exited = true;
        DebugLog.debug("WakeUpReadDataThread", "exit thread this " + this);

    }
}
