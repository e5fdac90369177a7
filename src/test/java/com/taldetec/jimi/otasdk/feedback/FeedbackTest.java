package com.taldetec.jimi.otasdk.feedback;

import static com.taldetec.jimi.otasdk.OtaTestSupport.body;
import static com.taldetec.jimi.otasdk.OtaTestSupport.json;
import static com.taldetec.jimi.otasdk.OtaTestSupport.take;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.taldetec.jimi.otasdk.OtaTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.enqueue(json("{\"code\":0}"));
        OtaTestSupport.configure(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadStatusPostsDeviceStatus() throws Exception {
        FeedbackManager.getInstance().uploadStatus("battery=80");

        JSONObject status = body(take(server, "/apiv1/app/feedback"));
        assertEquals(1, status.getInt("type"));
        assertEquals("battery=80", status.getString("content"));
        assertEquals("Demo", status.getString("buildName"));
        assertEquals(Build.DEVICE, status.getString("terminalName"));
        assertEquals("1.0.3", status.getString("sdkVersion"));
        assertEquals(OtaTestSupport.API_TOKEN, status.getString("apiToken"));
    }

    @Test
    public void uploadLoginPostsToLogin() throws Exception {
        FeedbackManager.getInstance().uploadLogin("user=alice", 0);

        JSONObject login = body(take(server, "/apiv1/app/login"));
        assertEquals("user=alice", login.getString("content"));
        assertEquals(OtaTestSupport.DEVICE_SN, login.getString("deviceSn"));
    }

    @Test
    public void uploadUpdateResultNamesTheError() throws Exception {
        FeedbackManager.getInstance().uploadUpdateResult(1);

        JSONObject result = body(take(server, "/apiv1/app/feedback"));
        assertEquals(2, result.getInt("type"));
        assertEquals("updateErrorCode=1;updateErrorName=SUCCESS", result.getString("content"));
    }
}
