/*
 * Runs one app-update cycle. start() posts device parameters to the check URL and copies the JSON
 * reply into UpdateInformation. When the server's version code is higher, the APK is downloaded,
 * either at once or after an AlertDialog when an Activity context was given. A downloaded file
 * under 1 MB is rejected; otherwise the listener is told and the install message is queued on the
 * shared handler, and startInstall() then installs silently or through AppInstall.install.
 * handleError reports every outcome, success included: it clears the static isRunning and mApkPath
 * and posts MSG_UPDATE_RESULT with the code, so all instances share one cycle.
 */
package com.taldetec.jimi.otasdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldetec.jimi.otasdk.UpdateHandlerManager;
import com.taldetec.jimi.otasdk.feedback.FeedbackManager;
import com.taldetec.jimi.otasdk.http.OkhttpManager;
import com.taldetec.jimi.otasdk.http.PostParams;
import com.taldetec.jimi.otasdk.http.ResultCode;
import com.taldetec.jimi.otasdk.utils.AppManager;
import com.taldetec.jimi.otasdk.utils.DeviceInfo;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUpdate {
    public static final String TAG = "OTA-NetworkUpdate";

    private Context mContext;

    private AlertDialog.Builder mDialog;

    private UpdateInfoModel mUpdateInfo = new UpdateInfoModel();

    /**
     * Fixed by the constructor; only when true can startUpdate show a dialog.
     */
    private boolean isActivityContext = false;

    /**
     * Shared by all instances. start() sets it, and handleError or cancelling the optional-update
     * dialog clears it, so calling start() again while a cycle is in flight does nothing.
     */
    private static boolean isRunning = false;

    private AppInstall mAppInstall;

    /**
     * Path of the downloaded APK once it has passed the size check. It is set only in
     * onReceivedPackage and cleared in start() and handleError, so startInstall finds nothing
     * after any result has been reported.
     */
    private static String mApkPath = null;

    /**
     * Endpoint for the version check; public and static, so setUrl changes it for every later
     * getUpdateInfoFromServer call on any instance.
     */
    public static String mUrl = "https://ota.updates.example/apiv1/app/check";

    /* 更新错误码 */
    public static final int UPDATE_ERROR_IDLE = 0;
    /**
     * Codes count up from IDLE by one, so DONE is 1 and the list ends with APK_FILE at 8;
     * inserting a code in the middle renumbers every code after it, which changes the integers
     * sent as arg1 of MSG_UPDATE_RESULT.
     */
    public static final int UPDATE_ERROR_DONE = UPDATE_ERROR_IDLE + 1;
    public static final int UPDATE_ERROR_DOWNLOAD_UPDATE_INFO = UPDATE_ERROR_DONE + 1;
    public static final int UPDATE_ERROR_PARSE_UPDATE_INFO = UPDATE_ERROR_DOWNLOAD_UPDATE_INFO + 1;
    public static final int UPDATE_ERROR_NO_NEW_VERSION = UPDATE_ERROR_PARSE_UPDATE_INFO + 1;
    public static final int UPDATE_ERROR_DOWNLOAD_APK = UPDATE_ERROR_NO_NEW_VERSION + 1;
    public static final int UPDATE_ERROR_INSTALL = UPDATE_ERROR_DOWNLOAD_APK + 1;
    public static final int UPDATE_ERROR_SHOW_DIALOG = UPDATE_ERROR_INSTALL + 1;
    public static final int UPDATE_ERROR_APK_FILE = UPDATE_ERROR_SHOW_DIALOG + 1;

    /**
     * One listener shared by all instances; setInstallListener replaces it, and while it is null
     * both callbacks do nothing.
     */
    private static UpdateListener.InstallListener mInstallListener;

    /**
     * Gives each code its log name for getUpdateErrorString; a code added above needs an entry
     * here or it logs as OTHER.
     */
    private static final Map<Integer, String> mUpdateErrorMap = new HashMap<Integer, String>() {{
        put(UPDATE_ERROR_IDLE, "IDLE");
        put(UPDATE_ERROR_DONE, "SUCCESS");
        put(UPDATE_ERROR_DOWNLOAD_UPDATE_INFO, "DOWNLOAD_UPDATE_INFO");
        put(UPDATE_ERROR_PARSE_UPDATE_INFO, "PARSE_UPDATE_INFO");
        put(UPDATE_ERROR_NO_NEW_VERSION, "NO_NEW_VERSION");
        put(UPDATE_ERROR_DOWNLOAD_APK, "DOWNLOAD_APK");
        put(UPDATE_ERROR_INSTALL, "INSTALL");
        put(UPDATE_ERROR_SHOW_DIALOG, "SHOW_DIALOG");
        put(UPDATE_ERROR_APK_FILE, "APK_FILE");
    }};

    /**
     * Only an Activity context lets startUpdate show a dialog; with any other context the package
     * is always downloaded without asking.
     */
    public NetworkUpdate(Context c) {
        mContext = c;
        mAppInstall = new AppInstall(c);
        if (c instanceof Activity) {
            isActivityContext = true;
        } else {
            isActivityContext = false;
        }

        Log.v(TAG, "NetworkUpdate(), isActivityContext = " + isActivityContext);
    }

    /**
     * 开始自动更新
     */
    public void start() {
        Log.v(TAG, "start, isRunning = " + isRunning);

        // Returns without touching isRunning when AppManager reports the installer package
        // running.
        if (AppManager.isInstallerPackageRunning()) {
            return;
        }

        // Guards against overlapping cycles; the flag is cleared in handleError, so every path
        // that ends a cycle must report through it or clear the flag itself.
        if (isRunning == false) {
            isRunning = true;
            mApkPath = null;

            // Clears AppManager's update flags before a new check begins.
            AppManager.resetUpdateFlag();

            try {
                getUpdateInfoFromServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the default PostParams as JSON; the reply arrives on the OkhttpManager callback, where
     * a failed request or bad reply reports DOWNLOAD_UPDATE_INFO (2) and a malformed or invalid
     * body reports PARSE_UPDATE_INFO (3).
     */
    public void getUpdateInfoFromServer() {
        Log.v(TAG, "getUpdateInfoFromServer");

        PostParams params = new PostParams();
        params.setDefault();
        OkhttpManager.postAsyncJson(mUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            @Override
            public void requestFailure(Request request, Exception e) {
                Log.v(TAG, "getUpdateInfoFromServer, requestFailure");

                handleError(UPDATE_ERROR_DOWNLOAD_UPDATE_INFO);
            }

            @Override
            public void requestSuccess(String s) {
                Log.v(TAG, "getUpdateInfoFromServer, requestSuccess");

                // ResultCode.isSuccess judges the raw reply before any parsing; a reply it rejects
                // counts as a failed download, not a parse error.
                if (!ResultCode.isSuccess(s)) {
                    handleError(UPDATE_ERROR_DOWNLOAD_UPDATE_INFO);
                    return;
                }

                // Replies shorter than 20 characters are also reported as DOWNLOAD_UPDATE_INFO
                // (2).
                if (s == null || s.length() < 20) {
                    handleError(UPDATE_ERROR_DOWNLOAD_UPDATE_INFO);
                    return;
                }

                try {
                    // Expects {"data":[{...}]} and reads only the first element; a missing key, a
                    // wrong type or an empty array throws JSONException and reports
                    // PARSE_UPDATE_INFO (3).
                    JSONObject data = new JSONObject(s);
                    JSONArray array = data.getJSONArray("data");
                    JSONObject obj = array.getJSONObject(0);
                    boolean haveNewVersion = obj.getBoolean("haveNewVersion");
                    // haveNewVersion false ends the cycle with NO_NEW_VERSION (4) before any other
                    // field is read.
                    if (!haveNewVersion) {
                        handleNoNewVersion();
                        return;
                    }
                    mUpdateInfo.setNewVersionCode(obj.getString("versionCode"));
                    mUpdateInfo.setUpdateUrl(obj.getString("downloadURL"));
                    mUpdateInfo.setUpgradeInfo(obj.getString("updateDescription"));
                    mUpdateInfo.setVersionName(obj.getString("versionName"));
                    // setUpdateInformation validates the fields and copies them into
                    // UpdateInformation; checkVersion then compares those static values, not
                    // mUpdateInfo.
                    boolean hasUpdateInfo = setUpdateInformation(mUpdateInfo);
                    if (hasUpdateInfo) {
                        Log.d(TAG, mUpdateInfo.toString());
                        Log.d(TAG, "Updateurl: " + mUpdateInfo.getUpdateUrl());
                        checkVersion(mContext);
                    } else {
                        handleError(UPDATE_ERROR_PARSE_UPDATE_INFO);
                    }
                } catch (JSONException e) {
                    handleError(UPDATE_ERROR_PARSE_UPDATE_INFO);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the download directory first, then saves the APK from the update URL, with apiToken,
     * appKey and deviceSn appended, into that directory; the success callback's string is taken as
     * the saved file's path.
     */
    public void downloadPackage() {
        Log.v(TAG, "downloadPackage");

        try {
            clearUpdateFile();

            // Both the failure callback and an exception thrown while starting the download report
            // DOWNLOAD_APK (5).
            OkhttpManager.downloadAsync(buildQueryUrl(mUpdateInfo.getUpdateUrl()),
                    getApkDir(mContext), new OkhttpManager.DataCallBack() {
                        @Override
                        public void requestFailure(Request request, Exception e) {
                            handleError(UPDATE_ERROR_DOWNLOAD_APK);
                        }

                        @Override
                        public void requestSuccess(String result) {
                            onReceivedPackage(result);
                        }

                    });
        } catch (Exception e) {
            handleError(UPDATE_ERROR_DOWNLOAD_APK);
            e.printStackTrace();
        }
    }

    /**
     * Hands a saved file to the install stage. It sets the file's permission bits, checks the
     * size, and stores the path in mApkPath before the listener is told and the install message is
     * queued.
     */
    private void onReceivedPackage(String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            // 文件的访问权设置为可读模式
            file.setReadable(true, false);
            file.setWritable(true, true);
        }

        Log.d(TAG, "apk file: " + apkPath);

        // 1024 * 1024 is 1,048,576 bytes, so a 900 KB file fails. A missing file also fails,
        // because its length reads 0. Either case reports APK_FILE (8).
        if (file.length() < (1024 * 1024)) {
            Log.e(TAG, "Error, apk file length: " + file.length());
            handleError(UPDATE_ERROR_APK_FILE);
            return ;
        }

        mApkPath = apkPath;

        // Only in silent-install mode (0); in dialog-install mode the open-after-update flag is
        // left untouched.
        if (0 == UpdateInformation.showInstallDialog) {
            // 后台更新完成后, 如果应用正在运行, 或配置为更新后打开, 则设置安装完成后打开应用标志
            if (AppManager.isCurrentPackageRunning() ||
                    (0 != UpdateInformation.openAppAfterUpdate)) {

                AppManager.setOpenAppAfterUpdateFlag(true);
            } else {
                AppManager.setOpenAppAfterUpdateFlag(false);
            }
        }

        onPrepareInstall();

        // 10 * 1000 is a 10000 ms delay before MSG_UPDATE_INSTALL is posted on the shared handler.
        UpdateManager.getInstance().startInstall(10 * 1000);
    }

    /**
     * Needs mApkPath from onReceivedPackage; once any result has been reported it is null and this
     * returns at once. The length check also rejects an empty path.
     */
    public void startInstall() {
        Log.v(TAG, "startInstall");

        if (mApkPath == null || mApkPath.length() < 4) {
            return ;
        }

        // Silent mode: the reboot flag follows whether this is a system app. Success reports DONE
        // (1); failure clears the update flags, reports INSTALL (6) and notifies the listener.
        if (0 == UpdateInformation.showInstallDialog) {
            if (AppManager.isSystemApp()) {
                AppManager.setRebootAfterUpdateFlag(true);
            } else {
                AppManager.setRebootAfterUpdateFlag(false);
            }

            if (mAppInstall.silentInstall(mApkPath)) {
                handleError(UPDATE_ERROR_DONE);
            } else {
                AppManager.resetUpdateFlag();

                handleError(UPDATE_ERROR_INSTALL);

                onInstallFailed();
            }
        } else {
            // Dialog-install mode passes the file to AppInstall.install, reports DONE (1), and
            // then calls the listener's onInstallFailed.
            mAppInstall.install(mApkPath);

            handleError(UPDATE_ERROR_DONE);

            onInstallFailed();
        }
    }

    /**
     * Rebuilds UpdateInformation from the local app and the reply. reset() runs first, so the
     * dialog, install and open-after-update modes also go back to 0. Any failure resets again and
     * returns false, which the caller reports as PARSE_UPDATE_INFO (3).
     */
    private boolean setUpdateInformation(UpdateInfoModel info) {
        try {
            UpdateInformation.reset();
            UpdateInformation.localVersion = AppManager.getLocalVersion();
            UpdateInformation.versionName = AppManager.getVersionName();
        } catch (Exception e) {
            UpdateInformation.reset();
            Log.e(TAG, "setUpdateInformation error");
            e.printStackTrace();
            return false;
        }

        try {
            // An update URL that is null or shorter than 10 characters is rejected.
            if (info.getUpdateUrl() == null || info.getUpdateUrl().length() < 10) {
                UpdateInformation.reset();
                Log.e(TAG, "updateurl error");
                return false;
            }

            // versionCode arrives as a string; a non-numeric value such as "1.2" throws
            // NumberFormatException, which the catch below turns into false.
            UpdateInformation.newVersionCode = Integer.parseInt(info.getNewVersionCode());
            UpdateInformation.newVersionName = info.getVersionName();
            UpdateInformation.updateurl = info.getUpdateUrl();
            UpdateInformation.upgradeinfo = info.getUpgradeInfo();

        } catch (Exception e) {
            UpdateInformation.reset();
            Log.e(TAG, "setUpdateInformation error");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the absolute path of downloadDir inside the app's files directory (by default a
     * folder named apk), creating it when needed. Permissions are set only when this call creates
     * the folder: readable and traversable by everyone, writable only by the owner.
     */
    private String getApkDir (Context context) {
        File saveDir = null;
        String dir = null;

        File file = context.getFilesDir();
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 文件下载目录
        saveDir = new File(file, UpdateInformation.downloadDir);
        if (!saveDir.exists()) {
            //创建一个文件夹
            saveDir.mkdirs();

            Log.v(TAG, "mkdirs: " + saveDir.getAbsolutePath());

            if (saveDir.exists()) {
                // 文件的访问权设置为可读模式
                saveDir.setReadable(true, false);
                saveDir.setWritable(true, true);
                saveDir.setExecutable(true, false);
            }
        }

        dir = saveDir.getAbsolutePath();

        return dir;
    }

    /**
     * 错误处理
     */
    private void handleError(int errorCode) {
        // Runs for every outcome, DONE included, not only errors. Clearing isRunning and mApkPath
        // ends the cycle, so a later start() can run a new one.
        isRunning = false;
        mApkPath = null;

        Log.v(TAG, "handleError: " + errorCode + ", "  + getUpdateErrorString(errorCode));

        Handler handler = UpdateHandlerManager.getHandler();
        // The code travels as arg1 of MSG_UPDATE_RESULT on the handler that UpdateHandlerManager
        // supplies.
        Message msg = Message.obtain(handler, UpdateHandlerManager.MSG_UPDATE_RESULT,
                errorCode, 0);
        handler.sendMessage(msg);
    }

    /**
     * 检查更新版本
     */
    public void checkVersion(Context context) {
        Log.d(TAG, "checkVersion, localVersion = " + UpdateInformation.localVersion + ", newVersionCode = " + UpdateInformation.newVersionCode);

        // Only a strictly higher server code starts the update. For example, local 5 against
        // server 6 proceeds, while 6 against 6 or 7 against 6 reports NO_NEW_VERSION (4).
        if (UpdateInformation.localVersion < UpdateInformation.newVersionCode) {
            startUpdate(context);
        } else {
            handleNoNewVersion();
        }
    }

    private void handleNoNewVersion() {
        handleError(UPDATE_ERROR_NO_NEW_VERSION);
    }

    /**
     * In an Activity, showUpdateDialog picks the path: 0 downloads at once, 1 shows forceUpdate
     * and 2 shows normalUpdate. A dialog that throws while being shown reports SHOW_DIALOG (7).
     */
    private void startUpdate(Context context) {
        if (isActivityContext) {
            if (0 == UpdateInformation.showUpdateDialog) {
                downloadPackage();
            } else if (1 == UpdateInformation.showUpdateDialog) {
                try {
                    forceUpdate(context);
                } catch (Exception e) {
                    handleError(UPDATE_ERROR_SHOW_DIALOG);
                    e.printStackTrace();
                }
            } else if (2 == UpdateInformation.showUpdateDialog) {
                try {
                    normalUpdate(context);
                } catch (Exception e) {
                    handleError(UPDATE_ERROR_SHOW_DIALOG);
                    e.printStackTrace();
                }
            }
        } else {
            downloadPackage();
        }
    }

    private void noNewVersion() {
        mDialog = new AlertDialog.Builder(AppManager.getContext());
        mDialog.setTitle("版本更新");
        mDialog.setMessage("当前为最新版本");
        mDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Not cancelable, so the user can only start the download or press the button that calls
     * System.exit(0) and ends the whole process.
     */
    private void forceUpdate(Context context) {
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle("版本更新");
        mDialog.setMessage(UpdateInformation.upgradeinfo);
        mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadPackage();
            }
        }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        }).setCancelable(false).create().show();
    }

    /**
     * The negative button cancels the dialog, which fires the cancel listener. Clearing isRunning
     * there ends the cycle without handleError, so no MSG_UPDATE_RESULT is posted for a declined
     * update; the back key takes the same path.
     */
    private void normalUpdate(Context context) {
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle("版本更新");
        mDialog.setMessage(UpdateInformation.upgradeinfo);
        mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadPackage();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isRunning = false;
            }
        }).create().show();
    }

    /**
     * Deletes only regular files directly inside the directory; subdirectories and their contents
     * stay, and an argument that is not a directory is ignored.
     */
    private static void deleteFiles(File file) {
        if (file.isDirectory()) {//判断文件是否为文件夹
            String[] children = file.list();
            // 删除目录中的文件, 不处理子目录
            for (int i = 0; i < children.length; i++) {

                File dcfile = new File(file, children[i]);
                if (dcfile.isFile() && dcfile.exists()) {
                    dcfile.delete();
                }
            }
        }
    }

    /**
     * Runs before each download, so files from earlier downloads are gone before the new one is
     * saved.
     */
    private void clearUpdateFile() {
        String filedirname = getApkDir(mContext);
        File dirfile = new File(filedirname);
        if (dirfile.exists()) {
            deleteFiles(dirfile);
        }
    }

    /**
     * Appends apiToken, appKey and deviceSn as a query string after a '?'. For example, with a
     * token of "a b" the result ends in ?apiToken=a+b plus the other two pairs, in the HashMap's
     * iteration order, which is not fixed.
     */
    private static String buildQueryUrl(String url) {
        StringBuilder sbUrl = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();
        params.put("apiToken", AppManager.getApiToken());
        params.put("appKey", AppManager.getAppKey());
        params.put("deviceSn", DeviceInfo.getSN());

        sbUrl.append(url);

        String queryParams = buildUrlParams(params);
        if (0 < queryParams.length()) {
            sbUrl.append("?");
            sbUrl.append(queryParams);
        }

        Log.v(TAG, "buildQueryUrl: " + sbUrl.toString());

        return sbUrl.toString();
    }

    /**
     * Joins entries with '&'. A key with a non-null value gives key=value, URL-encoded as UTF-8 so
     * a space becomes '+', and a null value gives the bare key. For example, {appKey=k1,
     * deviceSn=null} gives appKey=k1&deviceSn in the map's iteration order.
     */
    private static String buildUrlParams(Map<String, Object> querys) {
        StringBuilder sbQuery = new StringBuilder();
        if (null != querys) {
            for (Map.Entry<String, Object> query : querys.entrySet()) {
                try {
                    if (0 < sbQuery.length()) {
                        sbQuery.append("&");
                    }
                    // A key whose text is "null" adds its value, unencoded, as a bare parameter.
                    if (String.valueOf(query.getKey()).equals("null") && !query.getValue().toString().equals("null")) {
                        sbQuery.append(query.getValue());
                    }
                    if (!String.valueOf(query.getKey()).equals("null")) {
                        sbQuery.append(query.getKey());
                        if (!String.valueOf(query.getValue()).equals("null")) {
                            sbQuery.append("=");
                            sbQuery.append(URLEncoder.encode(query.getValue().toString(), "utf-8"));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sbQuery.toString();
    }

    /**
     * Every other code, including DONE (1) and NO_NEW_VERSION (4), is uploaded through
     * FeedbackManager.
     */
    public void postUpdateResult(int errorCode) {
        if (UPDATE_ERROR_DOWNLOAD_UPDATE_INFO == errorCode) {
            // 获取更新信息失败, 不上报
            return ;
        }

        FeedbackManager.getInstance().uploadUpdateResult(errorCode);
    }

    /**
     * Maps a code to its log name: 8 gives APK_FILE, while an unknown code such as 42 gives OTHER.
     */
    public static String getUpdateErrorString(int errorCode) {
        String string = "";

        if (mUpdateErrorMap.containsKey(errorCode)) {
            string = mUpdateErrorMap.get(errorCode);
        } else {
            string = "OTHER";
        }

        return string;
    }

    public static String getUrl() {
        return mUrl;
    }

    /**
     * Changes the static URL for all instances from the next check onward.
     */
    public static void setUrl(String url) {
        NetworkUpdate.mUrl = url;
    }

    private void onPrepareInstall() {
        if (null != mInstallListener) {
            Log.v(TAG, "onPrepareInstall");

            mInstallListener.onPrepareInstall();
        }
    }

    private void onInstallFailed() {
        if (null != mInstallListener) {
            Log.v(TAG, "onInstallFailed");

            mInstallListener.onInstallFailed();
        }
    }

    public static void setInstallListener(UpdateListener.InstallListener l) {
        mInstallListener = l;
    }
}
