/*
 * Tests the three feedback posts. Each call sends one JSON body, which is read back and compared
 * with what OtaTestSupport configured. Type 1 marks a device status and type 2 an update result;
 * both use the feedback endpoint, while a login uses its own endpoint.
 */
package com.taldetec.jimi.otasdk.feedback;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.taldetec.jimi.otasdk.OtaTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends OtaTestSupport {
    @Before
    public void answerOk() {
        // Each test makes exactly one post, so one answer with code 0 is enough.
        server.enqueue(json("{\"code\":0}"));
    }

    @Test
    public void uploadStatusPostsDeviceStatus() throws Exception {
        FeedbackManager.getInstance().uploadStatus("battery=80");

        JSONObject status = body(take(server, "/apiv1/app/feedback"));
        assertEquals(1, status.getInt("type"));
        assertEquals("battery=80", status.getString("content"));
        // buildName comes from setAppName, terminalName from Build.DEVICE and apiToken from
        // playApp's meta-data, while sdkVersion is compared with a literal.
        assertEquals("Demo", status.getString("buildName"));
        assertEquals(Build.DEVICE, status.getString("terminalName"));
        assertEquals("1.0.3", status.getString("sdkVersion"));
        assertEquals(API_TOKEN, status.getString("apiToken"));
    }

    @Test
    public void uploadLoginPostsToLogin() throws Exception {
        FeedbackManager.getInstance().uploadLogin("user=alice", 0);

        JSONObject login = body(take(server, "/apiv1/app/login"));
        assertEquals("user=alice", login.getString("content"));
        // deviceSn is the serial set in configure.
        assertEquals(DEVICE_SN, login.getString("deviceSn"));
    }

    @Test
    public void uploadUpdateResultNamesTheError() throws Exception {
        FeedbackManager.getInstance().uploadUpdateResult(1);

        JSONObject result = body(take(server, "/apiv1/app/feedback"));
        assertEquals(2, result.getInt("type"));
        // The code is sent both as a number and as its name, in the same key=value;key=value form
        // that UpdateTest expects.
        assertEquals("updateErrorCode=1;updateErrorName=SUCCESS", result.getString("content"));
    }
}
