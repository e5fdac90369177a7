/*
 * Holds one fixed version string, readable as a constant or via getVersion.
 */
package com.taldetec.jimi.otasdk.utils;

public class Version {
    /**
     * 当前版本号
     */
    public static final String VERSION = "1.0.3";

    /**
     * Static, so callers need no instance.
     */
    public static String getVersion() {
        return VERSION;
    }
}
