/*
 * Runs the SDK end to end under Robolectric against a live server whose base URL comes from the
 * ota.url system property. It configures the shared OtaManager, hooks crash capture, starts the
 * update service and waits for an install callback. It then sends a status and a login and finally
 * raises a crash. Results are printed with an "example:" prefix rather than asserted, so the run
 * only fails if a call throws.
 */
package com.taldetec.jimi.otasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taldetec.jimi.otasdk.crash.CrashManager;
import com.taldetec.jimi.otasdk.feedback.FeedbackManager;
import com.taldetec.jimi.otasdk.update.UpdateListener;
import com.taldetec.jimi.otasdk.update.UpdateManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The example: plays the host app against the OTA server named by -Dota.url (see the README). */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtaTestSupport.playApp(app);

        OtaManager.getInstance().setContext(app);
        OtaManager.getInstance().setUrl(System.getProperty("ota.url"));
        OtaManager.getInstance().setDeviceSn("SN-EXAMPLE-1");
        OtaManager.getInstance().setAppName("Example");
        CrashManager.getInstance().setIgnoreDefaultHandler(true); // this JVM has no default handler
        CrashManager.getInstance().register();

        // Bridges the SDK's thread and this one: onPrepareInstall counts down once the apk is
        // downloaded, and await gives up after 30 seconds.
        CountDownLatch prepared = new CountDownLatch(1);
        UpdateManager.getInstance().setInstallListener(new UpdateListener.InstallListener() {
            @Override
            public void onPrepareInstall() {
                System.out.println("example: apk downloaded, install in 10 s");
                prepared.countDown();
            }

            @Override
            public void onInstallFailed() {
                System.out.println("example: install failed");
            }
        });
        UpdateManager.startService();
        // startService only records the intent in Robolectric, so the service is built from it
        // here and given one start command.
        Intent intent = shadowOf(app).getNextStartedService();
        System.out.println("example: starting " + intent.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);

        if (prepared.await(30, TimeUnit.SECONDS)) {
            // The install waits as a delayed MSG_UPDATE_INSTALL, and moving the clock 10 seconds
            // runs it at once.
            OtaTestSupport.advancePast(UpdateHandlerManager.MSG_UPDATE_INSTALL, 10);
            System.out.println("example: install ran, open app after update: "
                    + UpdateManager.getInstance().getOpenAppAfterUpdateFlag());
        } else {
            System.out.println("example: no update was downloaded");
        }

        FeedbackManager.getInstance().uploadStatus("battery=80");
        FeedbackManager.getInstance().uploadLogin("user=example", 0);
        System.out.println("example: status and login sent");

        // CrashManager handles this uncaught exception, writing the log and posting it as
        // CrashTest checks; the printed name is the first slot.
        OtaTestSupport.crashOnThread("example crash");
        System.out.println("example: crash saved to " + app.getCacheDir() + "/Crash_00.txt");
        Thread.sleep(2000); // lets the last posts reach the server
    }
}
