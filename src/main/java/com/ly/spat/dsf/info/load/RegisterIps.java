/*
 * Plain holder for the control center address array, stored and returned without copying.
 */
package com.ly.spat.dsf.info.load;

/**
 * 控制中心地址列表
 */
public class RegisterIps {

    private String[] server;

    public String[] getServer() {
        return server;
    }

    public void setServer(String[] server) {
        this.server = server;
    }
}
