/*
 * Uploads stored crash logs one at a time, treating ten cache files, Crash_00.txt to Crash_09.txt,
 * as a ring buffer. A write index and a read index, both held through AppManager, mark the last
 * file saved and the last file uploaded. Whenever they differ, uploadLog reads the file after the
 * read index and posts it as JSON. A success reply advances the read index and, if files remain,
 * asks CrashManager to upload again in ten seconds; a failed request asks it to check again in
 * sixty.
 */
package com.taldetec.jimi.otasdk.crash;

import android.util.Log;

import com.taldetec.jimi.otasdk.OtaConfig;
import com.taldetec.jimi.otasdk.http.OkhttpManager;
import com.taldetec.jimi.otasdk.http.PostParams;
import com.taldetec.jimi.otasdk.http.ResultCode;
import com.taldetec.jimi.otasdk.utils.AppManager;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/* 上传升级崩溃日志 */
public class CrashClient {
    public static final String TAG = CrashClient.class.getSimpleName();

    CrashManager mCrashManager = CrashManager.getInstance();

    /**
     * Static, so setUrl changes the endpoint for every instance.
     */
    private static String mUrl = OtaConfig.UPLOAD_CRASH_URL;

    public void uploadLog() {
        if (!shouldUploadLog()) {
            return;
        }

        PostParams params = new PostParams();
        params.setDefault();
        String content = readLog();
        params.put("content", content);

        Log.v(TAG, "uploadLog URL = " + mUrl);

        OkhttpManager.postAsyncJson(mUrl, params.toJson(), new OkhttpManager.DataCallBack() {
            @Override
            public void requestFailure(Request request, Exception e) {
                // 上报失败，则1分钟后尝试检查并再次上报
                mCrashManager.checkUploadCrash(60);
            }

            @Override
            public void requestSuccess(String result) {

                Log.v(TAG, "uploadLog, requestSuccess");
                Log.v(TAG, result);
                // The read index advances only on a confirmed success, so a failed or rejected
                // upload leaves the same file to be sent again.
                if (ResultCode.isSuccess(result)) {
                    CrashClient.updateReadIndex();
                    if (shouldUploadLog()) {
                        // 延时10秒发送下一个日志
                        mCrashManager.uploadCrash(10);
                    }
                }
            }
        });

    }

    public void checkUploadLog() {
        if (shouldUploadLog()) {
            uploadLog();
        }
    }

    private boolean shouldUploadLog() {
        // Equal indexes mean every saved file has been sent; for example, read 3 and write 5 means
        // Crash_04.txt and Crash_05.txt are pending.
        return getReadIndex() != getWriteIndex();
    }

    private static int getWriteIndex() {
        return AppManager.getCrashWriteIndex();
    }

    private static int getReadIndex() {
        return AppManager.getCrashReadIndex();
    }

    private static int getNextWriteIndex() {
        int curr = getWriteIndex();
        // Wraps modulo 10: an index of 9 gives 0, so Crash_09.txt is followed by Crash_00.txt.
        int next = (curr + 1) % 10;
        return next;
    }

    private static int getNextReadIndex() {
        int curr = getReadIndex();
        int next = (curr + 1) % 10;
        return next;
    }

    public static String getNextSaveFileName() {

        String id = "00"; // TODO 注意日志文本文件命名
        try {
            // Zero-padded to two digits so the name matches the read side; for example, 7 gives
            // Crash_07.txt.
            id = String.format("%02d", getNextWriteIndex());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = "Crash_" + id + ".txt";
        return name;

    }

    private String getNextReadFileName() {

        String id = "00"; // TODO 注意日志文本文件命名
        try {
            // Names the file one past the read index, which is the oldest file not yet uploaded.
            id = String.format("%02d", getNextReadIndex());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = "Crash_" + id + ".txt";
        return name;

    }

    public static void updateWriteIndex() {
        int next = getNextWriteIndex();
        AppManager.setCrashWriteIndex(next);
    }

    public static void updateReadIndex() {
        int next = getNextReadIndex();
        AppManager.setCrashReadIndex(next);
    }

    /**
     * 读取一次只读10K数据
     */
    private String readLog() {
        // Reads at most 10240 bytes from the start of the file. Any exception, such as a missing
        // file, leaves the content empty, and that empty string is still posted.
        String content = "";
        FileInputStream fileInputStream = null;

        try {

            String fileName = getNextReadFileName();
            Log.v(TAG, "uploadLog fileName = " + fileName);

            // Files live in the app cache directory, so AppManager's context must be set before an
            // upload.
            File file = new File(AppManager.getContext().getCacheDir(), fileName);
            fileInputStream = new FileInputStream(file);

            int available = fileInputStream.available();
            if (0 < available) {
                // 一次只读10K数据
                int len = Math.min(available, 1024 * 10);
                byte[] buffer = new byte[len];
                fileInputStream.read(buffer, 0, len);
                content = new String(buffer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return content;
    }

    public static String getUrl() {
        return mUrl;
    }

    public static void setUrl(String url) {
        mUrl = url;
    }


}
