/*
 * Builds and caches one HttpService for each combination of env, group, service, version and
 * compatibility flag, and keeps their endpoint lists fresh. getService and getInCompatibleService
 * first run config(), which fills the registry host, client name and hosts from
 * dsf_application.properties when registryhost is blank. They then prefix gsName with the env from
 * EnvUtils, form the cache key and, under lock, create and init a service only if none is cached
 * yet. A daemon thread refreshes the endpoints of every cached service 5 seconds after start and
 * every 60 seconds after that, clearing each service's exclusion list after a successful refresh.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.client.utils.EnvUtils;
import com.ly.spat.dsf.utils.StringUtils;
import com.ly.spat.dsf.utils.VersionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class DSFProxy {

    private static final Logger logger = LoggerFactory.getLogger(DSFProxy.class);

    /**
     * Created when the class loads, so newInstance returns this instance.
     */
    private static DSFProxy proxy = new DSFProxy();
    //服务代理实例容器 key:gsName_sName_version
    private static final Map<String, HttpService> client_map = new ConcurrentHashMap<>();

    /**
     * Serialises service creation across both getService variants, so each key is initialised only
     * once.
     */
    private final Object lock = new Object();

   //注册中心地址
    @Value("${dsf.service.config.registryhost:}")
    private String registryhost;

    @Value("${dsf.service.config.env:}")
    private String configEnv;

    @Value("${dsf.service.config.targetenv:}")
    private String targetenv;

    @Value("${dsf.service.config.name:}")
    private String cname;

    @Value("${dsf.service.config.hosts:}")
    private String[] hosts;

    /**
     * A single daemon thread, so refreshes run one at a time and never keep the JVM alive.
     */
    private final ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "dsf-endpoints-refresh");
        thread.setDaemon(true);
        return thread;
    });
    private static final Properties p = new Properties();

    {
        // Instance initializer: every DSFProxy constructed schedules its own refresh of the shared
        // static map.
        service.scheduleAtFixedRate(() -> {
            if (!client_map.isEmpty()) {
                client_map.forEach((key, client) -> {
                    if (!Objects.isNull(client)) {
                        try {
                            client.findingEndpoints(client.getGsName(), client.getsName(),
                                    client.getVersion(), client.getActions());
                            client_map.put(key, client);
                            logger.info("gsName:{}, version:{} 更新本地缓存", client.getGsName(), client.getVersion());
                            // Cleared only after findingEndpoints succeeds; if it throws, the
                            // exclusions stay until a later successful pass.
                            client.getExclude_endpoints().clear();

                        } catch (Exception e) {
                            logger.error("更新地址出错.", e);
                        }
                    }
                });
            }

        }, 5000, 60000, TimeUnit.MILLISECONDS);
    }

    private DSFProxy() {
    }


    public static DSFProxy newInstance() {
        if (proxy == null) {
            synchronized (DSFProxy.class) {
                if (proxy == null) {
                    proxy = new DSFProxy();
                }
            }
        }
        return proxy;
    }

    /**
     * 新版本
     *
     * @param gsName  服务多组名称
     * @param sname   服务名称
     * @param version 服务版本号
     * @param <T>     服务接口类
     * @return 服务代理实例
     */
    public <T> HttpService getService(String gsName, String sname, String version) {
        VersionUtil.checkVersion(version);
        config();
        String env = EnvUtils.getEnv(gsName, p);
        gsName = initGsname(gsName, env);

        String key = generateKey(gsName, sname, version, false, env);
        // Fast path without the lock; the check is repeated inside the lock.
        if (client_map.containsKey(key)) {
            return client_map.get(key);
        }
        Objects.requireNonNull(registryhost, "控制中心地址不能为空");
        Objects.requireNonNull(cname, "客户端应用标识不能为空");
        HttpService service = null;
        synchronized (lock) {
            if (Objects.isNull(client_map.get(key))) {
                // When the DAOKEAPPUK environment variable is set, it replaces the client name on
                // the proxy itself, so later services use it too.
                String cName = System.getenv("DAOKEAPPUK");
                if (StringUtils.isNotBlank(cName)) {
                    cname = cName;
                }
                service = new HttpService(gsName, sname, version, registryhost, cname);
                service.setHosts(hosts);
                service.init();
                // putIfAbsent together with the get below means every caller receives the cached
                // instance.
                client_map.putIfAbsent(key, service);

            }
        }

        return client_map.get(key);

    }


    private void config() {
        // Properties are loaded only while no registry host is set; once config sets one, later
        // calls skip the file.
        if (StringUtils.isBlank(registryhost)) {
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("dsf_application.properties")) {
                // A missing file gives a null stream, which load rejects with NullPointerException.
                p.load(in);
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                throw new IllegalStateException("非spring配置使用proxy,找不到dsf_application.properties或者配置有误");
            }

            // An environment variable with exactly this name takes precedence over the file.
            String host = System.getenv("dsf.service.config.registryhost");
            if (StringUtils.isNotBlank(host)) {
                registryhost = host;
            } else {
                registryhost = StringUtils.isNotBlank(registryhost) ? registryhost : p.getProperty("dsf.service.config.registryhost");
            }


            if (StringUtils.isBlank(cname)) {
                cname = p.getProperty("dsf.service.config.name");
            }

            String centerIps = p.getProperty("dsf.service.config.hosts");
            if (StringUtils.isNotBlank(centerIps)) {
                // Split on commas with no trimming, so "a, b" yields "a" and " b".
                hosts = centerIps.split(",");
            }
        }
    }

    /**
     * Builds HttpService with the extra true flag, and caches it under a key with isCompatible true,
     * apart from the entry getService keeps for the same arguments.
     */
    public <T> HttpService getInCompatibleService(String gsName, String sname, String version) {
        VersionUtil.checkVersion(version);
        config();
        String env = EnvUtils.getEnv(gsName, p);
        gsName = initGsname(gsName, env);

        String key = generateKey(gsName, sname, version, true, env);
        if (client_map.containsKey(key)) {
            return client_map.get(key);
        }
        Objects.requireNonNull(registryhost, "控制中心地址不能为空");
        Objects.requireNonNull(cname, "客户端应用标识不能为空");
        HttpService service = null;
        synchronized (lock) {
            if (Objects.isNull(client_map.get(key))) {
                String cName = System.getenv("DAOKEAPPUK");
                if (StringUtils.isNotBlank(cName)) {
                    cname = cName;
                }
                service = new HttpService(gsName, sname, version, registryhost, cname, true);
                service.setHosts(hosts);
                service.init();
                client_map.putIfAbsent(key, service);
            }
        }
        return client_map.get(key);
    }

    //兼容老版本服务调用方式

    /**
     * @param url 注册中心地址+未封装服务调用地址
     * @param <T> 服务接口类
     * @return 服务代理实例
     */
    public <T> HttpService getService(URL url) {

        return null;
    }

    /**
     * Key layout: an optional "env." prefix, then gsName_sname_version, plus _true for the
     * incompatible variant. Callers pass a gsName that is already prefixed, so env qa, group g,
     * service s and version 1.0 give qa.qa.g_s_1.0 when EnvUtils.checkEnv accepts qa.
     */
    public String generateKey(String gsName, String sname, String version, boolean isCompatible, String env) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(EnvUtils.checkEnv(env))) {
            sb.append(env).append(".");
        }
        sb.append(gsName).append("_").append(sname).append("_").append(version);
        if (isCompatible) {
            sb.append("_").append(isCompatible);
        }
        return sb.toString();
    }

    /**
     * Prefixes gsName with "env." when EnvUtils.checkEnv(env) is not blank, so g becomes qa.g;
     * otherwise gsName is returned unchanged.
     */
    private String initGsname(String gsName, String env) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(EnvUtils.checkEnv(env))) {
            sb.append(env).append(".");
        }
        return sb.append(gsName).toString();
    }
}
