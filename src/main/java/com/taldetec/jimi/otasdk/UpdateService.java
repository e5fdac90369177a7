/*
 * Background service that, each time it is started, begins a network update through the
 * UpdateManager singleton when OtaConfig.CONFIG_NETWORK_UPDATE is set.
 */
package com.taldetec.jimi.otasdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.taldetec.jimi.otasdk.update.UpdateManager;

/* OTA后台服务: 启动检测更新, 之后由UpdateHandlerManager定时轮询 */
public class UpdateService extends Service {
    public static final String TAG = UpdateService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        if (OtaConfig.CONFIG_NETWORK_UPDATE) {
            UpdateManager.getInstance().startNetworkUpdate(0);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again, possibly with a null intent that is not read here.
        return START_STICKY;
    }
}
