package com.ly.spat.dsf.context;

/**
 * 一次调用的上下文
 */
public class RequestContext {
}
