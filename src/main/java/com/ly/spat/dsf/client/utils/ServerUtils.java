package com.ly.spat.dsf.client.utils;

import com.ly.spat.dsf.info.load.RegisterIps;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerUtils {

	/**
	 * This is a single cache for every domain: once filled, getHosts returns it whatever domain is
	 * passed.
	 */
	private volatile static RegisterIps ips = null;

	/**
	 * One hour in milliseconds. The refresh runs every period * 2 (two hours), first after 20
	 * seconds.
	 */
	private static final long period = 1 * 60 * 60 * 1000L;

	private static final Logger logger = LoggerFactory.getLogger(ServerUtils.class);

	private volatile static String domain;

	static {
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "dsf-dns-refresh");
			thread.setDaemon(true);
			return thread;
		});
		// A failed run is caught and logged, since a run that throws would cancel all later runs.
		service.scheduleAtFixedRate(() -> {
					logger.debug("async update dns");
					// Re-resolves the last domain asked for, so changed addresses replace the cache.
					if (!Objects.isNull(domain)) {
						try {
							parseDns(domain);
							logger.debug("异步更新DNS成功");
						} catch (Exception e) {
							logger.error("异步更新DNS失败", e);
						}
					}
		} ,20000,period * 2,TimeUnit.MILLISECONDS);
	}

	public static String[] getHosts(String domain) {
		// Stored so the scheduled refresh knows which domain to resolve.
		ServerUtils.domain = domain;
		if (ips != null && ips.getServer().length > 0) {
			return ips.getServer();
		}
		return parseDns(domain);
	}

	private static String[] parseDns(String domain) {
		try {
			List<String> list = new ArrayList<>();
			InetAddress[] addresses = InetAddress.getAllByName(domain);
			for (InetAddress addr : addresses) {
				list.add(addr.getHostAddress());
			}
			// Filled before it is published, so getHosts never sees a cache without servers.
			RegisterIps found = new RegisterIps();
			found.setServer(list.toArray(new String[]{}));
			ips = found;
		} catch (Exception e) {
			throw new IllegalStateException("registryhost parse error, please check config" + e.getMessage());
		}
		return ips.getServer();
	}
}
