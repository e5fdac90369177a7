/*
 * Holds the state of the current update as static fields shared across the process. NetworkUpdate
 * fills the version and URL fields from the local app and the server reply, and reads the dialog,
 * install and open-after-update modes to choose its path.
 */
package com.taldetec.jimi.otasdk.update;

class UpdateInformation {
    // 本地版本号
    public static int localVersion = 1;
    // 本地版本
    public static String versionName = "";
    // 最新版本号
    public static int newVersionCode = 0;
    // 最新版本
    public static String newVersionName = "";
    // 更新弹窗, 0 --- 后台静默更新, 1 --- 强制更新, 2 --- 可选更新
    public static int showUpdateDialog = 0;
    // 安装弹窗, 0 --- 后台静默安装, 1 --- 弹窗安装
    public static int showInstallDialog = 0;
    // 安装包链接
    public static String updateurl = "";
    // 升级信息
    public static String upgradeinfo = "";
    // 包名
    public static String packageName = "";
    // 更新后打开应用, 仅用于静默更新, 0 --- 更新后不打开应用, 1 ---- 更新后打开应用
    public static int openAppAfterUpdate = 0;
    // 下载目录
    public static String downloadDir = "apk";

    /**
     * Leaves newVersionName and downloadDir untouched, so those keep their values across cycles.
     */
    public static void reset() {
        localVersion = 1;
        versionName = "";
        newVersionCode = 0;
        showUpdateDialog = 0;
        showInstallDialog = 0;
        updateurl = "";
        upgradeinfo = "";
        packageName = "";
        openAppAfterUpdate = 0;
    }
}
