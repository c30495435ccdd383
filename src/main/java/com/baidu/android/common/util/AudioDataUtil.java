/*
 * Converts raw little-endian 16-bit PCM bytes into signed sample values.
 */
package com.baidu.android.common.util;

/**
 * 音频数据转换
 */
public final class AudioDataUtil {

    /**
     * 16位小端PCM字节转为采样值，末尾不足一个采样的字节被丢弃
     */
    public static short[] bytesToShorts(byte[] bytes, int count) {
        short[] shorts = new short[count / 2];
        for (int i = 0; i < shorts.length; i++) {
            // The low byte is masked to stay unsigned while the high byte keeps its sign, so 0x00,
            // 0x80 gives -32768.
            shorts[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return shorts;
    }
}
