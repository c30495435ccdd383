/*
 * Sends one synthesis request on its own thread and reports back through an Android Handler. The
 * thread posts the form entity, parses the JSON reply into a SynthesisResponse and sends it as
 * message 2. Any exception instead sends message 3, with the error code in arg1 and the request id
 * as payload. cancel only suppresses that message; the request itself still runs to the end.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.synthesis.SynthesisResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 一次合成请求：在自己的线程中POST表单，应答作为消息2、失败作为消息3交给handler
 */
public class RequestTask {
    /** 合成服务器 */
    public static final String SERVER_URL = "http://tts.speech-server.net/text2audio";
    /** 请求失败：网络不通、应答不是200或无法解析 */
    public static final int ERROR_REQUEST_FAILED = 1002;

    private final Integer id;
    private final HttpEntity entity;
    private final Handler handler;
    private volatile boolean canceled = false;

    public RequestTask(Context context, Integer id, HttpEntity entity, Handler handler) {
        this.id = id;
        this.entity = entity;
        this.handler = handler;
    }

    public void start() {
        new Thread("RequestTask-" + id) {
            @Override
            public void run() {
                Message msg;
                try {
                    // post runs before obtainMessage, so a thrown exception leaves msg unset and
                    // the catch builds the failure message instead.
                    msg = handler.obtainMessage(2, post());
                } catch (Exception e) {
                    SpeechLogger.logI("request " + id + " failed: " + e);
                    msg = handler.obtainMessage(3, ERROR_REQUEST_FAILED, 0, id);
                }
                // A cancel made any time before this check, even mid-request, keeps the message
                // from being sent.
                if (!canceled) {
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void cancel() {
        canceled = true;
    }

    private SynthesisResponse post() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The header is taken from the entity, so it matches however the entity encodes its body.
        conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try {
            OutputStream out = conn.getOutputStream();
            entity.writeTo(out);
            out.close();
            // Any status other than 200 becomes an exception, which start reports as failure code
            // 1002.
            if (conn.getResponseCode() != 200) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever the response header says. A missing err_no
            // throws, while the other fields default to an empty string or 0.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            SynthesisResponse response = new SynthesisResponse();
            response.errNo = json.getInt("err_no");
            response.errMsg = json.optString("err_msg");
            response.sn = json.optString("sn");
            response.index = json.optInt("idx");
            response.progress = json.optInt("percent");
            return response;
        } finally {
            // disconnect runs on success and failure alike, releasing the connection.
            conn.disconnect();
        }
    }
}
