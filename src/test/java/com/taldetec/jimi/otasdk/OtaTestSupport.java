/*
 * Shared fixture for the SDK tests. Before each test it starts a fresh MockWebServer, fakes the
 * host app's meta-data, versionCode and top task, and points the OtaManager singleton at the
 * server's /apiv1/app base; after the test it stops the server. The static helpers queue and read
 * server traffic in order. advancePast bridges the SDK's handler thread and Robolectric's clock by
 * polling for a queued message before moving time.
 */
package com.taldetec.jimi.otasdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/* The host app's and the device's part in the tests, the OTA server, and waiting on the SDK's threads. */
public abstract class OtaTestSupport {
    public static final String API_TOKEN = "token-1";
    public static final String APP_KEY = "app-key-1";
    public static final String DEVICE_SN = "SN0001";

    /**
     * Responses are served in queue order, so tests enqueue answers in the order the SDK makes its
     * requests.
     */
    protected final MockWebServer server = new MockWebServer();
    protected Application app;

    @Before
    public void configure() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        playApp(app);
        OtaManager.getInstance().setContext(app);
        OtaManager.getInstance().setUrl(server.url("/apiv1/app").toString());
        OtaManager.getInstance().setDeviceSn(DEVICE_SN);
        OtaManager.getInstance().setAppName("Demo");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** What the app's manifest and the device give: meta-data, versionCode 1, this app on top. */
    public static void playApp(Context app) {
        // Edits the package info Robolectric holds in place, so the SDK's later lookups see
        // versionCode 1 and both keys; the check body echoes them as versionCode, apiToken and
        // appKey.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 1;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("JM_API_TOKEN", API_TOKEN);
        info.applicationInfo.metaData.putString("JM_APP_KEY", APP_KEY);
        setTopTask(app, app.getPackageName());
    }

    /**
     * Leaves exactly one running task, whose top activity belongs to the given package.
     */
    public static void setTopTask(Context app, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    public static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    public static RecordedRequest take(MockWebServer server, String path) throws InterruptedException {
        // Waits up to 10 seconds for the next request in arrival order. path is only a prefix
        // check and a label, so "/apk/x.apk?" also matches a request that carries a query.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request for " + path, request);
        assertTrue(request.getPath(), request.getPath().startsWith(path));
        return request;
    }

    public static JSONObject body(RecordedRequest request) throws Exception {
        // readUtf8 consumes the recorded body, so each request can be parsed only once.
        return new JSONObject(request.getBody().readUtf8());
    }

    /** Once the SDK's thread holds message what, moves Robolectric's clock and runs what is due. */
    public static void advancePast(int what, long seconds) throws InterruptedException {
        // The test must not move the clock before the SDK's thread has posted the message, or the
        // message would be scheduled from the later time. idle then runs everything due, so a
        // message delayed by 10 s runs after advancePast(what, 10).
        waitUntil("message " + what, () -> UpdateHandlerManager.getHandler().hasMessages(what));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(UpdateHandlerManager.getInstance().getThread().getLooper()).idle();
    }

    /** An uncaught exception on a thread of its own, as an app's crash. */
    public static void crashOnThread(String message) throws InterruptedException {
        // join returns after the default uncaught handler has run on that thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds of wall-clock time, polled every 20 ms; a condition that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
