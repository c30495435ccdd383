package com.brabevio.androidsdk;

/**
 * 网络请求监听
 * 
 * 
 */
public interface HttpRequestWatcher {
	/**
	 * 请求成功回调
	 * 
	 * @param response
	 */
	void onSuceess(String response);

	/**
	 * 请求失败回调
	 * 
	 * @param message
	 */
	void onError(String message);
}
