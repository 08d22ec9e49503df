/*
 * Creates JDK dynamic proxies for a service interface, defined through the calling thread's
 * context class loader. One overload binds the proxy to a fixed ip and port through StandardProxy.
 * The others reach the service by registry name, service name and version through StandardProxy2.
 * Those default to a 6-second timeout and zero retries unless the caller passes them.
 */
package com.ly.spat.dsf.client.proxy;

import com.ly.spat.dsf.client.v2.DSFProxy;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

public class ProxyFactory {

	/**
	 * Read in default_timeunit, so 6 seconds, and used by the overloads that take no timeout or
	 * retry.
	 */
	private final static int default_timeout = 6;
	
	private final static TimeUnit default_timeunit = TimeUnit.SECONDS;
	
	
	@SuppressWarnings("all")
	public static <T> T getProxy(Class<T> clz, String ip, int port){
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {clz}, new StandardProxy(clz, ip, port));
	}


	/**
	 * 
	 * @param <T> 接口类型
	 * @param clz 接口的class
	 * @param gsName 注册中心的名字
	 * @param sname 服务名
	 * @param version 版本
	 * @return DSF服务代理的引用
	 */
	@SuppressWarnings("all")
    public static <T> T getProxy(Class<T> clz,String gsName, String sname, String version){
		// A null DSFProxy is passed here, and StandardProxy2 creates one on its first call.
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {clz}, 
				new StandardProxy2(clz, gsName, sname, version, default_timeout, default_timeunit, 0, null));
	}
	

	/**
	 * 
	 * @param <T> 接口类型
	 * @param clz 接口的class
	 * @param gsName 注册中心的名字
	 * @param sname 服务名
	 * @param version 版本
	 * @return DSF服务代理的引用
	 */
	@SuppressWarnings("all")
    public static <T> T getProxy(Class<T> clz, String gsName, String sname,
								 String version, DSFProxy dsfProxy){
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {clz}, 
				new StandardProxy2(clz, gsName, sname, version, default_timeout, default_timeunit, 0, dsfProxy));
	}
	
	@SuppressWarnings("all")
    public static <T> T getProxy(Class<T> clz,String gsName,
								 String sname, String version, int retry, int timeout,
								 TimeUnit unit, DSFProxy proxy) {
		// The arguments are reordered here: timeout and unit go before retry, matching
		// StandardProxy2's constructor rather than this method's own parameter order.
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {clz}, new StandardProxy2(clz, gsName, sname, version, timeout, unit, retry, proxy));
	}

	public static <T> T getJavassistProxy(Class<T> clz){
        return null;
    }
}
