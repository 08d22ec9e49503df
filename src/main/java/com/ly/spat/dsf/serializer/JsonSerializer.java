/*
 * Serializer over one shared Gson, which is thread-safe; reading takes a Type, so generic targets
 * such as List<Item> keep their element type.
 */
package com.ly.spat.dsf.serializer;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonSerializer implements Serializer {

    private static final Gson gson = new Gson();

    @Override
    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

    @Override
    public <T> T serializer(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
