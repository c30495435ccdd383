/*
 * Callbacks for command recognition, run on a message-loop thread. MessageLoop sends codes 102 and
 * 107 to onError, and codes 105 and 106 to onResults.
 */
package com.baidu.android.speech.asr;

import com.baidu.android.speech.asr.wakeup.AudioFrame;

import java.util.List;

/**
 * 命令词识别监听，由SpeechRecognizerImpl的消息循环回调
 */
public interface IRecognitionListener extends NoProGuard {

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResults(List<RecognitionResult> results);

    void onResults(List<RecognitionResult> results);

    /**
     * @param error 错误码，见SpeechRecognizerImpl
     */
    void onError(int error);

    void onAudioFrame(AudioFrame frame);
}
