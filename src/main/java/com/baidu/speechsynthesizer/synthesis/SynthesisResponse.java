/*
 * Holds the parsed fields of one server reply, which RequestTask fills from the JSON.
 */
package com.baidu.speechsynthesizer.synthesis;

/**
 * 服务器对一段文本的应答，最后一段的index为负数
 */
public class SynthesisResponse {
    public int errNo;
    public String errMsg;
    public int index;
    public String sn;
    public int progress;
}
