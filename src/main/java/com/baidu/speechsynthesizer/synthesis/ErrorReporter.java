/*
 * Lets the application receive a synthesis error code together with the callback it concerns.
 */
package com.baidu.speechsynthesizer.synthesis;

/**
 * 合成错误的报告，由应用实现
 */
public interface ErrorReporter {
    void reportError(SynthesisCallback callback, int error);
}
