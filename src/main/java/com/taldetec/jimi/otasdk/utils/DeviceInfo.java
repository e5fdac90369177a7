/*
 * Reports device identity, memory and storage through AppManager's shared Context, so
 * AppManager.setContext must run first. The serial is a static cache: setDeviceSn sets it, or
 * getSN fills it lazily from TelephonyManager. The memory and disk methods query ActivityManager
 * and StatFs and join the formatted sizes as "available/total". Storage uses the app's external
 * files directory when one is available, otherwise the internal files directory. If the first
 * attempt throws, it retries once on internal storage.
 */
package com.taldetec.jimi.otasdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.File;

public class DeviceInfo {

    public static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Empty means unknown. getSN repeats the telephony lookup on every call while this stays
     * empty.
     */
    private static String mSN = "";

    public static String getSN() {
        if (TextUtils.isEmpty(mSN)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) AppManager.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Without phone permission, getDeviceId throws a SecurityException. The catch
                // below then leaves mSN empty, and a null id also leaves it empty.
                String imei = telephonyManager.getDeviceId();
                if (imei != null) {
                    mSN = imei;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSN;
    }

    public static void setDeviceSn(String sn) {
        mSN = sn;
    }

    public String getDeviceName () {
        return Build.DEVICE;
    }

    public long getAvailMem() {
        Context context = AppManager.getContext();
        ActivityManager activityManager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Fills the MemoryInfo passed in. availMem and totalMem are byte counts.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public long getTotalMem() {
        Context context = AppManager.getContext();
        ActivityManager activityManager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public String getMemStatus() {
        String memStatus = "";
        Context context = AppManager.getContext();
        // Each getter makes its own ActivityManager query, so the two numbers come from separate
        // snapshots.
        memStatus = Formatter.formatFileSize(context, getAvailMem()) + "/" +
                Formatter.formatFileSize(context, getTotalMem());
        return memStatus;
    }

    /**
     * 获取SDCARD总共的存储空间
     *
     * @param path sdcard 内存路径
     * @return 总存储空间（字节）
     */
    public static long getStorageTotalSpace(String path) {
        StatFs statFs = new StatFs(path);
        // API 18 added the byte-count getters. Older versions multiply block size by block count,
        // casting to long first; for example, 4096 * 1,000,000 would overflow an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getTotalBytes();
        } else {
            return (long) statFs.getBlockSize() * statFs.getBlockCount();
        }
    }

    /**
     * 获取SDCARD的有效存储空间
     *
     * @param path sdcard 内存路径
     * @return 可用存储空间（字节）
     */
    public static long getStorageAvailableSpace(String path) {
        StatFs statFs = new StatFs(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        } else {
            // Available blocks times block size, with the same long cast as getStorageTotalSpace.
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        }
    }

    /**
     * 获取缓存的路径
     *
     * @param context 上下文对象
     * @return 缓存路径，外部存储可用时返回外部存储中的应用文件目录（取最后一个）：storage/sdcard/Android/data/package name/files
     * 否则返回内部存储中的路径：data/data/package name/files
     */
    public static String getCachePath(Context context) {

        String cachePath = null;
        // Internal storage is used here only when external storage is both unmounted and
        // removable. Unmounted but non-removable storage still goes to the branches below.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            cachePath = context.getFilesDir().getAbsolutePath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            // The loop keeps the last entry, which is the secondary external volume when one
            // exists. An empty array leaves cachePath null.
            for (File file : files) {
                cachePath = file.getAbsolutePath();
            }
        } else {
            cachePath = context.getFilesDir().getAbsolutePath();
        }

        return cachePath;
    }

    public String getDiskStatus() {
        String diskStatus = "";
        Context context = AppManager.getContext();
        try {
            // getCachePath is called twice, once for each figure.
            diskStatus = Formatter.formatFileSize(context, getStorageAvailableSpace(getCachePath(context))) + "/" +
                    Formatter.formatFileSize(context, getStorageTotalSpace(getCachePath(context)));
        } catch (Exception e) {
            // Any exception from the first attempt falls back to the internal files directory.
            try {
                String cachePath = context.getFilesDir().getAbsolutePath();
                diskStatus = Formatter.formatFileSize(context, getStorageAvailableSpace(cachePath)) + "/" +
                        Formatter.formatFileSize(context, getStorageTotalSpace(cachePath));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Stays an empty string when both attempts throw.
        return diskStatus;
    }
}
