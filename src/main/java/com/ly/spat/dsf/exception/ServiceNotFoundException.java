/*
 * Unchecked; the tests see the message "service 'missing' not found".
 */
package com.ly.spat.dsf.exception;

/**
 * 控制中心找不到要调用的服务
 */
public class ServiceNotFoundException extends RuntimeException {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
