/*
 * Tests the update cycle run by UpdateManager on the SDK's handler thread. A check request leads
 * either to a NO_NEW_VERSION report and a new check after the interval, or to an apk download, a
 * size check and a delayed silent install. Each outcome is posted to the feedback endpoint as a
 * type 2 result. The mock server's queue is filled in the exact order the SDK calls it, and
 * advancePast moves Robolectric's clock to run the delayed restart and install messages. Latches
 * count the listener's prepare and failure callbacks.
 */
package com.taldetec.jimi.otasdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.taldetec.jimi.otasdk.OtaTestSupport;
import com.taldetec.jimi.otasdk.UpdateHandlerManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends OtaTestSupport {
    private static final String NO_NEW_VERSION = "{\"code\":0,\"data\":[{\"haveNewVersion\":false}]}";

    private final CountDownLatch prepared = new CountDownLatch(1);
    private final CountDownLatch failed = new CountDownLatch(1);

    @Before
    public void listen() {
        // Matches the 30-second advances below that run the next MSG_UPDATE_START.
        UpdateManager.getInstance().setCheckInterval(30);
        UpdateManager.getInstance().setInstallListener(new UpdateListener.InstallListener() {
            @Override
            public void onPrepareInstall() {
                prepared.countDown();
            }

            @Override
            public void onInstallFailed() {
                failed.countDown();
            }
        });
    }

    /**
     * Offers versionCode 2, above playApp's 1, with a download URL on the same mock server, so the
     * apk request joins the same queue.
     */
    private String newVersion(String apkName) {
        return "{\"code\":0,\"data\":[{\"haveNewVersion\":true,\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"downloadURL\":\"" + server.url("/apk/" + apkName) + "\",\"updateDescription\":\"fixes\"}]}";
    }

    private void assertUpdateResult(String content) throws Exception {
        JSONObject feedback = body(take(server, "/apiv1/app/feedback"));
        assertEquals(2, feedback.getInt("type"));
        assertEquals(content, feedback.getString("content"));
    }

    @Test
    public void checkWithoutNewVersionReportsItAndChecksAgainAfterInterval() throws Exception {
        // Two rounds, each needing a check answer and then an answer to its result post.
        server.enqueue(json(NO_NEW_VERSION));
        server.enqueue(json("{\"code\":0}"));
        server.enqueue(json(NO_NEW_VERSION));
        server.enqueue(json("{\"code\":0}"));

        UpdateManager.getInstance().startNetworkUpdate(0);

        JSONObject check = body(take(server, "/apiv1/app/check"));
        assertEquals(API_TOKEN, check.getString("apiToken"));
        assertEquals(APP_KEY, check.getString("appKey"));
        assertEquals(DEVICE_SN, check.getString("deviceSn"));
        assertEquals(1, check.getInt("versionCode"));
        assertUpdateResult("updateErrorCode=4;updateErrorName=NO_NEW_VERSION");

        advancePast(UpdateHandlerManager.MSG_UPDATE_START, 30);
        take(server, "/apiv1/app/check");
        assertUpdateResult("updateErrorCode=4;updateErrorName=NO_NEW_VERSION");
    }

    @Test
    public void newVersionIsDownloadedThenInstalled() throws Exception {
        server.enqueue(json(newVersion("demo-2.apk")));
        // A zero-filled 1100 KiB body is over 1 MiB and so passes the size check. The next
        // feedback is the INSTALL result, which the third answer serves.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1100 * 1024])));
        server.enqueue(json("{\"code\":0}"));

        UpdateManager.getInstance().startNetworkUpdate(0);

        take(server, "/apiv1/app/check");
        // The recorded path includes the query, so it is resolved against the server to read the
        // three parameters appended to the download.
        HttpUrl download = server.url(take(server, "/apk/demo-2.apk?").getPath());
        assertEquals(API_TOKEN, download.queryParameter("apiToken"));
        assertEquals(APP_KEY, download.queryParameter("appKey"));
        assertEquals(DEVICE_SN, download.queryParameter("deviceSn"));
        assertTrue(prepared.await(10, TimeUnit.SECONDS));
        // The flag is set by the time the install is prepared and cleared after the install fails.
        assertTrue(UpdateManager.getInstance().getOpenAppAfterUpdateFlag());

        // no pm runs on a build machine: the silent install fails
        advancePast(UpdateHandlerManager.MSG_UPDATE_INSTALL, 10);
        assertUpdateResult("updateErrorCode=6;updateErrorName=INSTALL");
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertFalse(UpdateManager.getInstance().getOpenAppAfterUpdateFlag());
    }

    @Test
    public void apkUnderOneMebibyteIsRejected() throws Exception {
        server.enqueue(json(newVersion("small.apk")));
        // A 10-byte body fails the size check, so the run ends in APK_FILE and onPrepareInstall
        // never fires.
        server.enqueue(new MockResponse().setBody("not an apk"));
        server.enqueue(json("{\"code\":0}"));
        // a stopped SDK thread starts again, here with this test's app, which then holds the apk
        UpdateHandlerManager.getInstance().stopThread();

        UpdateManager.getInstance().startNetworkUpdate(0);

        take(server, "/apiv1/app/check");
        take(server, "/apk/small.apk");
        assertUpdateResult("updateErrorCode=8;updateErrorName=APK_FILE");
        assertEquals(1, prepared.getCount());
        // readable for the installer, writable by this app alone
        File apk = new File(app.getFilesDir(), "apk/small.apk");
        Set<PosixFilePermission> apkPermissions = Files.getPosixFilePermissions(apk.toPath());
        assertTrue(apkPermissions.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(apkPermissions.contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(apk.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void checkErrorsEndInTheirUpdateError() throws Exception {
        // a refused check (DOWNLOAD_UPDATE_INFO) is not reported; the next check follows
        server.enqueue(json("{\"code\":1,\"message\":\"unknown appKey\"}"));
        // Code 0 with data that is not an array ends the second round in PARSE_UPDATE_INFO, which
        // is reported.
        server.enqueue(json("{\"code\":0,\"data\":\"no array here\"}"));
        server.enqueue(json("{\"code\":0}"));
        server.enqueue(json(newVersion("x.apk").replace(server.url("/").toString(), "no scheme/")));
        server.enqueue(json("{\"code\":0}"));

        UpdateManager.getInstance().startNetworkUpdate(0);
        take(server, "/apiv1/app/check");

        advancePast(UpdateHandlerManager.MSG_UPDATE_START, 30);
        take(server, "/apiv1/app/check");
        assertUpdateResult("updateErrorCode=3;updateErrorName=PARSE_UPDATE_INFO");

        // a download URL that can't be requested ends the run too
        advancePast(UpdateHandlerManager.MSG_UPDATE_START, 30);
        take(server, "/apiv1/app/check");
        assertUpdateResult("updateErrorCode=5;updateErrorName=DOWNLOAD_APK");
    }
}
