/*
 * Filled by JzmqUtils.request from a multi-frame reply; with exactly two frames message and
 * lastFrame hold the same text, and with one frame both stay null.
 */
package com.ly.spat.dsf.entity;

/**
 * 控制中心的回复
 */
public class ZMQResponse {

    private int code;

    private String message;

    private String lastFrame;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLastFrame() {
        return lastFrame;
    }

    public void setLastFrame(String lastFrame) {
        this.lastFrame = lastFrame;
    }
}
