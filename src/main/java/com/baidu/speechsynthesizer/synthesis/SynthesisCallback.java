/*
 * Implemented by the application to drive segmented synthesis: it chooses each next segment index,
 * receives the request Handler and gets each response.
 */
package com.baidu.speechsynthesizer.synthesis;

import android.os.Handler;

import java.util.Set;

/**
 * 合成请求的回调，由应用实现
 */
public interface SynthesisCallback {

    /**
     * @param pendingIds 已发出、尚未得到应答的序号
     * @return 下一个要请求的序号，从1开始
     */
    Integer nextIndex(Set<Integer> pendingIds);

    String getSn();

    /**
     * 请求线程的Handler，向它发送消息1即请求下一段
     */
    void setHandler(Handler handler);

    void onResponse(SynthesisResponse response);
}
