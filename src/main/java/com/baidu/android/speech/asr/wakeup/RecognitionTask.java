/*
 * Stand-in for the speech engine's command recognition. The native engine is not part of this
 * project, so this task only tells speech from silence by the energy of each frame
 * (AudioFrame.isLoud) and builds its answer from the grammar it is given: the first scenario of the
 * parameters gives the command id, and the slot data of the configured SlotConfigs give the slots
 * and the text. It recognizes no words.
 */
package com.baidu.android.speech.asr.wakeup;

import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.common.util.AudioDataUtil;
import com.baidu.android.speech.asr.audiosource.IAudioSource;
import com.baidu.android.speech.asr.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 命令词识别任务：读取音频，分发数据帧，检测语音起止并给出识别结果
 */
public final class RecognitionTask implements RecognitionTaskRef, Runnable {
    private final IAudioSource audioSource;
    private final ResourceManager resourceManager;
    private final int[] scenario;
    private final FrameConsumer frameConsumer;
    private final StateCallback stateCallback;
    private final RecogEventListener eventListener;
    private final ResultCallback resultCallback;
    private volatile boolean stopRequested = false;
    private volatile boolean canceled = false;
    private volatile boolean finished = false;

    public RecognitionTask(ThreadPoolExecutor executor,
                           IAudioSource audioSource,
                           ResourceManager resourceManager,
                           Bundle params,
                           FrameConsumer frameConsumer,
                           ErrorCallback errorCallback,
                           StateCallback stateCallback,
                           RecogEventListener eventListener,
                           ResultCallback resultCallback) {
        this.audioSource = audioSource;
        this.resourceManager = resourceManager;
        // This must hold at least one entry whenever speech is heard, because the final result
        // reads scenario[0].
        this.scenario = params.getIntArray("scenario");
        this.frameConsumer = frameConsumer;
        this.stateCallback = stateCallback;
        this.eventListener = eventListener;
        this.resultCallback = resultCallback;
    }

    /**
     * 停止录音，已有的语音仍给出结果
     */
    public void stop() {
        // The flag is checked once per read, so stopping waits for the read in progress to return.
        stopRequested = true;
    }

    /**
     * 取消后不再有任何回调
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            audioSource.start();
        } catch (Exception e) {
            DebugLog.error("RecognitionTask", "audioSource: " + audioSource + ", e " + e);
            if (!canceled) {
                stateCallback.onError(3);
            }
            // finished is set on every exit path, so isFinished turns true even after a failed
            // start.
            finished = true;
            return;
        }
        if (!canceled) {
            stateCallback.onReady();
        }
        // The grammar's slot values are taken once a task, so a change reaches the next one.
        SlotDataManager slotDataManager = resourceManager.getSlotDataManager();
        // Slot values are read once per task, so a change takes effect in the next task.
        List<String> slots = slotDataManager == null ? new ArrayList<String>() : slotDataManager.getSlotValues();
        // Half a second of samples, which is 8000 at 16 kHz.
        int silenceLimit = audioSource.getSampleRate().getFrequency() / 2;
        int frames = 0;
        int loudFrames = 0;
        int silence = 0;
        // 2560 bytes give 1280 samples, which is 80 ms at 16 kHz.
        byte[] buffer = new byte[2560];
        InputStream inputStream = audioSource.getInputStream();
        // Ends on a stop or cancel request, after half a second of silence after speech, or at the
        // end of the stream.
        while (!canceled && !stopRequested && silence < silenceLimit) {
            int count;
            try {
                count = inputStream.read(buffer);
            } catch (IOException e) {
                DebugLog.error("RecognitionTask", "e " + e);
                count = -1;
            }
            // Zero ends the task as well as -1, so a stream that returns 0 cannot make the loop
            // spin.
            if (count <= 0) {
                break;
            }
            short[] shorts = AudioDataUtil.bytesToShorts(buffer, count);
            AudioFrame frame = new AudioFrame(shorts, shorts.length, false);
            frameConsumer.onFrame(frame);
            frames++;
            if (frame.isLoud()) {
                // The post-increment makes onBeginOfSpeech fire only for the first loud frame.
                if (loudFrames++ == 0) {
                    eventListener.onBeginOfSpeech();
                }
                silence = 0;
                // Partial results carry cmdId -1 and no scores.
                resultCallback.onPartialResults(buildResults(-1, slots, null));
            } else if (loudFrames > 0) {
                // Silence counts only after speech began, and a loud frame resets it. With
                // 1280-sample frames, 7 quiet frames reach 8960 of 8000 and end the loop.
                silence += shorts.length;
            }
        }
        // The source is stopped before the final callbacks, and this happens on cancel too.
        audioSource.stop();
        if (!canceled) {
            if (loudFrames > 0) {
                eventListener.onEndOfSpeech();
                // cmdId is the first scenario times 100, so scenario 3 gives 300. The score is
                // loud frames over all frames, so 12 of 20 gives 0.6.
                resultCallback.onResults(buildResults(scenario[0] * 100, slots, new float[] {(float) loudFrames / frames}));
            } else {
                // No speech gives an empty Bundle, with no results_recognition key.
                resultCallback.onResults(new Bundle());
            }
        }
        finished = true;
    }

    /**
     * 结果形如 "<cmdId> <slot,slot> sil <text> sil"；部分结果不带置信度
     */
    private static Bundle buildResults(int cmdId, List<String> slots, float[] scores) {
        // For example, cmdId 300 with slots a, b gives "300 a,b sil a b sil", and with no slots
        // gives "300 sil  sil".
        String semantic = slots.isEmpty() ? String.valueOf(cmdId) : cmdId + " " + TextUtils.join(",", slots);
        ArrayList<String> results = new ArrayList<String>();
        results.add(semantic + " sil " + TextUtils.join(" ", slots) + " sil");
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("results_recognition", results);
        // scores is null for partial results, so the key is present but holds null.
        bundle.putFloatArray("confidence_scores", scores);
        return bundle;
    }
}
