package com.baidu.android.speech.asr;

import com.baidu.android.speech.asr.wakeup.AudioFrame;

/**
 * 唤醒监听，由WakeUpHelper2的消息循环回调
 */
public interface IWakeUpListener extends NoProGuard {

    /**
     * 唤醒成功
     *
     * @param cmdId 唤醒词的编号
     */
    void onWakeUp(String cmdId);

    /**
     * 出错
     *
     * @param error 错误码，见WakeUpHelper2
     */
    void onError(int error);

    /**
     * 收到一帧音频数据
     */
    void onAudioFrame(AudioFrame frame);
}
