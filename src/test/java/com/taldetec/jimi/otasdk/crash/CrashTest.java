/*
 * Tests crash capture. Each test installs CrashManager as the default uncaught handler, raises an
 * exception on its own thread and follows the log to the upload endpoint. The previous default
 * handler is put back afterwards. Log names are picked from write and read indexes kept in
 * AppManager, and a failed post is sent again by the periodic check.
 */
package com.taldetec.jimi.otasdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.taldetec.jimi.otasdk.OtaTestSupport;
import com.taldetec.jimi.otasdk.UpdateHandlerManager;
import com.taldetec.jimi.otasdk.utils.AppManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest extends OtaTestSupport {
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void register() {
        // Saved so that each test's handler is removed after it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashManager.getInstance().setIgnoreDefaultHandler(true);
        CrashManager.getInstance().register();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void crashIsWrittenAndPosted() throws Exception {
        server.enqueue(json("{\"code\":0}"));

        crashOnThread("boom");

        // The posted content must equal the file's text exactly, so the saved log is sent
        // unchanged.
        String content = body(take(server, "/apiv1/app/uploadCrash")).getString("content");
        assertTrue(content, content.contains("Message=boom"));
        File log = new File(app.getCacheDir(), "Crash_00.txt");
        assertEquals(new String(Files.readAllBytes(log.toPath())), content);
        // The index moves on the SDK's thread after the post, so it is polled.
        waitUntil("read index moves", () -> AppManager.getCrashReadIndex() == 0);
    }

    @Test
    public void failedPostIsCheckedAgainAndNamesGoRoundTenSlots() throws Exception {
        advancePast(UpdateHandlerManager.MSG_CRASH_CHECK_UPLOAD, 5); // register()'s own check: nothing to send yet
        // Both indexes at 9 mean nothing is pending; the next crash wraps round to slot 00, which
        // is why the content names Crash_00.txt.
        AppManager.setCrashWriteIndex(9);
        AppManager.setCrashReadIndex(9);
        // The first post gets HTTP 500, so the same file is posted again at the 60-second check
        // and answered with code 0.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(json("{\"code\":0}"));

        crashOnThread("again");

        String content = body(take(server, "/apiv1/app/uploadCrash")).getString("content");
        assertTrue(content, content.contains("LogFile=Crash_00.txt"));
        advancePast(UpdateHandlerManager.MSG_CRASH_CHECK_UPLOAD, 60);
        assertEquals(content, body(take(server, "/apiv1/app/uploadCrash")).getString("content"));
        waitUntil("read index moves", () -> AppManager.getCrashReadIndex() == 0);
    }
}
