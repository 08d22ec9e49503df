package com.ly.spat.dsf.client.v2;

import okhttp3.Request;

/**
 * 客户端请求过滤器
 */
public interface Filter {

    /**
     * @param request 客户端请求内容
     * @return 是否过滤
     */
    boolean doFilter(Request request);
}
