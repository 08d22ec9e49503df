/*
 * Stores the start() time in epoch milliseconds; each call overwrites it.
 */
package com.ly.spat.dsf.utils;

public class StopWatch {

    private long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }
}
