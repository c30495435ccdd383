package com.baidu.android.speech.asr.wakeup;

/**
 * 从AudioSource中读取音频数据的接口
 */
public interface AudioReader {

    /**
     * 读取数据的线程是否处于活动状态
     */
    boolean isActive();
}
