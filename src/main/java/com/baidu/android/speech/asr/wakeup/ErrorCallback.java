/*
 * Reports an integer error code; several task callback interfaces here extend it.
 */
package com.baidu.android.speech.asr.wakeup;

public interface ErrorCallback {
    void onError(int error);
}
