/*
 * Static helper for the OTA code. It holds one process-wide Context that most methods here and in
 * DeviceInfo read, so setContext must run before them; until then getContext returns null. It
 * reads this app's version, install times and manifest meta-data from PackageManager, and turns a
 * failed lookup into 0 or an empty string. It keeps crash read/write indices and two post-update
 * flags in the "JMOTA" SharedPreferences file. It also checks which package owns the front task,
 * and starts UpdateService.
 */
package com.taldetec.jimi.otasdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.taldetec.jimi.otasdk.UpdateService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppManager {
    public static final String TAG = AppManager.class.getSimpleName();
    /**
     * Shared by every Context-based helper here and in DeviceInfo; it stays null until setContext
     * is called.
     */
    public static Context mContext;

    /**
     * Starts empty and changes only through setAppName; it is not read from the package.
     */
    public static String mAppName = "";

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context ctx) {
        mContext = ctx;
    }

    //start UpdateService
    public static void startUpdateService() {
        // Explicit intent for UpdateService, started through the stored Context, which must
        // already be set.
        Intent i = new Intent(getContext(), UpdateService.class);
        getContext().startService(i);
    }

    public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        String packageName = getContext().getPackageName();
        // Flags of 0 ask for no optional sections; the version fields and install times read below
        // are still filled.
        return getContext().getPackageManager().getPackageInfo(packageName, 0);
    }

    public static PackageInfo getPackageInfo(String packageName) throws PackageManager.NameNotFoundException {
        return getContext().getPackageManager().getPackageInfo(packageName, 0);
    }

    /**
     * A failed lookup gives 0, which callers cannot tell apart from a real versionCode of 0.
     */
    public static int getLocalVersion() {
        int version = 0;
        try {
            version = getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            versionName = getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppName() {
        return mAppName;
    }

    public static void setAppName(String name) {
        mAppName = name;
    }

    /**
     * A null or empty name falls back to this app's own package. An unknown package name prints
     * the trace and yields 0.
     */
    public static int getLocalVersion(String pn) {
        int version = 0;
        if (pn != null && pn.length() > 0) {
            try {
                version = getPackageInfo(pn).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            version = getLocalVersion();
        }
        return version;
    }

    /**
     * Reads the JM_API_TOKEN meta-data entry from the application element of the manifest. The
     * empty default survives only a NameNotFoundException; if the key is absent, Bundle.getString
     * gives null.
     */
    public static String getApiToken() {
        ApplicationInfo applicationInfo = null;
        String token = "";
        try {
            applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            token = applicationInfo.metaData.getString("JM_API_TOKEN");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Same lookup as getApiToken, for the JM_APP_KEY entry, with the same null-versus-empty
     * behaviour.
     */
    public static String getAppKey() {
        ApplicationInfo applicationInfo = null;
        String key = "";
        try {
            applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            key = applicationInfo.metaData.getString("JM_APP_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }


    /**
     * Formats epoch milliseconds in the device's default time zone. For example, 0 shows as
     * 1970-01-01 00:00:00 only when that zone is UTC. A new formatter is built on each call, so no
     * formatter is shared between threads.
     */
    private static String longToDate(long lo) { //lo is in milliseconds
        Date d = new Date(lo);
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sd.format(d);
    }

    public static String getFirstInstallTime() {
        String firstInstallTime = "";
        try {
            // Returns an empty string if the package lookup fails.
            firstInstallTime = longToDate(getPackageInfo().firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    public static String getLastUpdateTime() {
        String lastUpdateTime = "";
        try {
            lastUpdateTime = longToDate(getPackageInfo().lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

//
// Crash reading & writing
//

    private static final String SP_NAME = "JMOTA";
    /**
     * Keys in the "JMOTA" preferences file. Both indices read as -1 until they are first written.
     */
    private static final String CRASH_WRITE_INDEX = "crash_write_index";
    private static final String CRASH_READ_INDEX = "crash_read_index";

    public static int getCrashWriteIndex() {
        int res = -1;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        res = sharedPreferences.getInt(CRASH_WRITE_INDEX,
                -1);
        return res;
    }

    public static void setCrashWriteIndex(int index) {
        // Skips the write when the stored value already matches. commit() writes to disk before it
        // returns.
        if (index == getCrashWriteIndex())
            return;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(CRASH_WRITE_INDEX, index);
        edit.commit();
    }

    //Crash read index
    public static int getCrashReadIndex() {
        int res = -1;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        res = sharedPreferences.getInt(CRASH_READ_INDEX,
                -1);
        return res;
    }

    public static void setCrashReadIndex(int index) {
        // Same compare-then-commit pattern as setCrashWriteIndex, for the read index.
        if (index == getCrashReadIndex())
            return;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(CRASH_READ_INDEX, index);
        edit.commit();
    }

    public static String getRunningPackageName(){
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the front task. If the list is empty, get(0) throws
        // IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
        String packageName = cinfo.topActivity.getPackageName();
        Log.v(TAG, "getRunningPackageName: " +  packageName);
        return packageName;
    }

    public static boolean isCurrentPackageRunning(){
        String packageName = getContext().getPackageName();
        // True only when this app's package owns the front task's top activity.
        boolean res = getRunningPackageName().equals(packageName);
        Log.v(TAG, "isCurrentPackageRunning: " + res);
        return res;
    }

    /**
     * Matched literally against the front task's package name.
     */
    private static final String INSTALLER_PACKAGE_NAME = "com.android.packageinstaller";

    public static boolean isInstallerPackageRunning(){
        boolean res = getRunningPackageName().equals(INSTALLER_PACKAGE_NAME);
        Log.v(TAG, "isInstallerPackageRunning: " + res);
        return res;
    }

    //open app after update flag
    private static final String OPEN_APP_AFTER_UPDATE = "open_app_after_update";

    public static boolean getOpenAppAfterUpdateFlag() {
        boolean res = false;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        // Defaults to false until setOpenAppAfterUpdateFlag stores a value.
        res = sharedPreferences.getBoolean(OPEN_APP_AFTER_UPDATE,
                false);
        Log.v(TAG, "getOpenAppAfterUpdateFlag: " + res );
        return res;
    }

    public static void setOpenAppAfterUpdateFlag(boolean flag){
        // The write and the log line happen only when the value changes.
        if(flag == getOpenAppAfterUpdateFlag())
            return;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(OPEN_APP_AFTER_UPDATE, flag);
        edit.commit();
        Log.v(TAG, "setOpenAppAfterUpdateFlag: " + flag);
    }

    private static final String REBOOT_AFTER_UPDATE = "reboot_after_update";
    public static boolean getRebootAfterUpdateFlag() {
        boolean res = false;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        // Defaults to false until setRebootAfterUpdateFlag stores a value.
        res = sharedPreferences.getBoolean(REBOOT_AFTER_UPDATE,
                false);
        return res;
    }

    public static void setRebootAfterUpdateFlag(boolean flag){
        if(flag == getRebootAfterUpdateFlag())
            return;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(REBOOT_AFTER_UPDATE, flag);
        edit.commit();

        Log.v(TAG, "setRebootAfterUpdateFlag: " + flag);
    }

    /**
     * Clears both post-update flags. Each setter commits only if the stored flag is currently
     * true.
     */
    public static void resetUpdateFlag() {
        setRebootAfterUpdateFlag(false);
        setOpenAppAfterUpdateFlag(false);
    }

    public static void setDeviceSn(String sn) {
        // Overrides the serial that DeviceInfo.getSN would otherwise take from TelephonyManager.
        DeviceInfo.setDeviceSn(sn);
    }

    public static String getBuildTime() {
        String buildTime = "";
        return buildTime;
    }

    public static boolean isSystemApp() {
        boolean result = false;
        try {
            String apkPath = getContext().getPackageCodePath();
            // Prefix test on the APK path. For example, /system/app/Foo/Foo.apk gives true, while
            // /data/app/... or /system/priv-app/... gives false. Any exception also leaves false.
            result = apkPath.startsWith("/system/app/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
