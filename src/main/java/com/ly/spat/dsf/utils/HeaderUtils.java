/*
 * Loads dsf_application.properties once, under the class lock, and hands every caller the same
 * cached Properties.
 */
package com.ly.spat.dsf.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HeaderUtils {

    private static Properties p;

    /**
     * classpath上的dsf_application.properties，只读一次；找不到时为空
     */
    public static synchronized Properties getP() {
        if (p == null) {
            Properties properties = new Properties();
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("dsf_application.properties")) {
                // A missing file caches an empty Properties, so it is never looked up again.
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                // p stays null here, so the next call retries the load.
                throw new IllegalStateException("dsf_application.properties 读取失败", e);
            }
            p = properties;
        }
        return p;
    }
}
