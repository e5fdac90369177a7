/*
 * Singleton entry point that schedules feedback uploads instead of sending them directly. Each
 * upload call wraps its data in a Message that carries a feedback code from UpdateHandlerManager.
 * It then posts the message, delayed by the requested number of seconds, to the shared handler
 * returned by UpdateHandlerManager.getHandler(). Status and login content travels as the message
 * object, and an update error code travels in arg1. The URL getters and setters forward to
 * FeedbackClient's static fields.
 */
package com.taldetec.jimi.otasdk.feedback;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldetec.jimi.otasdk.UpdateHandlerManager;

public class FeedbackManager {
    public static final String TAG = FeedbackManager.class.getSimpleName();
    /**
     * volatile is needed for the double-checked locking below, so that other threads never see a
     * partly constructed instance.
     */
    private static volatile FeedbackManager mFeedbackManager = null;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two racing threads from each creating one.
        if (null == mFeedbackManager) {
            synchronized (FeedbackManager.class) {
                if (null == mFeedbackManager) {
                    //实例化
                    mFeedbackManager = new FeedbackManager();
                }
            }
        }
        return mFeedbackManager;
    }

    /**
     * 上传状态信息
     * @param content 上报的文本内容
     * @param delaySeconds 延迟上报时间（调用该方法后过xx秒上报文本内容），单位为秒。
     */
    public void uploadStatus(String content, long delaySeconds) {
        Log.v(TAG, "uploadStatus, delaySeconds = " + delaySeconds);

        // A null content is replaced with an empty string, so the queued message always carries a
        // non-null object.
        if (null == content) {
            content = "";
        }

        Handler    handler = UpdateHandlerManager.getHandler();

        // 上传状态消息
        Message    msg     = Message.obtain(handler, UpdateHandlerManager.MSG_FEEDBACK_UPLOAD_STATUS, content);
        // The delay is converted to milliseconds, so 5 seconds becomes 5000 ms. Android treats a
        // negative delay as 0, so the message then runs as soon as the handler's looper reaches
        // it.
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }

    /**
     * 上传状态信息
     * @param content 上报的文本内容
     */
    public void uploadStatus(String content) {
        // A delay of 0 queues the message for immediate handling on the handler's thread.
        uploadStatus(content, 0);
    }


    /**
     * 上传升级结果
     * @param errorCode 升级错误信息
     * @param delaySeconds 延迟上报时间（调用该方法后过xx秒上报文本内容），单位为秒。
     */
    public void uploadUpdateResult(int errorCode, long delaySeconds) {
        Log.v(TAG, "uploadUpdateResult, delaySeconds = " + delaySeconds);

        Handler    handler = UpdateHandlerManager.getHandler();

        // 上传升级结果消息
        Message    msg     = Message.obtain(handler, UpdateHandlerManager.MSG_FEEDBACK_UPLOAD_UPDATE_RESULT, errorCode, 0);
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }


    /**
     * 上传升级结果
     * @param errorCode 升级错误信息
     */
    public void uploadUpdateResult(int errorCode) {
        // Same as uploadUpdateResult(errorCode, 0).
        uploadUpdateResult(errorCode, 0);
    }


    /***
     * 获得反馈接口的Url
     */
    public String getUrl() {
        return FeedbackClient.getUrl();
    }

    /***
     * 设置反馈接口的Url
     */
    public void setUrl(String url) {
        FeedbackClient.setUrl(url);
    }

    /***
     * 获得登录反馈的Url
     */
    public String getLoginUrl() {
        return FeedbackClient.getLoginUrl();
    }

    /***
     * 设置登录反馈的Url
     */
    public void setLoginUrl(String url) {
        FeedbackClient.setLoginUrl(url);
    }


    /**
     * 上传登录信息
     * @param content 上报的文本内容
     * @param delaySeconds 延迟上报时间（调用该方法后过xx秒上报文本内容），单位为秒。
     */
    public void uploadLogin(String content, long delaySeconds) {
        Log.v(TAG, "uploadStatus, delaySeconds = " + delaySeconds);

        // Same null-to-empty rule as uploadStatus.
        if (null == content) {
            content = "";
        }

        Handler    handler = UpdateHandlerManager.getHandler();

        // 上传登录信息消息
        Message    msg     = Message.obtain(handler, UpdateHandlerManager.MSG_FEEDBACK_UPLOAD_LOGIN, content);
        // Same seconds-to-milliseconds conversion as uploadStatus: 10 becomes 10000 ms.
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }
}
