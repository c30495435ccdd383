/*
 * Holds the asset path of a language pack; only code in this package can create one.
 */
package com.baidu.android.speech.asr.languagepack;

/**
 * 语言包：应用assets中的一个文件
 */
public final class LanguagePack {
    private final String path;

    LanguagePack(String path) {
        this.path = path;
    }

    /**
     * 语言包在assets中的路径
     */
    public String getPath() {
        return path;
    }
}
