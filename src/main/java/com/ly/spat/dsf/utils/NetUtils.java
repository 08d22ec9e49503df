package com.ly.spat.dsf.utils;

import com.ly.spat.dsf.entity.Endpoint;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class NetUtils {

    /**
     * volatile publishes the cached address to other threads; concurrent first calls may each scan
     * the interfaces.
     */
    private static volatile String localIp;

    /**
     * 选中的控制中心地址，保留到调用方清空为止
     */
    private static final Map<String, String> center = new ConcurrentHashMap<>();

    /**
     * 本机第一个非回环的IPv4地址，没有时为127.0.0.1
     */
    public static String getLocalIp() {
        if (localIp == null) {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            localIp = address.getHostAddress();
                            return localIp;
                        }
                    }
                }
            } catch (SocketException e) {
                // 取不到网卡时使用回环地址
            }
            // Reached on SocketException or when no non-loopback IPv4 address exists; the fallback
            // is cached too.
            localIp = "127.0.0.1";
        }
        return localIp;
    }

    /**
     * 解析 http://host:port 形式的地址
     */
    public static List<Endpoint> getEndpoints(String[] ips) {
        List<Endpoint> list = new ArrayList<>();
        if (ips != null) {
            for (String ip : ips) {
                list.add(toEndpoint(ip));
            }
        }
        return list;
    }

    /**
     * 轮询：所有调用共用index
     */
    public static Endpoint pick(AtomicInteger index, String[] ips) {
        // floorMod keeps the slot in range after the counter overflows: with 3 addresses index 4
        // gives slot 1, and Integer.MIN_VALUE also gives slot 1; an empty array throws
        // ArithmeticException.
        return toEndpoint(ips[Math.floorMod(index.getAndIncrement(), ips.length)]);
    }

    /**
     * 随机选一个控制中心地址放入CONTROL_CENTER_IP，返回的map在被清空前一直使用这个地址
     */
    public static Map<String, String> pickIp(String[] hosts) {
        // The first caller's random pick sticks; later hosts arrays are ignored until the key is
        // removed from the shared map, which is returned itself.
        center.computeIfAbsent("CONTROL_CENTER_IP", key -> hosts[ThreadLocalRandom.current().nextInt(hosts.length)]);
        return center;
    }

    public static Endpoint toEndpoint(String ip) {
        URI uri = URI.create(ip.trim());
        return new Endpoint(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
    }
}
