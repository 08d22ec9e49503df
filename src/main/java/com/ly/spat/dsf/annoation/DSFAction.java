/*
 * Runtime-retained method annotation naming the remote action; the tests see it as the last path
 * segment, as in /shop/find.
 */
package com.ly.spat.dsf.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * action名，作为路径的最后一段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DSFAction {
    String value();
}
