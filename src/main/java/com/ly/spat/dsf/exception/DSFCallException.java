/*
 * Unchecked call failure; the tests expect it for refused connections, endpoints that all fail,
 * exhausted retries and failed async results.
 */
package com.ly.spat.dsf.exception;

/**
 * 服务调用失败
 */
public class DSFCallException extends RuntimeException {

    public DSFCallException(String message) {
        super(message);
    }

    public DSFCallException(Throwable cause) {
        super(cause);
    }

    public DSFCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
