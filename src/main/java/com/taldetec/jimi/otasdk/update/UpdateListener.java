/*
 * Groups two callback interfaces: CheckListener receives one of three outcomes of an update check,
 * and InstallListener is told when an install is being prepared or has failed.
 */
package com.taldetec.jimi.otasdk.update;

/**
 * 更新监听
 */

public class UpdateListener {
    public interface CheckListener {
        /**存在新版本*/
        void onUpdateAvailable();
        /**无更新版本可使用*/
        void onNoUpdateAvailable();
        /**检查更新失败*/
        void onCheckUpdateFailed();
    }

    public interface InstallListener {
        /** 准备安装新版本 */
        void onPrepareInstall();
        /** 安装失败 */
        void onInstallFailed();
    }
}
