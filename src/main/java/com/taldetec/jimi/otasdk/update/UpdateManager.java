/*
 * Singleton front end for the update code. It posts start, result and install messages to the
 * handler from UpdateHandlerManager and otherwise delegates to NetworkUpdate's static members and
 * AppManager. The automatic check interval is kept here in seconds.
 */
package com.taldetec.jimi.otasdk.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldetec.jimi.otasdk.OtaConfig;
import com.taldetec.jimi.otasdk.UpdateHandlerManager;
import com.taldetec.jimi.otasdk.utils.AppManager;

public class UpdateManager {
    public static final String TAG = UpdateManager.class.getSimpleName();

    public static final String ACTION_PREPARE_INSTALL = "com.taldetec.jimi.otasdk.action.PREPARE_INSTALL";
    public static final String ACTION_INSTALL_FAILED = "com.taldetec.jimi.otasdk.action.INSTALL_FAILED";
    /**
     * 检查更新间隔, 单位: 秒
     */
    public static int mInterval = OtaConfig.QUERY_UPDATE_INTERVAL;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance; the
     * lock is taken only while the field is still null.
     */
    private static volatile UpdateManager mUpdateManager = null;

    private UpdateManager(){}

    public static UpdateManager getInstance(){
        if (null == mUpdateManager) {
            synchronized (UpdateManager.class) {
                if (null == mUpdateManager) {
                    mUpdateManager = new UpdateManager();
                }
            }
        }

        return mUpdateManager;
    }

    /**
     * Takes seconds, unlike startInstall: 30 becomes a 30000 ms delay before MSG_UPDATE_START is
     * posted.
     */
    public void startNetworkUpdate(long delaySeconds) {
        Log.v(TAG, "startNetworkUpdate, delaySeconds = " + delaySeconds);

        Handler handler = UpdateHandlerManager.getHandler();
        handler.sendEmptyMessageDelayed(UpdateHandlerManager.MSG_UPDATE_START, delaySeconds * 1000);
    }

    /**
     * Posts the same MSG_UPDATE_RESULT with the code in arg1 as NetworkUpdate's result reporting,
     * but leaves NetworkUpdate's running state unchanged.
     */
    public void postAppStatus(int errorCode) {
        Log.v(TAG, "postAppStatus, updateResult = " + errorCode);

        Handler handler = UpdateHandlerManager.getHandler();
        Message msg = Message.obtain(handler, UpdateHandlerManager.MSG_UPDATE_RESULT,
                errorCode, 0);
        handler.sendMessage(msg);
    }

    /**
     * Takes milliseconds; NetworkUpdate passes 10000 after a download passes its size check.
     */
    public void startInstall(long delayMillis) {
        Log.v(TAG, "startInstall, delayMillis = " + delayMillis);

        Handler handler = UpdateHandlerManager.getHandler();
        handler.sendEmptyMessageDelayed(UpdateHandlerManager.MSG_UPDATE_INSTALL, delayMillis);
    }

    /**
     * 启动服务
     */
    public static void startService() {
        AppManager.startUpdateService();
    }

    public String getUrl() {
        return NetworkUpdate.getUrl();
    }

    public void setUrl(String url) {
        NetworkUpdate.setUrl(url);
    }

    /**
     * 设置自动检查更新查询间隔
     * @param interval 查询时间间隔 单位: 秒
     */
    public void setCheckInterval(int interval) {
        mInterval = interval;
    }

    /**
     * 获取自动检查更新查询间隔
     * @return int 查询时间间隔 单位: 秒
     */
    public int getCheckInterval() {
        return mInterval;
    }

    public boolean getOpenAppAfterUpdateFlag() {
        return AppManager.getOpenAppAfterUpdateFlag();
    }

    public boolean getRebootAfterUpdateFlag() {
        return AppManager.getRebootAfterUpdateFlag();
    }

    public void resetUpdateFlag() {
        AppManager.resetUpdateFlag();
    }

    public void setInstallListener(UpdateListener.InstallListener l) {
        NetworkUpdate.setInstallListener(l);
    }
}
