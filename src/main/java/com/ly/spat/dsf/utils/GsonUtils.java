/*
 * Keeps generic arguments, so Gson can decode a List<Item> return as Items rather than maps.
 */
package com.ly.spat.dsf.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class GsonUtils {

    /**
     * 方法的泛型返回值类型，例如 List&lt;Foo&gt;
     */
    public static Type getType(Method method) {
        return method.getGenericReturnType();
    }
}
