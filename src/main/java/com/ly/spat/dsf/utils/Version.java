/*
 * Reads the running JVM's java.version system property on each call.
 */
package com.ly.spat.dsf.utils;

public class Version {

    /**
     * 客户端平台版本号：运行的Java版本
     */
    public static String getVersion() {
        return System.getProperty("java.version");
    }
}
