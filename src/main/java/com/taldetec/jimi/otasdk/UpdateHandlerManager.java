/*
 * Runs OTA update checks, feedback uploads and crash-log uploads on one background looper thread,
 * driven by message codes. A lazily created singleton starts the thread and then builds the three
 * worker clients. Callers post messages to the static handler returned by getHandler, which
 * creates the singleton on first use. The handler sends each code to the matching client call, and
 * the update-result branch schedules the next check, so checks repeat as a polling loop.
 * stopThread ends the thread and clears the singleton, so the next getHandler builds a fresh
 * instance and thread.
 */
package com.taldetec.jimi.otasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.taldetec.jimi.otasdk.crash.CrashClient;
import com.taldetec.jimi.otasdk.feedback.FeedbackClient;
import com.taldetec.jimi.otasdk.update.NetworkUpdate;
import com.taldetec.jimi.otasdk.update.UpdateManager;
import com.taldetec.jimi.otasdk.utils.AppManager;

/*
 * ota 发送更新事件的处理管理类
 * MSG_UPDATE_START 开始检测是否有新版本升级包接口
 * MSG_UPDATE_STOP 停止更新接口
 * MSG_UPDATE_RESULT 后台返回结果
 * MSG_UPDATE_INSTALL 弹窗确定安装应用接口
 *   */

public class UpdateHandlerManager {
    public static final String TAG = UpdateHandlerManager.class.getSimpleName();
    // Message Types
    public static final int MSG_UPDATE_START = 1;
    public static final int MSG_UPDATE_STOP = 2;
    public static final int MSG_UPDATE_RESULT = 3;
    public static final int MSG_UPDATE_INSTALL = 4;
    public static final int MSG_FEEDBACK_UPLOAD_STATUS = 100;
    public static final int MSG_FEEDBACK_UPLOAD_UPDATE_RESULT = 101;
    public static final int MSG_FEEDBACK_UPLOAD_LOGIN = 102;
    public static final int MSG_CRASH_UPLOAD_LOG = 200;
    public static final int MSG_CRASH_CHECK_UPLOAD = 201;

    private final String mThreadName = "JM-UpdateThread";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static UpdateHandlerManager mUpdateHandlerManager = null;
    private HandlerThread mUpdateThread;
    /**
     * Static so getHandler can return it without an instance; startThread sets it and stopThread
     * clears it.
     */
    private static Handler mUpdateThreadHandler;

    private NetworkUpdate mNetworkUpdate;
    private FeedbackClient mFeedbackClient;
    private CrashClient mCrashClient;

    /**
     * The thread and handler are created before the clients, which are then used only from
     * handleMessage on that thread.
     */
    private UpdateHandlerManager() {
        startThread();

        mNetworkUpdate = new NetworkUpdate(AppManager.getContext());
        mFeedbackClient = new FeedbackClient();
        mCrashClient = new CrashClient();
    }

    /**
     * The first, unlocked check skips the lock once an instance exists; the second check inside
     * the lock stops two threads that both saw null from each starting a thread.
     */
    public static UpdateHandlerManager getInstance() {
        if (null == mUpdateHandlerManager) {
            synchronized (UpdateHandlerManager.class) {
                if (null == mUpdateHandlerManager) {
                    mUpdateHandlerManager = new UpdateHandlerManager();
                }
            }
        }
        return mUpdateHandlerManager;
    }

    /**
     * The null guard prevents a second HandlerThread for the same instance; getLooper waits until
     * the new thread's looper exists, so the handler binds to a live looper.
     */
    private void startThread() {
        if (mUpdateThread == null) {
            mUpdateThread = new HandlerThread(mThreadName);
            mUpdateThread.start();
            mUpdateThreadHandler = createHandler(mUpdateThread.getLooper());
        }
    }

    /**
     * quitSafely still runs messages already due but drops delayed ones, such as the next
     * scheduled update check; join then waits for the thread to finish.
     */
    public void stopThread() {
        if (mUpdateThread != null) {
            mUpdateThread.quitSafely();
        }
        try {
            if (null != mUpdateThread) {
                mUpdateThread.join();
                mUpdateThread = null;
            }
            if (null != mUpdateThreadHandler) {
                mUpdateThreadHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With the singleton cleared, the next getInstance or getHandler call builds a new
        // instance with its own thread.
        mUpdateHandlerManager = null;
    }

    public HandlerThread getThread() {
        return mUpdateThread;
    }

    /**
     * Calling getInstance first ensures the thread and handler have been created before the
     * handler is returned.
     */
    public static Handler getHandler() {
        // 单例管理实例化NetworkUpdate（用于检查是否有新版本升级包）对象
        getInstance();
        return mUpdateThreadHandler;
    }

    private Handler createHandler(Looper looper) {
        Handler handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage, msg = " + msg.what);
                //检测更新事件
                if (MSG_UPDATE_START == msg.what) {
                    mNetworkUpdate.start();
                }
                //接收检测到的新版本升级包结果
                else if (MSG_UPDATE_RESULT == msg.what) {
                    //处理 -> 显示升级升级提示框，更新通知栏UI等
                    mNetworkUpdate.postUpdateResult(msg.arg1);
                    // Any pending check is removed before the next is scheduled, so at most one
                    // delayed MSG_UPDATE_START stays queued however many results arrive. The
                    // interval is in seconds: a value of 600 schedules the next check 600000 ms,
                    // or ten minutes, later.
                    if (hasMessages(MSG_UPDATE_START)) {
                        Log.d(TAG, "removeMessages MSG_UPDATE_START");
                        removeMessages(MSG_UPDATE_START);
                    }
                    /* 设备本地定时器，轮询是否有新版本升级包 */
                    sendEmptyMessageDelayed(MSG_UPDATE_START, 1000 * UpdateManager.getInstance().getCheckInterval());
                }
                //执行安装升级包操作
                else if (MSG_UPDATE_INSTALL == msg.what) {
                    // Queued install requests are dropped first, so a burst of install messages
                    // leads to this one install rather than several.
                    if (hasMessages(MSG_UPDATE_INSTALL)) {
                        Log.e(TAG, "removeMessages MSG_UPDATE_INSTALL");
                        removeMessages(MSG_UPDATE_INSTALL);
                    }
                    mNetworkUpdate.startInstall();
                } else if (MSG_FEEDBACK_UPLOAD_STATUS == msg.what) {
                    // The status and login branches need a non-null msg.obj, sent as its toString;
                    // the update-result branch reads an int from arg1 instead.
                    mFeedbackClient.uploadStatus(msg.obj.toString());
                } else if (MSG_FEEDBACK_UPLOAD_LOGIN == msg.what) {
                    mFeedbackClient.uploadLogin(msg.obj.toString());
                } else if (MSG_FEEDBACK_UPLOAD_UPDATE_RESULT == msg.what) {
                    mFeedbackClient.uploadUpdateResult(msg.arg1);
                } else if (MSG_CRASH_UPLOAD_LOG == msg.what) {
                    // CrashManager posts both crash codes: an upload right after a crash log is
                    // written, and a check five seconds after register.
                    mCrashClient.uploadLog();
                } else if (MSG_CRASH_CHECK_UPLOAD == msg.what) {
                    mCrashClient.checkUploadLog();
                }
            }
        };
        return handler;
    }

}
