/*
 * A plain data holder for one recognized command, whose public fields are set and read directly.
 */
package com.baidu.android.speech.asr;

import java.util.List;

/**
 * 一条识别结果
 */
public class RecognitionResult implements NoProGuard {
    /** 命令编号，场景号 × 100 起 */
    public int cmdId;
    public float confidenceScore;
    /** 识别出的文字 */
    public String originalResult;
    /** 命中的槽位数据 */
    public List<String> slotDatas;
}
