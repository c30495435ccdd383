/*
 * Exercises wake-up handling through WakeUpmanager and WakeUpHelper2 under Robolectric. The shared
 * listener puts wake-ups and errors as strings on a blocking queue and counts audio frames. Tests
 * wait for callbacks by polling that queue, then check that no extra event arrived. Each test
 * first calls Microphone.playForever, passing true only where a wake-up is expected.
 */
package com.allenex.androidsdk.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.android.speech.asr.IWakeUpListener;
import com.baidu.android.speech.asr.Microphone;
import com.baidu.android.speech.asr.WakeUpHelper2;
import com.baidu.android.speech.asr.audiosource.RecorderAudioSource;
import com.baidu.android.speech.asr.audiosource.SampleRate;
import com.baidu.android.speech.asr.wakeup.AudioFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WakeUpmanagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final AtomicInteger frames = new AtomicInteger();

    private final IWakeUpListener listener = new IWakeUpListener() {
        @Override
        public void onWakeUp(String cmdId) {
            events.add("wakeup " + cmdId);
        }

        @Override
        public void onError(int error) {
            events.add("error " + error);
        }

        @Override
        public void onAudioFrame(AudioFrame frame) {
            frames.incrementAndGet();
        }
    };

    @Test
    public void wakeupWordsAreTheAssetLinesJoined() {
        // Compares the built expression with a fixed string of three phrases joined by |.
        assertEquals("你好小艾|小艾同学|打开助手", new WakeUpmanager(app, listener).getWakeupwordsExpression());
    }

    @Test
    public void loudStretchWakesOnceWhileASecondStartIsIgnored() throws Exception {
        Microphone.playForever(true);
        WakeUpmanager manager = new WakeUpmanager(app, listener);
        manager.startWakeUp();
        // The second start must not begin another detection, since after the single "wakeup 0" the
        // queue has to stay empty.
        manager.startWakeUp();
        // Waits up to five seconds for the wake-up, which reports id 0.
        assertEquals("wakeup 0", events.poll(5, TimeUnit.SECONDS));
        manager.stopWakeUp();
        assertNull(events.poll());
    }

    @Test
    public void silenceDoesNotWakeAndStopWaitsForTheTask() throws Exception {
        Microphone.playForever(false);
        WakeUpmanager manager = new WakeUpmanager(app, listener);
        manager.startWakeUp();
        // Lets the source run long enough for frames to reach the listener before stopping.
        Thread.sleep(800);
        manager.stopWakeUp();
        int reads = Microphone.READS.get();
        Thread.sleep(300);
        assertTrue(frames.get() > 0);
        // The read count is captured right after stopWakeUp returns and must not grow, so stop has
        // to wait for the reading task to end.
        assertEquals("no reads once stop has returned", reads, Microphone.READS.get());
        assertNull(events.poll());
    }

    @Test
    public void helperReportsMissingSourceAndBusy() throws Exception {
        Microphone.playForever(false);
        WakeUpHelper2 helper = new WakeUpHelper2(app);
        helper.startListening(null, listener, null);
        // The queue is polled without waiting, so the error 1 for a null source must already be
        // queued when startListening returns.
        assertEquals("error 1", events.poll());
        helper.startListening(new RecorderAudioSource(SampleRate.FREQ_16K), listener, null);
        helper.startListening(new RecorderAudioSource(SampleRate.FREQ_16K), listener, null);
        // The second start while the first is still active is expected to give error 3.
        assertEquals("error 3", events.poll());
        Thread.sleep(200);
        helper.destroy();
    }
}
