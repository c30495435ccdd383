/*
 * Sends text-to-speech requests over HTTP from a dedicated HandlerThread, one request per index.
 * The first dispatch call starts the thread, and its looper setup creates the handler, passes it
 * to the callback and queues the first request. Later dispatch calls post message 1 to send the
 * next index. Message 1 builds and starts a RequestTask, message 2 handles a parsed response and
 * message 3 a failed request, while pendingIds tracks the indices that have been sent but not yet
 * answered. reset clears the text and the ids and cancels every task.
 */
package com.baidu.speechsynthesizer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SynthesisParams;
import com.baidu.speechsynthesizer.synthesis.ErrorReporter;
import com.baidu.speechsynthesizer.synthesis.SynthesisCallback;
import com.baidu.speechsynthesizer.synthesis.SynthesisResponse;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.DeviceIdUtil;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SynthesisRequester {

    private Context context;
    private SynthesisParams params;
    private SynthesisCallback callback;
    private ErrorReporter errorReporter;

    private String text;
    private Handler handler;
    private DispatcherThread dispatcherThread;
    private ArrayList<RequestTask> tasks;
    private Set<Integer> pendingIds;

    public SynthesisRequester(Context context, SynthesisParams params, SynthesisCallback callback, ErrorReporter errorReporter) {
        this.context = context;
        this.params = params;
        this.callback = callback;
        this.errorReporter = errorReporter;
        reset();
    }

    @SuppressLint("NewApi")
    public void reset() {
        text = "";
        if (pendingIds == null) {
            pendingIds = new TreeSet<Integer>();
        } else {
            pendingIds.clear();
        }
        if (tasks == null) {
            tasks = new ArrayList<RequestTask>();
        } else {
            cancelAll();
            tasks.clear();
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void dispatch() {
        // The first call only starts the thread; onLooperPrepared queues the initial request, so
        // nothing is posted here.
        if (dispatcherThread == null) {
            dispatcherThread = new DispatcherThread("RequestDispatcherThread");
            dispatcherThread.start();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    public void cancelAll() {
        for (RequestTask task : tasks) {
            task.cancel();
        }
    }

    private HttpEntity buildRequestEntity(int index, String sn) {
        UrlEncodedFormEntity entity = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sn", sn));
        params.add(new BasicNameValuePair("idx", String.valueOf(index)));

        String charset;
        // cod selects the form and text encoding: "0" gives gb18030, "1" gives big5, and any other
        // value gives utf-8.
        String cod = this.params.getParamMap().get("cod");
        if (cod.equals("0")) {
            charset = "gb18030";
        } else if (cod.equals("1")) {
            charset = "big5";
        } else {
            charset = "utf-8";
        }

        // Only index 1 carries the text, client id, version and common parameters; every other
        // index sends just sn and idx.
        if (index == 1) {
            try {
                params.add(new BasicNameValuePair("tex", URLEncoder.encode(this.text, charset)));
            } catch (UnsupportedEncodingException e) {
                errorReporter.reportError(callback, 1006);
                e.printStackTrace();
                return entity;
            }
            params.add(new BasicNameValuePair("ctp", "10"));// 固定参数
            params.add(new BasicNameValuePair("cuid", DeviceIdUtil.getCuid(context)));
            params.add(new BasicNameValuePair("ver", "A1.1.2-15081+"));
            params.addAll(buildCommonParams(this.params.getParamMap()));
        }

        StringBuffer urlRepresentation = new StringBuffer();
        // The log string is built only at log level 1 or higher; below that an empty string is
        // logged.
        if (SpeechLogger.getLogLevel() >= 1) {
            for (NameValuePair pair : params) {
                urlRepresentation.append(pair.getName());
                urlRepresentation.append("=");
                // 令牌不写入日志
                urlRepresentation.append("tok".equals(pair.getName()) ? "***" : pair.getValue());
                urlRepresentation.append(",");
            }
        }
        SpeechLogger.logI("request params: " + urlRepresentation);

        // If the charset is unsupported, the exception is printed and null is returned, which
        // makes message 1 skip the request.
        try {
            entity = new UrlEncodedFormEntity(params, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    private List<NameValuePair> buildCommonParams(Map<String, String> map) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A token is added only when the map has no "pdt" key. Every map entry is appended
        // afterwards, so a "tok" key already in the map is sent as well.
        if (!map.containsKey("pdt")) {
            pairs.add(new BasicNameValuePair("tok", TokenManager.getInstance(context).getToken()));
        }
        for (String key : map.keySet()) {
            pairs.add(new BasicNameValuePair(key, map.get(key)));
        }
        return pairs;
    }

    private class DispatcherThread extends HandlerThread {

        public DispatcherThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper()) {

                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1:
                        Integer id = callback.nextIndex(pendingIds);
                        HttpEntity entity = buildRequestEntity(id.intValue(), callback.getSn());
                        if (entity != null) {
                            RequestTask task = new RequestTask(context, id, entity, handler);
                            task.start();
                            tasks.add(task);
                            // The id is recorded as pending only after its task starts; a null
                            // entity leaves no task and no pending id.
                            pendingIds.add(id);
                        }
                        break;
                    case 2:
                        SynthesisResponse response = (SynthesisResponse) msg.obj;
                        if (response.errNo != 0) {
                            // Server error numbers are offset by 4000 before reporting, so errNo 3
                            // becomes 4003, and that index stays in pendingIds.
                            int errno = response.errNo + 4000;
                            errorReporter.reportError(callback, errno);
                            SpeechLogger.logI("get response, err_no: " + response.errNo + ", error_msg: " + response.errMsg);
                        } else {
                            int idx = response.index;
                            // A negative index is removed by its absolute value, so -3 removes 3
                            // from the pending set.
                            pendingIds.remove(Math.abs(idx));
                            callback.onResponse(response);
                            SpeechLogger.logI("get response, sn: " + response.sn + ", idx: " + response.index + ", err_no: "
                                    + response.errNo + ", progress: " + response.progress);
                        }
                        break;
                    case 3:
                        // msg.obj is taken as the failed id to drop from pendingIds, and arg1 as
                        // the error code to report.
                        pendingIds.remove(msg.obj);
                        errorReporter.reportError(callback, msg.arg1);
                        break;
                    }
                }
            };
            // The callback receives the handler only here, once the looper exists, and message 1
            // then sends the first request.
            callback.setHandler(handler);
            handler.sendEmptyMessage(1);
        }
    }

}
