/*
 * Catches exceptions that no thread handled, writes a plain-text crash report to the app's cache
 * directory, and asks the update thread to upload it. register installs this singleton as the
 * default handler, keeps the previous one, collects device and app details once, and schedules a
 * check for older logs five seconds later. On a crash, createContent builds the report in a shared
 * buffer, section by section: header, device info, thread info, stack trace. writeLogFile saves it
 * under a file name managed by CrashClient, and only a successful write posts an immediate upload.
 * Unless told to ignore it, the previous default handler then runs.
 */
package com.taldetec.jimi.otasdk.crash;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldetec.jimi.otasdk.UpdateHandlerManager;
import com.taldetec.jimi.otasdk.utils.AppManager;
import com.taldetec.jimi.otasdk.utils.DeviceInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashManager implements Thread.UncaughtExceptionHandler {

    public static final String TAG = CrashManager.class.getSimpleName();

    /**
     * The handler that was installed before register; uncaughtException passes each crash on to
     * it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private boolean mIgnoreDefaultHandler = false;

    /**
     * Built once in register and reused by every report, so values that change later in the
     * process are not refreshed.
     */
    private static String mDeviceInfo = ""; // 设备信息

    private static final String EOL = "\r\n"; // 换行符
    /**
     * Rebuilt on each crash by createContent and read right after by uncaughtException.
     */
    private StringBuffer mContent; // 错误报告文件内容

    private volatile static CrashManager mCrashManager = null;

    private CrashManager() {

    }

    public static CrashManager getInstance() {
        if (null == mCrashManager) {
            synchronized (CrashManager.class) {
                if (null == mCrashManager) {
                    mCrashManager = new CrashManager();
                }
            }
        }
        return mCrashManager;
    }

    /**
     * Order matters: the previous handler is saved before it is replaced, and device info is built
     * before any later report reads it.
     */
    public void register() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        initDeviceInfo();
        // The five-second delay runs on the update thread and checks for logs left by earlier
        // crashes.
        checkUploadCrash(5);
    }

    // 设置是否不调用系统默认捕获异常处理机制
    public void setIgnoreDefaultHandler(boolean is) {
        mIgnoreDefaultHandler = is;
    }

    void uploadCrash(long delaySeconds) {
        Log.v(TAG, "uploadCrash, delaySeconds = " + delaySeconds);
        Handler handler = UpdateHandlerManager.getHandler();
        Message msg = Message.obtain(handler, UpdateHandlerManager.MSG_CRASH_UPLOAD_LOG);
        // The delay is in seconds: 5 becomes 5000 ms and 0 posts at once. Message.obtain already
        // targets the handler that sends it.
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }

    /* 检查是否有升级异常日志文件需上传 */
    void checkUploadCrash(long delaySeconds) {
        Log.v(TAG, "checkUploadCrash, delaySeconds = " + delaySeconds);
        Handler handler = UpdateHandlerManager.getHandler();
        Message msg = Message.obtain(handler, UpdateHandlerManager.MSG_CRASH_CHECK_UPLOAD);
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.v(TAG, "uncaughtException");
        // 生成崩溃数据
        createContent(t, e);
        // 写入日志文件
        if (writeLogFile(mContent.toString())) {
            // 上传崩溃数据文件
            uploadCrash(0);
        }
        // 未忽略时执行默认捕获机制
        if (!mIgnoreDefaultHandler) {
            // The report is written first because the Android default handler normally ends the
            // process.
            mDefaultHandler.uncaughtException(t, e);
        }

    }

    /**
     * 使用FileOutputStream写入
     */
    private boolean writeLogFile(String content) {
        // 把崩溃日志写到文件中
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean ret = false;
        // updateWriteIndex runs only after a successful flush, so a failed write leaves the index
        // where it was and the same name is used next time.
        String filename = CrashClient.getNextSaveFileName();
        File file = new File(AppManager.getContext().getCacheDir(), filename);
        try {
            //如果文件存在，执行删除操作
            if (file.exists()) {
                // Removing an existing file means an older log under the same name is replaced,
                // not appended to.
                file.delete();
            }
            //创建文件
            fileOutputStream = new FileOutputStream(file, false);
            //字节缓冲输出流
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            bufferedOutputStream.write(content.getBytes());
            bufferedOutputStream.flush();
            ret = true;
            CrashClient.updateWriteIndex();
        } catch (Exception e) {
            // A write failure is only logged and leaves ret false, so uncaughtException posts no
            // upload.
            Log.e("IO Exception", e.toString());
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
                if (null != bufferedOutputStream) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 生成错误报告
     */
    private void createContent(Thread t, Throwable e) {
        // A new buffer for each crash keeps reports from joining; the extra EOL after each section
        // leaves a blank line between sections.
        mContent = new StringBuffer();

        appendHeader();
        mContent.append(EOL);
        appendDeviceInfo();
        mContent.append(EOL);
        appendThreadInfo(t, e);
        mContent.append(EOL);
        appendStackTrace(e);
    }

    /* 生成错误报告头 */
    private void appendHeader() {
        mContent.append("Crash: ");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Device-local time, to the second.
        mContent.append(simpleDateFormat.format(new Date(System.currentTimeMillis())) + EOL);
        // Called before writeLogFile, which looks up the name again and only afterwards advances
        // the write index.
        mContent.append("LogFile=" + CrashClient.getNextSaveFileName() + EOL);
    }

    private void appendDeviceInfo() {
        mContent.append("DeviceInfo: " + EOL);
        // Empty if register has not run, since initDeviceInfo is called only there.
        mContent.append(mDeviceInfo);
    }

    // 设备信息
    private void initDeviceInfo() {
        // One key=value line per field, each ending in CRLF.
        StringBuffer sb = new StringBuffer();
        sb.append("DeviceSN=" + DeviceInfo.getSN() + EOL);
        sb.append("DeviceName=" + Build.DEVICE + EOL);
        sb.append("BUILDID=" + Build.ID + EOL);
        sb.append("AndroidApi=" + Build.VERSION.SDK_INT + EOL);
        sb.append("AndroidVersion=" + Build.VERSION.RELEASE + EOL);
        sb.append("Brand=" + Build.BRAND + EOL);
        sb.append("ManuFacture=" + Build.MANUFACTURER + EOL);
        sb.append("Model=" + Build.MODEL + EOL);
        sb.append("AppName=" + AppManager.getAppName() + EOL);
        sb.append("PackageName=" + AppManager.getPackageName() + EOL);
        sb.append("VersionCode=" + AppManager.getLocalVersion() + EOL);
        sb.append("VersionName=" + AppManager.getVersionName() + EOL);
        sb.append("FirstInstallTime=" + AppManager.getFirstInstallTime() + EOL);
        sb.append("LastUpdateTime=" + AppManager.getLastUpdateTime() + EOL);

        mDeviceInfo = sb.toString();
    }

    /**
     * 错误报告内容
     */
    private void appendStackTrace(Throwable e) {
        mContent.append("StackTrace:" + EOL);
        mContent.append("Class=" + e.getClass().getName() + EOL);
        mContent.append("Message=" + e.getMessage() + EOL);

        // Only the top-level throwable's frames are listed; its causes are not walked.
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        StringBuffer sb = new StringBuffer(e.toString() + EOL);
        for (int i = 0, size = stackTraceElements.length; i < size; i++) {
            sb.append(stackTraceElements[i].toString() + EOL);
        }
        // The same trace goes to logcat at error level and into the report.
        Log.e(TAG, sb.toString());
        mContent.append(sb.toString());
    }

    /**
     * 线程信息
     */
    private void appendThreadInfo(Thread t, Throwable e) {
        mContent.append("ThreadInfo:" + EOL);
        mContent.append("name=" + t.getName() + EOL);
        mContent.append("id=" + t.getId() + EOL);
        mContent.append("priority=" + t.getPriority() + EOL);
        // getThreadGroup returns null once a thread has terminated, so the group line is left out
        // in that case.
        if (null != t.getThreadGroup()) {
            mContent.append("groupName=" + t.getThreadGroup().getName() + EOL);
        }
        // The id of this process, not of the crashed thread.
        mContent.append("Pid=" + android.os.Process.myPid() + EOL);
    }

    /**
     * Both accessors pass through to CrashClient's static address, so any value set here is shared
     * by all callers.
     */
    public String getUrl() {
        return CrashClient.getUrl();
    }

    public void setUrl(String url) {
        CrashClient.setUrl(url);
    }
}
