/*
 * Runs one HTTP request on a background thread and reports the trimmed body or a failure to a
 * watcher, which is called on that same background thread, not the UI thread. The parameters
 * choose the route: a lone URL goes through fetch as a GET; otherwise the second parameter picks
 * GET or POST, and for POST a third gives the form body. Only status 200 counts as success, and
 * the returned string is the raw body, null for other statuses, or a fixed marker on IO failure.
 */
package com.brabevio.androidsdk;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步请求
 * 
 * 
 */
public final class HttpRequestTask extends AsyncTask<String, Integer, String> {
	private HttpRequestWatcher watcher;

	public HttpRequestTask(HttpRequestWatcher listener) {
		watcher = listener;
	}

	private static String readStream(InputStream is, int contentLen)
			throws IOException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		// contentLen only sizes the chunk buffer; the loop reads until end of stream, so a body
		// longer than 6000 chars is still read whole in several chunks.
		char[] rawBuffer = new char[contentLen];
		StringBuilder sb = new StringBuilder();
		for (int n = reader.read(rawBuffer); n != -1; n = reader.read(rawBuffer)) {
			sb.append(rawBuffer, 0, n);
		}
		return sb.toString();
	}

	private String fetch(String param) throws IOException {
		InputStream is = null;
		int len = 6000;
		String str = null;
		try {
			URL url = new URL(param);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			int response = conn.getResponseCode();
			// Any non-200 status reports the fixed failure text to the watcher and returns null.
			if (response == 200) {
				is = conn.getInputStream();
				str = readStream(is, len);
				watcher.onSuceess(str.trim());
			} else {
				watcher.onError("网络请求失败");
				is = null;
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return str;
	}

	private String performRequest(String... requestParams) {
		String rt = "";
		try {
			if (requestParams.length == 1) {
				// 仅有一个参数时，直接以GET方式请求
				String param = requestParams[0];
				rt = this.fetch(param);
			} else {
				String param = requestParams[0];
				String method = requestParams[1];
				byte[] data = null;
				URL url = new URL(param);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(15 * 1000);
				conn.setDoInput(true);
				// Any method string other than exactly GET is sent as a POST.
				if (method.equals("GET")) {
					conn.setRequestMethod("GET");
					conn.connect();
				} else {
					conn.setRequestMethod("POST");
					// 这里是有数据来临的情况，需要处理
					String requestBody = requestParams[2];
					// A null or empty body sends a POST with no payload and none of the headers
					// below.
					if (!TextUtils.isEmpty(requestBody)) {
						data = requestBody.getBytes();
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						conn.setRequestProperty("Accept", "application/json");
						conn.setRequestProperty("Authorization", "token");
						conn.setRequestProperty("encodeCharset", "UTF-8");
						// Headers must be set before connect, and the body is written to the
						// output stream only after it.
						conn.connect();
						DataOutputStream out = new DataOutputStream(
								conn.getOutputStream());
						out.write(data);
						out.flush();
						out.close();
					} else {
						conn.connect();
					}
				}
				// 如果成功连接上网络
				if (conn.getResponseCode() == 200) {
					// 表示操作成功
					InputStream is = conn.getInputStream();
					try {
						// 读取回应信息
						String str = readStream(is, 6000);
						rt = str;
						watcher.onSuceess(str.trim());
					} finally {
						is.close();
					}

				} else {
					watcher.onError("网络请求失败");
					rt = null;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
			// The caller gets this marker string, while the watcher gets the same failure text as
			// a non-200 status.
			rt = "URL CONNECT ERROR";
			watcher.onError("网络请求失败");
		}
		return rt;
	}

	@Override
	protected final String doInBackground(String... requestParams) {
		return performRequest(requestParams);
	}
}
