/*
 * Builds a base query URL from a config's key and user id once, at construction, then sends chat
 * requests through HttpRequestTask and delivers each result to the given watcher.
 */
package com.brabevio.androidsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 图灵客户端，利用TuringApiConfig中的配置进行API调用<br>
 * 
 */

public class TuringApiManager {
	private HttpRequestWatcher watcher;
	private String apiUrl = "https://www.tuling123.com/openapi/api?key=";

	/**
	 * 构造函数
	 * 
	 * @param config
	 *            图灵机器人API的配置
	 * @param watcher
	 *            图灵call back 接口
	 */
	public TuringApiManager(TuringApiConfig config, HttpRequestWatcher watcher) {
		if (config != null) {
			apiUrl += config.getTuring_apikey();
			// An empty id leaves out the userid parameter; the config's getter may also show a
			// toast in that case.
			String userId = config.getTuring_userid();
			if (userId != null && userId.length() > 0) {
				apiUrl += "&userid=" + userId;
			}
		}
		this.watcher = watcher;
	}

	/**
	 * 发送 cmd 指令请求（reqtype=1）
	 */
	public void requestSmartboyQuestion() {
		String par = "";
		try {
			par = URLEncoder.encode("cmd", "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpRequestTask task = new HttpRequestTask(watcher);
		String smartboyStrUrl = apiUrl + "&info=" + par;
		smartboyStrUrl += "&reqtype=1";

		// A single parameter routes the task through fetch, its plain GET path, with reqtype=1
		// added after the encoded command word.
		task.execute(smartboyStrUrl);

	}

	public void requestTuringAPI(String info) {
		try {
			// If encoding throws, info is appended to the URL unencoded.
			info = URLEncoder.encode(info, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpRequestTask task = new HttpRequestTask(watcher);
		String url = apiUrl + "&info=" + info;
		// Three parameters route the task through its explicit GET branch rather than fetch.
		task.execute(url, "GET", null);

	}
}
