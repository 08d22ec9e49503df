/*
 * Unchecked; the tests expect it when a proxy method has no @DSFAction.
 */
package com.ly.spat.dsf.exception;

public class DSFException extends RuntimeException {

    public DSFException(String message) {
        super(message);
    }
}
