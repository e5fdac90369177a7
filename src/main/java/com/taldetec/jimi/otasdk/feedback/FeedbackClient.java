/*
 * Builds JSON feedback reports and posts them asynchronously over HTTP. Each report combines the
 * app name, the device name, memory and disk status and the SDK version with a caller-supplied or
 * derived content string. Status and login reports carry type 1 and update results carry type 2.
 * Login reports go to mLoginUrl and the other reports go to mUrl. Both URLs are static, so a
 * change through the static setters applies to every instance. The callbacks only log the server
 * response.
 */
package com.taldetec.jimi.otasdk.feedback;

import android.util.Log;

import com.taldetec.jimi.otasdk.http.OkhttpManager;
import com.taldetec.jimi.otasdk.http.PostParams;
import com.taldetec.jimi.otasdk.update.NetworkUpdate;
import com.taldetec.jimi.otasdk.utils.AppManager;
import com.taldetec.jimi.otasdk.utils.DeviceInfo;
import com.taldetec.jimi.otasdk.utils.Version;
import com.squareup.okhttp.Request;

public class FeedbackClient {
    public static final String TAG = FeedbackClient.class.getSimpleName();
    /**
     * Queried again inside each upload method, so the RAM and disk fields are read at the moment
     * of each call rather than cached.
     */
    private DeviceInfo         mDeviceInfo = new DeviceInfo();

    /**
     * Static and shared by all instances; status and update-result uploads read it at call time,
     * so setUrl affects every later post.
     */
    public static String       mUrl        = "https://ota.example/apiv1/app/feedback";

    /**
     * Read only by uploadLogin.
     */
    public static String       mLoginUrl   = "https://ota.example/apiv1/app/login";

    /**
     * 上传状态信息
     * @param content 上报的文本内容
     */
    public void uploadStatus(String content) {
        PostParams params = new PostParams();
        params.setDefault();

        // Type 1 is shared with uploadLogin, so the two reports differ only in the endpoint they
        // are posted to.
        params.put("type",         1);
        params.put("buildName",    AppManager.getAppName());
        params.put("terminalName", mDeviceInfo.getDeviceName());
        params.put("freeRam",      mDeviceInfo.getMemStatus());
        params.put("freeSpace",    mDeviceInfo.getDiskStatus());
        params.put("sdkVersion",   Version.getVersion());
        params.put("content",      content);

        Log.v(TAG, "uploadStatus, FEEDBACK_URL = " + mUrl);
        // toJson is evaluated once here for logging and again for the request body.
        Log.v(TAG, "uploadStatus, json = " + params.toJson());

        // Returns immediately; the callback below runs later, after the caller has moved on.
        OkhttpManager.postAsyncJson(mUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            // A failed request is neither logged nor retried, and the caller is never told of it.
            @Override
            public void requestFailure(Request request, Exception e) {
            }

            @Override
            public void requestSuccess(String result) {
                // The response body is only logged; nothing is parsed or returned.
                Log.v(TAG, "uploadStatus, requestSuccess");
                Log.v(TAG, result);
            }
        });
    }

    /**
     * Builds the same fields as uploadStatus but posts them to mLoginUrl instead of mUrl.
     */
    public void uploadLogin(String content) {
        PostParams params = new PostParams();
        params.setDefault();

        params.put("type",         1);
        params.put("buildName",    AppManager.getAppName());
        params.put("terminalName", mDeviceInfo.getDeviceName());
        params.put("freeRam",      mDeviceInfo.getMemStatus());
        params.put("freeSpace",    mDeviceInfo.getDiskStatus());
        params.put("sdkVersion",   Version.getVersion());
        params.put("content",      content);

        Log.v(TAG, "uploadLogin, mLoginUrl = "  + mLoginUrl);
        Log.v(TAG, "uploadLogin, json = "       + params.toJson());

        OkhttpManager.postAsyncJson(mLoginUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            @Override
            public void requestFailure(Request request, Exception e) {
            }

            @Override
            public void requestSuccess(String result) {
                Log.v(TAG, "uploadLogin, requestSuccess");
                Log.v(TAG, result);
            }
        });
    }

    /**
     * Free-text form of the update-result report: type 2 with the caller's content as given, sent
     * to mUrl.
     */
    public void uploadUpdateResult(String content) {
        PostParams params = new PostParams();
        params.setDefault();

        params.put("type",         2);
        params.put("buildName",    AppManager.getAppName());
        params.put("terminalName", mDeviceInfo.getDeviceName());
        params.put("freeRam",      mDeviceInfo.getMemStatus());
        params.put("freeSpace",    mDeviceInfo.getDiskStatus());
        params.put("sdkVersion",   Version.getVersion());
        params.put("content",      content);

        Log.v(TAG, "uploadStatus, FEEDBACK_URL = " + mUrl);
        Log.v(TAG, "uploadStatus, json = " + params.toJson());

        OkhttpManager.postAsyncJson(mUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            @Override
            public void requestFailure(Request request, Exception e) {
            }

            @Override
            public void requestSuccess(String result) {
                Log.v(TAG, "uploadUpdateResult, requestSuccess");
                Log.v(TAG, result);
            }
        });
    }

    /**
     * 上传升级结果
     * @param errorCode 升级错误信息
     */
    public void uploadUpdateResult(int errorCode) {
        PostParams params = new PostParams();
        params.setDefault();

        params.put("type",         2);
        params.put("buildName",    AppManager.getAppName());
        params.put("terminalName", mDeviceInfo.getDeviceName());
        params.put("freeRam",      mDeviceInfo.getMemStatus());
        params.put("freeSpace",    mDeviceInfo.getDiskStatus());
        params.put("sdkVersion",   Version.getVersion());

        // For errorCode 3 the content becomes "updateErrorCode=3;updateErrorName=" followed by
        // whatever NetworkUpdate.getUpdateErrorString(3) returns.
        StringBuffer sb  = new StringBuffer();
        sb.append("updateErrorCode=" + errorCode);
        sb.append(";updateErrorName=" + NetworkUpdate.getUpdateErrorString(errorCode));
        String content = sb.toString();
        params.put("content", content);

        Log.v(TAG, "uploadUpdateResult, FEEDBACK_URL = " + mUrl);
        Log.v(TAG, "uploadUpdateResult, json = "         + params.toJson());

        // Same endpoint as uploadStatus; the server can tell them apart only by the type field.
        OkhttpManager.postAsyncJson(mUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            @Override
            public void requestFailure(Request request, Exception e) {
            }

            @Override
            public void requestSuccess(String result) {
                Log.v(TAG, "uploadUpdateResult, requestSuccess");
                Log.v(TAG, result);
            }
        });
    }

    public static String getUrl() {
        return mUrl;
    }

    /**
     * Stored as given without any check, including null, and used by every instance for later
     * status and update-result posts.
     */
    public static void setUrl(String url) {
        mUrl = url;
    }

    public static String getLoginUrl() {
        return mLoginUrl;
    }

    /**
     * Stored as given without any check and used by later uploadLogin calls on any instance.
     */
    public static void setLoginUrl(String url) {
        mLoginUrl = url;
    }
}
