/*
 * Stand-in for the sign-in (token) service: the service is not part of this project, so the token
 * is a fixed local value that lets requests be formed. The synthesis server's stub does not check it.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;

/**
 * 访问令牌
 */
public final class TokenManager {
    private static TokenManager instance;

    private TokenManager() {
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            // The context is not kept.
            instance = new TokenManager();
        }
        return instance;
    }

    public String getToken() {
        // The same fixed value goes to every caller, and nothing is fetched or cached.
        return "stand-in-token";
    }
}
