package com.brabevio.androidsdk;

/**
 * 初始化监听
 * 
 * 
 */
public interface InitListener {
	/**
	 * 初始化成功回调
	 * 
	 */
	void onComplete();

	/**
	 * 初始化失败回调
	 * 
	 */
	void onFail();
}
