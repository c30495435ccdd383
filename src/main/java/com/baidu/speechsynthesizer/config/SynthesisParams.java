/*
 * A mutable, insertion-ordered map of synthesis parameters that callers fill through getParamMap.
 */
package com.baidu.speechsynthesizer.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 合成参数，应用直接填写参数表，如 "cod" 指定文本的字符集
 */
public class SynthesisParams {
    private final Map<String, String> paramMap = new LinkedHashMap<String, String>();

    public Map<String, String> getParamMap() {
        return paramMap;
    }
}
