/*
 * Compile-time constants for the OTA client: a poll interval, two feature switches, and four
 * service endpoints, each built by appending a path to one base address.
 */
package com.taldetec.jimi.otasdk;

/**
 * Every member is static final, so changing OTA_URL changes every derived endpoint at compile
 * time.
 */
public class OtaConfig {
    /* OTA监测事件间隔 */
    public static final int QUERY_UPDATE_INTERVAL = 600;

    /* 使能监测新版本事件 */
    public static final boolean CONFIG_NETWORK_UPDATE = true;

    // OTA客户端主要有四大服务请求，请求地址为点分割，后面接口为服务名
    public static final String OTA_URL = "https://ota.vendor.example/apiv1/app";

    /* OTA更新服务接口 */
    public static final String UPDATE_URL = OTA_URL + "/check";

    /* 反馈服务接口 */
    public static final String FEEDBACK_URL = OTA_URL + "/feedback";

    /* 反馈登陆接口 */
    public static final String LOGIN_URL = OTA_URL + "/login";

    /* 上传日志服务接口 */
    public static final String UPLOAD_CRASH_URL = OTA_URL + "/uploadCrash";

    /* 监测未检测到新版本弹窗提示 */
    public static final boolean mShowNoNewVersionDialog = false;
}
