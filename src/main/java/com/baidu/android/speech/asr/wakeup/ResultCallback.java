/*
 * Receives partial results repeatedly, then one final result, each packed in a Bundle.
 */
package com.baidu.android.speech.asr.wakeup;

import android.os.Bundle;

/**
 * 识别结果：Bundle中 "results_recognition" 为结果列表，"confidence_scores" 为对应的置信度
 */
public interface ResultCallback {
    void onResults(Bundle results);

    void onPartialResults(Bundle results);
}
