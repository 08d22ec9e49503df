/*
 * Shared UTF-8 constant; JzmqUtils uses it to encode and decode ZeroMQ frames.
 */
package com.ly.spat.dsf.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CharsetUtils {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
