package com.baidu.android.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.baidu.android.speech.asr.audiosource.RecorderAudioSource;
import com.baidu.android.speech.asr.audiosource.SampleRate;
import com.baidu.android.speech.asr.slotdata.ISlotDataSource;
import com.baidu.android.speech.asr.slotdata.ObservableSlotSource;
import com.baidu.android.speech.asr.wakeup.AudioFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final Contacts contacts = new Contacts();
    private final SpeechRecognizerImpl recognizer =
            new SpeechRecognizerImpl(app, Collections.<ISlotDataSource>singletonList(contacts));

    private final IRecognitionListener listener = new IRecognitionListener() {
        private String last;

        private void add(String event) {
            // consecutive partial results count once
            if (!event.equals(last)) {
                events.add(event);
            }
            last = event;
        }

        public void onReadyForSpeech() {
            add("ready");
        }

        public void onBeginningOfSpeech() {
            add("begin");
        }

        public void onEndOfSpeech() {
            add("end");
        }

        public void onPartialResults(List<RecognitionResult> results) {
            add("partial " + results.get(0).originalResult);
        }

        public void onResults(List<RecognitionResult> results) {
            RecognitionResult result = results.get(0);
            assertTrue(result.confidenceScore > 0);
            add("result " + result.cmdId + " " + result.slotDatas + " " + result.originalResult);
        }

        public void onError(int error) {
            add("error " + error);
        }

        public void onAudioFrame(AudioFrame frame) {
        }
    };

    /** An auto-managed source of contact names for the slot "call:c_a". */
    private class Contacts extends ObservableSlotSource {
        List<String> names = Arrays.asList("张三");
        boolean started;

        Contacts() {
            super(RuntimeEnvironment.getApplication(), "call:c_a", true);
        }

        public void start() {
            started = true;
        }

        public void stop() {
            started = false;
        }

        public List<String> getData() {
            return names;
        }

        void change(String name) {
            names = Arrays.asList(name);
            notifyChanged();
        }
    }

    private static Bundle scenario(int... scenario) {
        Bundle params = new Bundle();
        params.putIntArray("scenario", scenario);
        return params;
    }

    /** The events up to a final result or an error. */
    private List<String> recognize(Bundle params) throws InterruptedException {
        recognizer.startListening(new RecorderAudioSource(SampleRate.FREQ_16K), listener, params);
        List<String> seen = new ArrayList<String>();
        String event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
            seen.add(event);
        } while (event != null && !event.startsWith("result") && !event.startsWith("error"));
        return seen;
    }

    @Test
    public void speechGivesTheScenarioCommandWithItsSlot() throws Exception {
        Microphone.play(400, 1000);
        recognizer.addSlotConfig("call");
        assertEquals(Arrays.asList("ready", "begin", "partial 张三", "end", "result 500 [张三] 张三"),
                recognize(scenario(5, 7)));
        recognizer.destroy();
    }

    @Test
    public void slotSourceChangesReachTheNextResultAndDestroyStopsIt() throws Exception {
        Microphone.play(400, 1000);
        recognizer.addSlotConfig("call");
        assertTrue(contacts.started);
        assertTrue(recognize(scenario(6)).contains("result 600 [张三] 张三"));
        contacts.change("李四");
        // the result is posted before the recognizer leaves its listening state
        recognizer.cancel();
        assertTrue(recognize(scenario(6)).contains("result 600 [李四] 李四"));
        recognizer.destroy();
        assertFalse(contacts.started);
    }

    @Test
    public void silenceUntilStopIsNoMatch() throws Exception {
        Microphone.playForever(false);
        recognizer.startListening(new RecorderAudioSource(SampleRate.FREQ_16K), listener, scenario(5));
        assertEquals("ready", events.poll(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        recognizer.stopListening();
        assertEquals("error 6", events.poll(5, TimeUnit.SECONDS));
        recognizer.destroy();
    }

    @Test
    public void startListeningRejectsBadRequests() throws Exception {
        Microphone.playForever(false);
        RecorderAudioSource source = new RecorderAudioSource(SampleRate.FREQ_16K);
        recognizer.startListening(null, listener, scenario(5));
        recognizer.startListening(source, listener, null);
        Bundle unknownLanguage = scenario(5);
        unknownLanguage.putString("android.speech.extra.LANGUAGE", "xx-XX");
        recognizer.startListening(source, listener, unknownLanguage);
        recognizer.startListening(source, listener, new Bundle());
        recognizer.startListening(source, listener, scenario(5));
        recognizer.startListening(source, listener, scenario(5));
        recognizer.cancel();
        Thread.sleep(200);
        List<String> seen = new ArrayList<String>(events);
        // the running task's own "ready" comes from the message loop, at any point after its start
        seen.remove("ready");
        assertEquals(Arrays.asList("error 1", "error 2", "error 8", "error 2", "error 4"), seen);
        recognizer.destroy();
    }
}
