/*
 * Runs one speech recognition task at a time and passes its callbacks to a caller's
 * IRecognitionListener through a message loop thread. startListening checks the parameters and the
 * language pack, builds a RecognitionTask wired to five inner callback adapters, and submits it to
 * a thread pool. Each adapter turns a task callback into a RecognitionMessage with a numeric id
 * and posts it to the loop, so the listener is reached from the loop rather than from the task's
 * thread. The listening flag is shared between the synchronized control methods and the adapters,
 * which clear it on errors and final results. destroy releases every helper, after which adapter
 * posts are skipped and new tasks are refused.
 */
package com.baidu.android.speech.asr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.speech.asr.audiosource.IAudioSource;
import com.baidu.android.speech.asr.languagepack.LanguagePack;
import com.baidu.android.speech.asr.languagepack.LanguagePackManager;
import com.baidu.android.speech.asr.slotdata.ISlotDataSource;
import com.baidu.android.speech.asr.wakeup.MessageLoop;
import com.baidu.android.speech.asr.wakeup.RecognitionMessage;
import com.baidu.android.speech.asr.wakeup.RecognitionTask;
import com.baidu.android.speech.asr.wakeup.RecognitionTaskRef;
import com.baidu.android.speech.asr.wakeup.ResourceManager;
import com.baidu.android.speech.asr.wakeup.SlotDataManager;
import com.baidu.android.speech.asr.wakeup.AudioFrame;
import com.baidu.android.speech.asr.wakeup.FrameConsumer;
import com.baidu.android.speech.asr.wakeup.ErrorCallback;
import com.baidu.android.speech.asr.wakeup.StateCallback;
import com.baidu.android.speech.asr.wakeup.RecogEventListener;
import com.baidu.android.speech.asr.wakeup.ResultCallback;
import com.baidu.android.speech.asr.statistics.StatisticsReporter;
import com.baidu.android.speech.asr.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SpeechRecognizerImpl {
    /**
     * Written by the synchronized control methods and by callback threads when a task fails or
     * ends, hence volatile; while true, startListening refuses a second task with code 4.
     */
    private volatile boolean listening = false;
    private Context context;
    private SlotDataManager slotDataManager;
    private ResourceManager resourceManager;
    private MessageLoop messageLoop;
    private RecognitionTask recognitionTask;
    private ThreadPoolExecutor executor;
    private StatisticsReporter statsReporter;
    /**
     * Replaced only by an accepted startListening call and read by ResultListenerImpl to choose
     * long-speech handling and to decide whether score filtering applies.
     */
    private Bundle recognizerParams;

    public SpeechRecognizerImpl(
        Context context,
        List<ISlotDataSource> slotDataSources) {
        this.context = context;

        // The slot manager gets its sources before it is handed to the resource manager, so it is
        // fully set up when the resource manager receives it.
        slotDataManager = new SlotDataManager();
        slotDataManager.setSlotDataSources(slotDataSources);
        resourceManager = new ResourceManager(context);
        resourceManager.setSlotDataManager(slotDataManager);
        messageLoop = new MessageLoop();
        // The loop thread runs from here until destroy stops it; every adapter posts to it.
        messageLoop.start();
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded LinkedBlockingQueue the pool only grows past its two core threads when
        // the queue rejects a task, so in practice at most two tasks run at once and later ones
        // wait in order.
        executor = new ThreadPoolExecutor(2, 4, 1500, TimeUnit.MILLISECONDS, workQueue);
        statsReporter = new StatisticsReporter(context);
        statsReporter.init();
    }

    /**
     * Forwards each audio frame from the task to the loop as message 108 with the task ref and
     * listener; the null check skips the post once destroy has cleared the loop.
     */
    public final class TaskListenerImpl implements FrameConsumer {
        private IRecognitionListener listener;
        private RecognitionTaskRef taskRef;
        private SpeechRecognizerImpl outer = SpeechRecognizerImpl.this;

        public TaskListenerImpl(IRecognitionListener listener) {
            this.listener = listener;
        }

        public final void setTaskRef(RecognitionTaskRef ref) {
            taskRef = ref;
        }

        @Override
        public final void onFrame(AudioFrame frame) {

            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    108, frame, taskRef, listener);
                outer.messageLoop.post(msg);
            }

        }

    }

    /**
     * Posts task errors as message 102 with the error code unchanged; unlike the state and event
     * adapters it leaves the listening flag and statistics untouched.
     */
    public final class ErrorListenerImpl implements ErrorCallback {
        private IRecognitionListener listener;
        private RecognitionTaskRef taskRef;
        private SpeechRecognizerImpl outer = SpeechRecognizerImpl.this;

        public ErrorListenerImpl(IRecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(int error) {
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(102, error, taskRef, listener);
                outer.messageLoop.post(msg);
            }
        }

        public final void setTaskRef(RecognitionTaskRef ref) {
            taskRef = ref;
        }

    }

    /**
     * onReady becomes message 100; onError becomes message 107 with the given code, is reported to
     * statistics, and frees the recognizer for the next task.
     */
    public final class StateListenerImpl implements StateCallback {
        private IRecognitionListener listener;
        private RecognitionTaskRef taskRef;
        private SpeechRecognizerImpl outer = SpeechRecognizerImpl.this;

        public StateListenerImpl(IRecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onReady() {
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    100, taskRef, listener);
                outer.messageLoop.post(msg);
            }

        }

        public final void setTaskRef(RecognitionTaskRef ref) {
            taskRef = ref;
        }

        @Override
        public final void onError(int error) {
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    107, error,
                    taskRef, listener);
                outer.messageLoop.post(msg);
            }
            // report statistic info
            statsReporter.report(System.currentTimeMillis(), error, 0, 0, "");
            // Clearing the flag here lets a task that fails on its own free the recognizer without
            // the caller having to call stopListening or cancel.
            outer.listening = false;
        }

    }

    /**
     * Begin and end of speech become messages 101 and 103; errors are turned into message 107 and
     * also clear the listening flag.
     */
    public final class EventListenerImpl implements RecogEventListener {
        private IRecognitionListener listener;
        private RecognitionTaskRef taskRef;
        private SpeechRecognizerImpl outer = SpeechRecognizerImpl.this;

        public EventListenerImpl(IRecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginOfSpeech() {
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    101, taskRef, listener);
                outer.messageLoop.post(msg);
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    103, taskRef, listener);
                outer.messageLoop.post(msg);
            }
        }

        public final void setTaskRef(RecognitionTaskRef ref) {
            taskRef = ref;
        }

        @Override
        public final void onError(int error) {
            // The incoming error value is ignored: code 3 is always posted and reported, whatever
            // the task passed.
            if (outer.messageLoop != null) {
                RecognitionMessage msg = new RecognitionMessage(
                    107, 3,
                    taskRef, listener);
                outer.messageLoop.post(msg);
            }
            // report statistic info
            statsReporter.report(System.currentTimeMillis(), 3, 0, 0, "");
            outer.listening = false;
        }

    }

    /**
     * Turns result Bundles into RecognitionResult lists; final results also end the task's
     * listening state, partial ones do not.
     */
    public final class ResultListenerImpl implements ResultCallback {
        private IRecognitionListener listener;
        private RecognitionTaskRef taskRef;
        private SpeechRecognizerImpl outer = SpeechRecognizerImpl.this;

        public ResultListenerImpl(IRecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onResults(Bundle bundle) {
            // Bundle.getBoolean returns false for a missing key, so ordinary (not long-speech)
            // mode is the default.
            boolean isLongSpeech = outer.recognizerParams.getBoolean("enable_long_speech");
            if (outer.messageLoop != null) {
                // Final parsing drops items with negative cmdId and, outside voice-calculator
                // mode, rejects the whole bundle when the first confidence score is negative.
                List<RecognitionResult> results = parseResults(bundle, true);

                if(results.size() > 0) {
                    // A non-empty list posts message 106 in ordinary mode and 105 in long-speech
                    // mode.
                    int msgId = 106;
                    if (isLongSpeech) {
                        msgId = 105;
                    }
                    RecognitionMessage msg = new RecognitionMessage(msgId, results, taskRef, listener);
                    // Statistics use only the first result: cmdId divided by 100 and the cmdId
                    // itself, so cmdId 623 reports 6 and 623, plus its joined text.
                    outer.messageLoop.post(msg);
                    // report statistic info
                    statsReporter.report(System.currentTimeMillis(), 0, results.get(0).cmdId / 100, results.get(0).cmdId, results.get(0).originalResult);
                } else if (!isLongSpeech) {
                    // no match result
                    RecognitionMessage msg = new RecognitionMessage(
                        107, 6,
                        taskRef, listener);
                    // An empty final list becomes message 107 with code 6 only in ordinary mode;
                    // in long-speech mode nothing is posted, but listening is still cleared below.
                    outer.messageLoop.post(msg);
                    // report statistic info
                    statsReporter.report(System.currentTimeMillis(), 6, 0, 0, "");
                }
            }
            // Runs for every final callback, even when the loop is gone and nothing was posted.
            outer.listening = false;
        }

        @Override
        public final void onPartialResults(Bundle bundle) {
            if (outer.messageLoop != null) {
                // Partial results are posted as message 104 only when at least one item parsed;
                // empty partials are dropped and listening is left set.
                List<RecognitionResult> results = parseResults(bundle, false);

                if(results.size() > 0) {
                    RecognitionMessage msg = new RecognitionMessage(104, results, taskRef, listener);
                    outer.messageLoop.post(msg);
                }
            }
        }

        public final void setTaskRef(RecognitionTaskRef ref) {
            taskRef = ref;
        }

        /**
         * Returns a new list, empty when the bundle is null, the result strings are missing, or
         * the score check rejects the bundle; string i is paired with scores[i] when that index
         * exists.
         */
        private List<RecognitionResult> parseResults(Bundle bundle, boolean isFinal) {
            List<RecognitionResult> parsedResults = new ArrayList<RecognitionResult>();
            if (bundle == null) {
                return parsedResults;
            }
            float[] scores = bundle.getFloatArray("confidence_scores");
            // This check applies only to final results outside voice-calculator mode, and one
            // negative first score rejects every string in the bundle, not just the first.
            if (!outer.recognizerParams.getBoolean("is_voice_calculator") && isFinal) {
                if (scores != null && scores.length > 0 && scores[0] < 0) {
                    DebugLog.log("RecognizerImpl", "parse scores[0]: " + scores[0]);
                    return parsedResults;
                }
            }
            ArrayList<String> results = bundle.getStringArrayList("results_recognition");
            if (results == null) {
                return parsedResults;
            }
            // results item example: "500 爱立信的 sil 爱立信的 sil 王菲的 sil"
            for (int i = 0; i < results.size(); i++) {
                String result = results.get(i);
                DebugLog.log("RecognizerImpl", "parsing: " + result);
                if (result == null) {
                    continue;
                }
                // For "600 a,b sil x sil y sil" this gives "600 a,b ", " x ", " y ", because
                // String.split drops the trailing empty piece; a string with no "sil", or with
                // nothing after its only "sil" such as "500 sil", yields one piece and is skipped.
                String[] items = result.split("sil");
                DebugLog.log("RecognizerImpl", "items.length: " + items.length);
                if (items.length <= 1) {
                    continue;
                }

                RecognitionResult item = new RecognitionResult();
                // update scores
                if (scores != null && i < scores.length) {
                    // Scores are matched by index, so a shorter scores array leaves
                    // confidenceScore unset for later items.
                    item.confidenceScore = scores[i];
                }
                // semantic part: "500" or "600 爱立信的"
                parseSemantic(items[0].trim(), item);
                // item part: "爱立信的"
                parseItems(items, 1, item);

                // Final results keep only cmdId >= 0. Partial results keep any item with text,
                // raising any cmdId below -1 to -1, so -5 becomes -1 while -1 and 0 stay as they
                // are.
                if (isFinal) {
                    if (item.cmdId >= 0) {
                        parsedResults.add(item);
                    }
                } else {
                    if (!TextUtils.isEmpty(item.originalResult)) {
                        if (item.cmdId < -1) {
                            item.cmdId = -1; // Partial Result
                        }
                        parsedResults.add(item);
                    }
                }
            }
            return parsedResults;
        }

        /**
         * Concatenates every non-empty trimmed piece after the head with no separator. For
         * example, "a sil b sil" gives "ab".
         */
        private static void parseItems(String[] items, int startIndex, RecognitionResult item) {
            // item part: "爱立信的"
            for (int j = startIndex; j < items.length; j++) {
                String converterResult = items[j].trim();
                if (!TextUtils.isEmpty(converterResult)) {
                    DebugLog.log("RecognizerImpl", "parsing item: " + converterResult);
                    // The first piece is assigned rather than appended, because concatenating onto
                    // a null field would prefix the text with "null".
                    if (item.originalResult != null) {
                        item.originalResult += converterResult;
                    } else {
                        item.originalResult = converterResult;
                    }
                }
            }
        }

        /**
         * Splits the head on single spaces: the first token becomes cmdId, the second is a
         * comma-separated slot list, and further tokens are ignored. For "600 a,,b" this gives
         * cmdId 600 and slots [a, b]; for "600  a" the second token is empty, so no slots are set.
         */
        private static void parseSemantic(String semanticStr, RecognitionResult item) {
            // semantic part: "500" or "600 爱立信的"
            String[] semantic = semanticStr.split(" ");
            DebugLog.log("RecognizerImpl", "semantic.length: " + semantic.length);
            if (semantic.length == 1) {
                try {
                    // On a non-numeric token the error is only logged and cmdId keeps whatever
                    // value the RecognitionResult already held.
                    item.cmdId = Integer.parseInt(semantic[0]);
                    DebugLog.log("RecognizerImpl", "parsing1 result.cmdId: " + item.cmdId);
                } catch (NumberFormatException e) {
                    DebugLog.error("RecognizerImpl", "e " + e);
                }
            } else if (semantic.length >= 2){
                try {
                    item.cmdId = Integer.parseInt(semantic[0]);
                    DebugLog.log("RecognizerImpl", "parsing2 result.cmdId: " + item.cmdId);
                } catch (NumberFormatException e) {
                    DebugLog.error("RecognizerImpl", "e " + e);
                }
                // parse slot data
                String[] slotDatas = semantic[1].split(",");
                List<String> slotDataSet = new ArrayList<String>();
                for (int k = 0; k < slotDatas.length; k++) {
                    String slotData = slotDatas[k].trim();
                    if (!TextUtils.isEmpty(slotData)) {
                        DebugLog.log("RecognizerImpl", "parsing slot: " + slotData);
                        slotDataSet.add(slotData);
                    }
                }
                // slotDatas is set only when at least one non-empty slot survives, so "600 ,"
                // leaves it untouched rather than assigning an empty list.
                if(slotDataSet.size() > 0) {
                    item.slotDatas = slotDataSet;
                }
            }
        }

    }

    /**
     * Asks the task to stop and clears listening at once without waiting for it to finish, unlike
     * cancel; the task reference is kept.
     */
    public final synchronized void stopListening() {
        DebugLog.log("RecognizerImpl", "stopListening");
        if (recognitionTask != null) {
            recognitionTask.stop();
        }
        listening = false;
    }


    /**
     * Checks run in a fixed order, and each failure calls the listener directly on the caller's
     * thread and returns without changing state: missing language pack 8, null source 1, no
     * resource manager or params 2, empty scenario 2, task already running 4.
     */
    public final synchronized void startListening(IAudioSource source, IRecognitionListener listener, Bundle recogParams) {
        DebugLog.log("RecognizerImpl", "startListening");
        // The language pack is looked up only when params exist and carry no explicit resource
        // path; when no language extra is given, the default tag is used.
        if (recogParams != null && TextUtils.isEmpty(recogParams.getString("com.baidu.easr.RECOG_RES_PATH"))) {
            String language = recogParams.getString("android.speech.extra.LANGUAGE");
            if (TextUtils.isEmpty(language)) {
                language = "cmn-Hans-CN";
            }
            LanguagePack lan = LanguagePackManager.getInstance(context).getPack(language);
            if (lan == null || lan.getPath() == null) {
                if (listener != null) {
                    // Language pack not available
                    listener.onError(8);
                }
                return;
            }
        }
        if (source == null) {
            if (listener != null) {
                // Invalid args
                listener.onError(1);
            }
            return;
        }
        // After destroy resourceManager is null, so a later call with a valid source ends here
        // with code 2.
        if (this.resourceManager == null || recogParams == null) {
            if (listener != null) {
                // Invalid args
                listener.onError(2);
            }
            return;
        }
        int[] scenario = recogParams.getIntArray("scenario");
        if (scenario == null || scenario.length == 0) {
            if (listener != null) {
                // Invalid args
                listener.onError(2);
            }
            return;
        }
        // The busy check comes after argument checks, so a busy recognizer given bad arguments
        // reports the argument error instead of 4.
        if (listening) {
            if (listener != null) {
                // Another task is running
                listener.onError(4);
            }
            return;
        }
        // Stored only once the call is accepted, so a rejected call leaves the running task's
        // parameters in place for its result parsing.
        this.recognizerParams = recogParams;

        TaskListenerImpl taskListener = new TaskListenerImpl(listener);
        ErrorListenerImpl errorListener = new ErrorListenerImpl(listener);
        StateListenerImpl stateListener = new StateListenerImpl(listener);
        EventListenerImpl eventListener = new EventListenerImpl(listener);
        ResultListenerImpl resultListener = new ResultListenerImpl(listener);
        recognitionTask = new RecognitionTask(
            executor,
            source,
            resourceManager,
            recogParams,
            taskListener,
            errorListener,
            stateListener,
            eventListener,
            resultListener);
        // Refs are set before the task is submitted, so every callback it makes already carries
        // the task ref.
        taskListener.setTaskRef(recognitionTask);
        errorListener.setTaskRef(recognitionTask);
        stateListener.setTaskRef(recognitionTask);
        eventListener.setTaskRef(recognitionTask);
        resultListener.setTaskRef(recognitionTask);

        executor.execute(recognitionTask);
        listening = true;
    }

    /**
     * Derives three keys from the command, e.g. "call" gives "call:c_a", "call:c_b" and
     * "call:c_c".
     */
    public final void addSlotConfig(String command) {
        SlotDataManager.SlotConfig config = new SlotDataManager.SlotConfig(
            command + ":c_a",
            command + ":c_b",
            command + ":c_c");
        slotDataManager.addSlotConfig(config);
    }

    /**
     * Flags the task as canceled and polls isFinished every 50 ms while holding the lock, so the
     * caller blocks and no startListening can run until the task ends. An interrupt is printed and
     * polling goes on.
     */
    public final synchronized void cancel() {
        DebugLog.log("RecognizerImpl", "cancel");
        if (recognitionTask != null) {
            recognitionTask.setCanceled(true);
            while (!recognitionTask.isFinished()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recognitionTask = null;
            DebugLog.log("RecognizerImpl", "finish cancel");
        }
        listening = false;
    }

    /**
     * Tears down in order: the task first, since it uses the pool and resource manager, then the
     * loop, which is nulled so late adapter callbacks skip their posts. Then the managers and
     * statistics reporter are released, and the pool is shut down so it accepts no new tasks. The
     * instance cannot be restarted afterwards.
     */
    public final synchronized void destroy() {
        DebugLog.log("RecognizerImpl", "destroy");
        if (recognitionTask != null) {
            recognitionTask.setCanceled(true);
            while (!recognitionTask.isFinished()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recognitionTask = null;
        }
        if (messageLoop != null) {
            messageLoop.setStopped(true);
            messageLoop = null;
        }
        if (resourceManager != null) {
            resourceManager.release();
            resourceManager = null;
        }
        if (slotDataManager != null) {
            slotDataManager.release();
            slotDataManager = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (statsReporter != null) {
            statsReporter.release();
            statsReporter = null;
        }
        listening = false;
    }

}
