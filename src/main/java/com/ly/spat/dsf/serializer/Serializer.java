/*
 * JSON conversion contract: toJson writes text, serializer reads it into a Type.
 */
package com.ly.spat.dsf.serializer;

import java.lang.reflect.Type;

public interface Serializer {

    String toJson(Object obj);

    <T> T serializer(String json, Type type);
}
