package com.baidu.android.speech.asr;

/**
 * 标记接口：实现此接口的类在混淆时保持原名
 */
public interface NoProGuard {
}
