/*
 * Installs an APK from a file path in one of two ways. silentInstall runs pm install -r in a child
 * process and judges the result by its text output. install hands the file to whatever activity
 * views package archives. The Context kept from construction is used only by install.
 */
package com.taldetec.jimi.otasdk.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/* 安装升级包: 静默安装(系统应用通过pm命令)或交给系统安装程序 */
public class AppInstall {
    public static final String TAG = "OTA-AppInstall";

    private Context mContext;

    public AppInstall(Context context) {
        mContext = context;
    }

    /**
     * 静默安装, 执行 pm install -r, 输出包含Success时返回true
     */
    public boolean silentInstall(String apkPath) {
        StringBuilder output = new StringBuilder();
        try {
            // -r replaces an existing install; stderr is merged so pm's error messages are read
            // from the same stream.
            Process process = new ProcessBuilder("pm", "install", "-r", apkPath)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            // The output is drained before waiting so the child cannot block on a full pipe; the
            // exit code is not checked.
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "silentInstall error: " + e);
            return false;
        }
        Log.v(TAG, "silentInstall: " + output);
        return output.toString().contains("Success");
    }

    /**
     * 弹窗安装, 交给系统安装程序
     */
    public void install(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK is required when starting an activity from a non-Activity context such as a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
