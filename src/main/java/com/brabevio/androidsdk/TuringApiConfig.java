/*
 * Holds the API key and obtains a user id. init gathers the device model, operator and OS version,
 * builds a query URL and starts an HttpRequestTask with this object as its watcher. When the JSON
 * reply has ret 0, the id is kept in memory and written to uid.txt in the storage folder, and the
 * outcome is posted through ConfigHandler so the InitListener runs on that handler's thread.
 * getTuring_userid later prefers the in-memory id and falls back to the file.
 */
package com.brabevio.androidsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brabevio.androidsdk.constant.Constant;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图灵机器人API的配置类<br>
 * 可设置的参数：图灵程序接口（API）KEY值，用户ID（userId）通过 init 获取<br>
 * 
 */

public class TuringApiConfig implements HttpRequestWatcher {
	private String apiKey;
	private String userId;
	private String requestUrl = Constant.request_userid_url;
	/**
	 * Created along with the object, so it binds to the constructing thread's Looper and listener
	 * callbacks run there.
	 */
	private Handler handler = new ConfigHandler(this);
	private Context context;
	private String networkOperator;
	private String deviceModel;
	private String osVersion;
	public static String strTulingFileDir = "";
	/**
	 * Set by init and read by ConfigHandler when a result message arrives.
	 */
	InitListener initListener;

	static {
		// 初始化应用程序的文件存储目录
		strTulingFileDir = Environment.getExternalStorageDirectory()
				+ File.separator + "Turing";
		// The folder path is set even when storage is unmounted; only the directory creation is
		// skipped.
		if (FileUtils.isExternalStorageMounted()) {
			File data_dir = new File(strTulingFileDir);
			if (!data_dir.exists()) {
				data_dir.mkdirs();
			}
		}
	}

	/**
	 * API请求配置
	 * 
	 * @param ctx
	 *            上下文
	 * @param apiKey
	 *            图灵程序接口（API）KEY值
	 */
	public TuringApiConfig(Context ctx, String apiKey) {
		this.apiKey = apiKey;
		context = ctx;

	}

	/**
	 * 获取用户手机的基本信息（型号、运营商、系统版本）
	 */
	public void gerUserPhoneInformation() {
		deviceModel = Build.MODEL;
		networkOperator = getInfoOfNetworkOperator();
		osVersion = Build.VERSION.RELEASE;
		Log.d("手机测试", "手机型号" + deviceModel + "网络运营商" + networkOperator
				+ "版本号" + osVersion);

	}

	/**
	 * 获取手机运营商的信息
	 * 
	 */
	public String getInfoOfNetworkOperator() {
		String providersName = null;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = telephonyManager.getSubscriberId();
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				providersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				providersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				providersName = "中国电信";
			}
		}
		// A null subscriber id or an unmatched prefix yields the fixed failure text, so callers
		// never receive null.
		if (providersName == null) {
			providersName = "获取失败";
		}
		return providersName;
	}

	/**
	 * 获取API KEY
	 * 
	 * @return api key
	 */
	public String getTuring_apikey() {
		return apiKey;
	}

	/**
	 * 获取用户Id
	 * 
	 * @return 用户Id
	 */
	public String getTuring_userid() {
		// init 得到的 userid 优先，存储不可用时文件为空
		String id = TextUtils.isEmpty(userId) ? FileUtils.readFile("uid.txt") : userId;
		String uidResult = id;
		// 如果是空的话，则返回一个空值
		if (TextUtils.isEmpty(id)) {
			// Besides returning an empty string, an empty id shows a short toast through the
			// stored context.
			Toast.makeText(context, "userid为空，请进行初始化", Toast.LENGTH_SHORT).show();
			uidResult = "";
		}
		return uidResult;
	}

	/**
	 * 设置 API KEY
	 * 
	 * @param apiKey
	 */
	public void setTuring_apikey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * 此函数用于初始化UserID图灵聊天的ID
	 */
	public void init(Context context, InitListener listener) {
		initListener = listener;
		/**
		 * 该函数用于获取用户手机的基本信息 用于向图灵机器人服务器发出数据请求时，携带参数的一个钱奏
		 */
		gerUserPhoneInformation();
		// Rebuilt from the base URL on every call, so repeated init calls do not stack parameters;
		// the key goes in as-is.
		requestUrl = Constant.request_userid_url + apiKey;

		requestUrl = requestUrl + "&imei=";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		// A null device id leaves the imei parameter present but empty.
		if (deviceId != null) {
			requestUrl += deviceId;
		}
		// 型号、运营商可含空格和中文，须编码后放入URL
		requestUrl = requestUrl + "&device_number=" + Uri.encode(deviceModel)
				+ "&network_operator=" + Uri.encode(networkOperator) + "&os_version="
				+ Uri.encode(osVersion);
		requestUrl += "&os=Android";
		// 日志中隐藏 API KEY
		String loggedUrl = (apiKey != null && apiKey.length() > 0) ? requestUrl
				.replace(apiKey, "***") : requestUrl;
		Log.d("获取userid携带数据", loggedUrl);
		HttpRequestTask task = new HttpRequestTask(this);
		// Three parameters send the task down its explicit GET branch; the null third value is
		// read only for POST.
		task.execute(requestUrl, "GET", null);
	}

	/**
	 * 请求成功回调
	 * 
	 * @param response
	 */
	@Override
	public void onSuceess(String response) {
		try {
			JSONObject json = new JSONObject(response);
			int ret = json.getInt("ret");

			Message msg = handler.obtainMessage();
			// Only ret 0 counts as success; a missing ret or userid throws JSONException and ends
			// up as message 1.
			if (ret == 0) {
				userId = json.getString("userid");
				// With storage unmounted, the id is still kept in memory; only the file copy is
				// skipped.
				if (FileUtils.isExternalStorageMounted()) {
					String filePath = strTulingFileDir
							+ File.separator + "uid.txt";
					File file = new File(filePath);
					FileOutputStream out = null;
					try {
						// Opening with append false truncates, so each successful init replaces
						// the stored id.
						out = new FileOutputStream(file, false);
						out.write(userId.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				msg.what = 0;
			} else {
				msg.what = 1;
			}
			msg.sendToTarget();

		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 请求失败回调
	 * 
	 * @param message
	 */
	@Override
	public void onError(String message) {
		// Every transport or HTTP failure maps to message 1, so the listener sees onFail without
		// the message text.
		handler.sendEmptyMessage(1);
	}
}
