package com.brabevio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
// the JDK's own TLS talks to the stub server
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TuringApiTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    private final InitListener initListener = new InitListener() {
        public void onComplete() {
            add("complete");
        }

        public void onFail() {
            add(Looper.myLooper() == Looper.getMainLooper() ? "fail" : "fail off the main thread");
        }
    };

    private final HttpRequestWatcher watcher = new HttpRequestWatcher() {
        public void onSuceess(String response) {
            add(response);
        }

        public void onError(String message) {
            add("error");
        }
    };

    private synchronized void add(String event) {
        events.add(event);
    }

    /** Runs the main looper until an event came, then a little longer for any that follow. */
    private synchronized List<String> awaitEvents() throws InterruptedException {
        for (int i = 0; i < 400 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            wait(25);
        }
        wait(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<String>(events);
        events.clear();
        return seen;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startAsProxy();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(TuringApiConfig.strTulingFileDir).mkdirs();
        new File(TuringApiConfig.strTulingFileDir, "uid.txt").delete();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    @Test
    public void initStoresTheUserIdThatQuestionsCarry() throws Exception {
        TuringApiConfig config = new TuringApiConfig(app, KEY);
        config.init(app, initListener);
        assertEquals(Arrays.asList("complete"), awaitEvents());
        String userId = config.getTuring_userid();
        assertEquals(32, userId.length());
        assertEquals(userId, new TuringApiConfig(app, KEY).getTuring_userid());

        TuringApiManager manager = new TuringApiManager(config, watcher);
        manager.requestTuringAPI("天气");
        assertEquals(Arrays.asList("{\"code\":100000,\"text\":\"you said 天气 (2 chars), " + userId
                + "\",\"userid\":\"" + userId + "\"}"), awaitEvents());
        manager.requestSmartboyQuestion();
        assertTrue(awaitEvents().get(0).contains("command cmd for " + userId));
        // a reply longer than one read
        manager.requestTuringAPI(new String(new char[7000]).replace('\0', 'a'));
        assertTrue(awaitEvents().get(0).endsWith("(7000 chars), " + userId + "\",\"userid\":\"" + userId + "\"}"));
    }

    @Test
    public void initWithoutStorageKeepsTheUserId() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TuringApiConfig config = new TuringApiConfig(app, KEY);
        config.init(app, initListener);
        assertEquals(Arrays.asList("complete"), awaitEvents());
        assertEquals(32, config.getTuring_userid().length());
    }

    @Test
    public void failedInitReachesOnFailOnceOnTheMainThread() throws Exception {
        new TuringApiConfig(app, "").init(app, initListener);
        assertEquals(Arrays.asList("fail"), awaitEvents());
        assertEquals("", new TuringApiConfig(app, "").getTuring_userid());
        // a key that the server does not know
        new TuringApiConfig(app, "key-1").init(app, initListener);
        assertEquals(Arrays.asList("fail"), awaitEvents());

        String port = System.getProperty("https.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            new TuringApiConfig(app, KEY).init(app, initListener);
            assertEquals(Arrays.asList("fail"), awaitEvents());
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void refusedQuestionReachesOnError() throws Exception {
        new TuringApiManager(null, watcher).requestTuringAPI("");
        assertEquals(Arrays.asList("error"), awaitEvents());
    }
}
