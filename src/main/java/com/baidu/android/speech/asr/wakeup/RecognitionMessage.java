/*
 * Carries one callback event with its code, payload, originating task and listener. The public
 * constructors restrict the listener to the two listener interfaces, while the private one stores
 * it as Object for the loop to cast.
 */
package com.baidu.android.speech.asr.wakeup;

import com.baidu.android.speech.asr.IRecognitionListener;
import com.baidu.android.speech.asr.IWakeUpListener;

/**
 * 任务回调转成的消息，由消息循环交给监听者
 */
public final class RecognitionMessage {
    public final int what;
    public final Object data;
    public final RecognitionTaskRef taskRef;
    /** IWakeUpListener 或 IRecognitionListener */
    public final Object listener;

    public RecognitionMessage(int what, Object data, RecognitionTaskRef taskRef, IWakeUpListener listener) {
        // The Object cast selects the private constructor; without it, the call would resolve back
        // to this same constructor.
        this(what, data, taskRef, (Object) listener);
    }

    public RecognitionMessage(int what, Object data, RecognitionTaskRef taskRef, IRecognitionListener listener) {
        this(what, data, taskRef, (Object) listener);
    }

    public RecognitionMessage(int what, RecognitionTaskRef taskRef, IRecognitionListener listener) {
        this(what, null, taskRef, (Object) listener);
    }

    private RecognitionMessage(int what, Object data, RecognitionTaskRef taskRef, Object listener) {
        this.what = what;
        this.data = data;
        this.taskRef = taskRef;
        this.listener = listener;
    }
}
