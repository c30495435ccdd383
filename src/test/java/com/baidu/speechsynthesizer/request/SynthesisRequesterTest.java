package com.baidu.speechsynthesizer.request;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.baidu.speechsynthesizer.config.SynthesisParams;
import com.baidu.speechsynthesizer.synthesis.ErrorReporter;
import com.baidu.speechsynthesizer.synthesis.SynthesisCallback;
import com.baidu.speechsynthesizer.synthesis.SynthesisResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SynthesisRequesterTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** Asks for the indexes in turn, the next one once an answer came, until the last one. */
    private class App implements SynthesisCallback, ErrorReporter {
        private int next = 1;
        private Handler handler;

        public Integer nextIndex(Set<Integer> pendingIds) {
            return next++;
        }

        public String getSn() {
            return "sn-" + hashCode();
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void onResponse(SynthesisResponse response) {
            events.add(response.index + " " + response.progress);
            if (response.index > 0) {
                handler.sendEmptyMessage(1);
            }
        }

        public void reportError(SynthesisCallback callback, int error) {
            events.add("error " + error);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startAsProxy();
    }

    private void request(String text) {
        SynthesisParams params = new SynthesisParams();
        params.getParamMap().put("cod", "2");
        params.getParamMap().put("spd", "5");
        App app = new App();
        SynthesisRequester requester = new SynthesisRequester(RuntimeEnvironment.getApplication(), params, app, app);
        requester.setText(text);
        requester.dispatch();
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void textIsAnsweredSegmentBySegment() throws Exception {
        request("今天天气很好，我们去公园。好的！");
        assertEquals(Arrays.asList("1 33", "2 66", "-3 100"), Arrays.asList(next(), next(), next()));
    }

    @Test
    public void serverErrorIsReportedPlus4000() throws Exception {
        request("");
        assertEquals("error 4501", next());
    }

    @Test
    public void unreachableServerGivesTheTaskError() throws Exception {
        String port = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            request("你好");
            assertEquals("error " + RequestTask.ERROR_REQUEST_FAILED, next());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
