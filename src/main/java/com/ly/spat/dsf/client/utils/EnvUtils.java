/*
 * Resolves the environment name for a registry, and maps recognized environment names to an empty
 * string.
 */
package com.ly.spat.dsf.client.utils;

import com.ly.spat.dsf.constants.Constants;
import com.ly.spat.dsf.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class EnvUtils {

    private static final List<String> envs = Arrays.asList(Constants.ENV);

    /**
     * The property keyed by the registry name is tried first, then dsf.service.config.env, then
     * the DAOKEENV environment variable. Blank properties are skipped, and the result is null if
     * all three are unset.
     */
    public static String getEnv(String gsName, Properties p) {
        String env = p.getProperty(gsName);
        if(StringUtils.isNotBlank(env)) {
            return env;
        }
        env = p.getProperty("dsf.service.config.env");
        if(StringUtils.isNotBlank(env)) {
            return env;
        }
        return System.getenv("DAOKEENV");
    }
    
   
    // Known environments map to an empty string; anything else is returned unchanged.
    public static String checkEnv(String env) {
        if(envs.contains(env)) {
            return "";
        }
        return env;
    }

}
