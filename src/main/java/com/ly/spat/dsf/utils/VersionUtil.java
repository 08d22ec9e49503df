/*
 * Throws IllegalArgumentException unless the whole string is dot-joined digits: "1" and "1.0"
 * pass, "1." and "v1" fail.
 */
package com.ly.spat.dsf.utils;

public class VersionUtil {

    /**
     * 版本号不能为空，且只能是用点连接的数字，例如 1.0.2
     */
    public static void checkVersion(String version) {
        if (StringUtils.isBlank(version) || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("版本号格式有误:'" + version + "'");
        }
    }
}
