/*
 * Runtime-retained type annotation naming the service; direct calls in the tests put it first in
 * the path, as in /shop/find.
 */
package com.ly.spat.dsf.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务名，直连调用时作为路径的第一段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DSFService {
    String value();
}
