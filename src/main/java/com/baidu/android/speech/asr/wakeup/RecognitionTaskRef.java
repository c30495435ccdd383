package com.baidu.android.speech.asr.wakeup;

/**
 * 从AudioSource中读取音频数据的接口
 */
public interface RecognitionTaskRef {

    /**
     * 读取数据的线程是否已经退出
     */
    boolean isFinished();
}
