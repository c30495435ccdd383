/*
 * Runs listener callbacks on one daemon thread in the order they were posted. Producers call post
 * from any thread, and run takes each message off the unbounded queue and hands it to
 * handleMessage, which subclasses override to map codes onto their listener type. setStopped(true)
 * interrupts a blocked take, so the loop exits and drops any queued messages.
 */
package com.baidu.android.speech.asr.wakeup;

import com.baidu.android.speech.asr.IRecognitionListener;
import com.baidu.android.speech.asr.RecognitionResult;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息循环线程：按投递顺序把消息交给监听者，setStopped(true)后丢弃未处理的消息并退出
 */
public class MessageLoop extends Thread {
    private final LinkedBlockingQueue<RecognitionMessage> queue = new LinkedBlockingQueue<RecognitionMessage>();
    private volatile boolean stopped = false;

    public MessageLoop() {
        super("MessageLoop");
        setDaemon(true);
    }

    public final void post(RecognitionMessage msg) {
        // offer on an unbounded queue never blocks, so posting from audio threads cannot stall
        // them.
        queue.offer(msg);
    }

    public final void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped) {
            interrupt();
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                RecognitionMessage msg = queue.take();
                // Checking stopped again drops a message taken just as the loop was being stopped;
                // messages without a listener are skipped.
                if (msg.listener != null && !stopped) {
                    handleMessage(msg);
                }
            } catch (InterruptedException e) {
                // 由setStopped唤醒
            }
        }
    }

    /**
     * 命令词识别的消息
     */
    @SuppressWarnings("unchecked")
    protected void handleMessage(RecognitionMessage msg) {
        IRecognitionListener listener = (IRecognitionListener) msg.listener;
        switch (msg.what) {
        case 100:
            listener.onReadyForSpeech();
            break;
        case 101:
            listener.onBeginningOfSpeech();
            break;
        case 103:
            listener.onEndOfSpeech();
            break;
        case 104:
            listener.onPartialResults((List<RecognitionResult>) msg.data);
            break;
        case 105:
        case 106:
            listener.onResults((List<RecognitionResult>) msg.data);
            break;
        case 102:
        case 107:
            listener.onError((Integer) msg.data);
            break;
        case 108:
            listener.onAudioFrame((AudioFrame) msg.data);
            break;
        }
    }
}
