/*
 * Checks the manager's ties to the rest of the SDK: one base URL becoming each client's endpoint,
 * the service's first check with its feedback post, and the running-package test reading the top
 * task. OtaTestSupport's setup has already pointed every client at the mock server and put this
 * app on top.
 */
package com.taldetec.jimi.otasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.taldetec.jimi.otasdk.crash.CrashManager;
import com.taldetec.jimi.otasdk.feedback.FeedbackManager;
import com.taldetec.jimi.otasdk.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest extends OtaTestSupport {
    @Test
    public void setUrlPointsEachClientAtItsPath() {
        // Only the derived strings are compared here.
        OtaManager.getInstance().setUrl("http://127.0.0.1:1/ota");

        assertEquals("http://127.0.0.1:1/ota/check", UpdateManager.getInstance().getUrl());
        assertEquals("http://127.0.0.1:1/ota/feedback", FeedbackManager.getInstance().getUrl());
        assertEquals("http://127.0.0.1:1/ota/login", FeedbackManager.getInstance().getLoginUrl());
        assertEquals("http://127.0.0.1:1/ota/uploadCrash", CrashManager.getInstance().getUrl());
    }

    @Test
    public void startServiceRunsTheFirstCheck() throws Exception {
        // The answers are queued in order: first the check reply with no new version, then the
        // reply to the feedback post the SDK sends after it. take asserts that the requests arrive
        // in that same order.
        server.enqueue(json("{\"code\":0,\"data\":[{\"haveNewVersion\":false}]}"));
        server.enqueue(json("{\"code\":0}"));

        UpdateManager.startService();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);

        take(server, "/apiv1/app/check");
        take(server, "/apiv1/app/feedback");
    }

    @Test
    public void isCurrentPackageRunningAnswersFromTopTask() {
        assertTrue(OtaManager.isCurrentPackageRunning());

        // Replacing the single running task with another package flips the answer.
        setTopTask(app, "com.other.app");
        assertFalse(OtaManager.isCurrentPackageRunning());
    }
}
