/*
 * Holds one update record as nine string fields, each read and written through its own getter and
 * setter with no checks or conversion, so null or any text is stored exactly as given. Values that
 * act as flags or version numbers are kept as text, so callers must parse or compare them
 * themselves. The class is package-private, so only code in this package can build or read it.
 */
package com.taldetec.jimi.otasdk.update;

class UpdateInfoModel {
    private String appName;
    /**
     * Stored as a string, so a plain text comparison would put "10" before "9"; numeric order
     * needs parsing first.
     */
    private String newVersionCode;
    private String updateUrl;
    private String upgradeInfo;
    /**
     * This and the next two settings are strings, not booleans, so what counts as on or off is
     * decided by whoever reads them.
     */
    private String showInstallDialog;
    private String showUpdateDialog;
    private String openAppAfterUpdate;
    private String packageName;
    private String versionName;

    public String getAppName() {
        return appName;
    }

    public String getNewVersionCode() {
        return newVersionCode;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }


    public String getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setNewVersionCode(String newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setUpgradeInfo(String upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    public String getShowInstallDialog() {
        return showInstallDialog;
    }

    public void setShowInstallDialog(String showInstallDialog) {
        this.showInstallDialog = showInstallDialog;
    }

    public String getShowUpdateDialog() {
        return showUpdateDialog;
    }

    public void setShowUpdateDialog(String showUpdateDialog) {
        this.showUpdateDialog = showUpdateDialog;
    }

    public String getOpenAppAfterUpdate() {
        return openAppAfterUpdate;
    }

    public void setOpenAppAfterUpdate(String openAppAfterUpdate) {
        this.openAppAfterUpdate = openAppAfterUpdate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Builds the text in field order but leaves out versionName, so that value never appears here;
     * null fields print as null.
     */
    @Override
    public String toString() {
        return "UpdateInfoModel{" +
                "appName='" + appName + '\'' +
                ", newVersionCode='" + newVersionCode + '\'' +
                ", updateUrl='" + updateUrl + '\'' +
                ", upgradeInfo='" + upgradeInfo + '\'' +
                ", showInstallDialog='" + showInstallDialog + '\'' +
                ", showUpdateDialog='" + showUpdateDialog + '\'' +
                ", openAppAfterUpdate='" + openAppAfterUpdate + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
