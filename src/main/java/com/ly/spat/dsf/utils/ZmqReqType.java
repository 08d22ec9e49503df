/*
 * Control center request kinds; JzmqUtils connects to the port, so SERVICE_FIND reaches port 9101.
 */
package com.ly.spat.dsf.utils;

/**
 * 控制中心的服务：port既是端口，也是服务id（SID）
 */
public enum ZmqReqType {
    SERVICE_FIND(9101, "ServiceFind");

    public final int port;

    public final String sname;

    ZmqReqType(int port, String sname) {
        this.port = port;
        this.sname = sname;
    }
}
