/*
 * Asks the control center over a fresh REQ socket from one shared ZContext, waits up to 3000 ms
 * and parses the reply frames into a ZMQResponse.
 */
package com.ly.spat.dsf.utils;

import com.ly.spat.dsf.entity.ZMQResponse;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * 向控制中心发ZeroMQ REQ请求
 */
public class JzmqUtils {

    private static final ZContext context = new ZContext();

    /**
     * 等待回复的毫秒数
     */
    private static final int timeout = 3000;

    /**
     * 回复是多帧消息：第一帧状态码，第二帧信息，最后一帧JSON报文。超时无回复时返回null
     */
    public ZMQResponse request(String host, ZmqReqType type, String body) {
        // A new socket each call, because a REQ socket that timed out waiting for a reply cannot
        // send again.
        ZMQ.Socket socket = context.createSocket(SocketType.REQ);
        try {
            socket.setLinger(0);
            socket.setReceiveTimeOut(timeout);
            socket.connect("tcp://" + host + ":" + type.port);
            socket.send(body.getBytes(CharsetUtils.UTF_8));
            byte[] frame = socket.recv();
            if (frame == null) {
                return null;
            }
            ZMQResponse response = new ZMQResponse();
            response.setCode(Integer.parseInt(new String(frame, CharsetUtils.UTF_8).trim()));
            int i = 1;
            while (socket.hasReceiveMore()) {
                String text = new String(socket.recv(), CharsetUtils.UTF_8);
                // Only the first extra frame sets message; lastFrame is overwritten by every extra
                // frame.
                if (i++ == 1) {
                    response.setMessage(text);
                }
                response.setLastFrame(text);
            }
            return response;
        } finally {
            context.destroySocket(socket);
        }
    }
}
