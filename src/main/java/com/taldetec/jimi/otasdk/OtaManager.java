/*
 * Holds process-wide SDK settings behind a lazily created singleton: a base server URL, plus
 * device serial, app name and context, which are passed on to AppManager. Setting the base URL
 * fans it out to the update, feedback and crash managers, so their endpoints follow a new base
 * only once setUrl is called.
 */
package com.taldetec.jimi.otasdk;

import android.content.Context;

import com.taldetec.jimi.otasdk.crash.CrashManager;
import com.taldetec.jimi.otasdk.feedback.FeedbackManager;
import com.taldetec.jimi.otasdk.update.UpdateManager;
import com.taldetec.jimi.otasdk.utils.AppManager;

public class OtaManager {
    public static final String TAG = OtaManager.class.getSimpleName();

    /**
     * Static, so every caller shares one base URL; it holds the configured default until setUrl
     * replaces it.
     */
    public static String mUrl = OtaConfig.OTA_URL;

    private volatile static OtaManager mOtaManager = null;

    private OtaManager() {

    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static OtaManager getInstance() {
        if (null == mOtaManager) {
            synchronized (OtaManager.class) {
                if (null == mOtaManager) {
                    mOtaManager = new OtaManager();
                }
            }
        }
        return mOtaManager;
    }

    /* SDK接口 */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        // Each endpoint is the base plus a fixed path, so a base of B gives B/check, B/feedback,
        // B/login and B/uploadCrash.
        mUrl = url;
        UpdateManager.getInstance().setUrl(mUrl + "/check");
        FeedbackManager.getInstance().setUrl(mUrl + "/feedback");
        FeedbackManager.getInstance().setLoginUrl(mUrl + "/login");
        CrashManager.getInstance().setUrl(mUrl + "/uploadCrash");
    }

    public void setContext(Context context) {
        AppManager.setContext(context);
    }

    public void setDeviceSn(String sn) {
        AppManager.setDeviceSn(sn);
    }

    public void setAppName(String name) {
        AppManager.setAppName(name);
    }

    public static boolean isCurrentPackageRunning() {
        return AppManager.isCurrentPackageRunning();
    }
}
