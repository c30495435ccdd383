/*
 * Locates language packs among the app's assets through one lazily created shared instance.
 */
package com.baidu.android.speech.asr.languagepack;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 查找应用assets中的语言包：languagepack/<语言>.pack
 */
public final class LanguagePackManager {
    private static LanguagePackManager instance;
    private final Context context;

    private LanguagePackManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the context it was
        // given.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static synchronized LanguagePackManager getInstance(Context context) {
        if (instance == null) {
            instance = new LanguagePackManager(context);
        }
        return instance;
    }

    /**
     * @return 语言包，没有该语言时为null
     */
    public LanguagePack getPack(String language) {
        String path = "languagepack/" + language + ".pack";
        try {
            // Opening and closing the asset only tests that it exists; a missing file throws
            // IOException and yields null.
            InputStream inputStream = context.getAssets().open(path);
            inputStream.close();
            return new LanguagePack(path);
        } catch (IOException e) {
            return null;
        }
    }
}
