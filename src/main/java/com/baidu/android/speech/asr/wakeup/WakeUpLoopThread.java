/*
 * A message loop for wake-up listeners that maps codes 1 to 3 onto IWakeUpListener methods and
 * ignores any other code.
 */
package com.baidu.android.speech.asr.wakeup;

import com.baidu.android.speech.asr.IWakeUpListener;

/**
 * 唤醒的消息循环：1 出错，2 唤醒，3 音频数据帧
 */
public final class WakeUpLoopThread extends MessageLoop {

    @Override
    protected void handleMessage(RecognitionMessage msg) {
        IWakeUpListener listener = (IWakeUpListener) msg.listener;
        switch (msg.what) {
        case 1:
            // The payload must be an Integer for an error and a String for a wake-up, or the cast
            // throws on the loop thread.
            listener.onError((Integer) msg.data);
            break;
        case 2:
            listener.onWakeUp((String) msg.data);
            break;
        case 3:
            listener.onAudioFrame((AudioFrame) msg.data);
            break;
        }
    }
}
