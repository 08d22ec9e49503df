/*
 * Unchecked; the tests expect it once the ControlCenter test server is closed.
 */
package com.ly.spat.dsf.exception;

/**
 * 控制中心无响应
 */
public class ServiceFindingException extends RuntimeException {

    public ServiceFindingException(String message) {
        super(message);
    }
}
