/*
 * Runtime-retained parameter annotation naming a query parameter; the tests see find("green tea",
 * 2) arrive with name and count in the query.
 */
package com.ly.spat.dsf.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求地址参数名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {
    String value();
}
