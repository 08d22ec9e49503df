/*
 * Gives callers one service (group name, service name, version) to call over HTTP, after asking a
 * control center over ZMQ which nodes serve it. findingEndpoints sends the discovery request;
 * findingResult and getApis then fill the action names, the per-action node lists in endpoints and
 * the per-tag node lists in groupEndpoints, and set platform. Synchronous calls go through
 * validCall, a node lookup, getIps, newBuilderClient, then httpRequest and getResult, which
 * recurse on failures. Asynchronous calls build the same request and enqueue a DSFFutureable. The
 * round-robin index, dotnetURI and headerValues are static and shared by every instance; so
 * discovery must fill actions before any call passes validCall.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.client.handler.HttpUrl;
import com.ly.spat.dsf.client.utils.ResponseUtils;
import com.ly.spat.dsf.client.utils.ServerUtils;
import com.ly.spat.dsf.constants.Constants;
import com.ly.spat.dsf.entity.Endpoint;
import com.ly.spat.dsf.entity.FindingBeans;
import com.ly.spat.dsf.entity.ZMQResponse;
import com.ly.spat.dsf.exception.DSFCallException;
import com.ly.spat.dsf.exception.ServiceFindingException;
import com.ly.spat.dsf.exception.ServiceNotFoundException;
import com.ly.spat.dsf.serializer.JsonSerializer;
import com.ly.spat.dsf.serializer.Serializer;
import com.ly.spat.dsf.utils.DateUtils;
import com.ly.spat.dsf.utils.HeaderUtils;
import com.ly.spat.dsf.utils.JzmqUtils;
import com.ly.spat.dsf.utils.NetUtils;
import com.ly.spat.dsf.utils.StringUtils;
import com.ly.spat.dsf.utils.Version;
import com.ly.spat.dsf.utils.ZmqReqType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 服务
 **/
public class HttpService implements Service {

    private static final Logger logger = LoggerFactory.getLogger(HttpService.class);

    /**
     * Lowercased by both constructors, so it is part of every map key and of equals and hashCode
     * in lowercase form.
     */
    private final String gsName;

    private final String sName;

    private final String version;

    /**
     * Lowercase action names; validCall rejects any action not listed here. getApis adds each
     * discovered API name when init passes this list to findingEndpoints.
     */
    private final List<String> actions = new ArrayList<>();

    /**
     * Ends each header line and closes the header block that getHeader puts in front of the
     * discovery JSON.
     */
    private final String CRLN_LINE = "\r\n";

    /**
     * Sends the SERVICE_FIND request to the chosen control center in findingEndpoints.
     */
    private final JzmqUtils utils = new JzmqUtils();

    /**
     * Taken from the first service group in the discovery response, or set by setPlatform.
     * buildUrl switches on "JAVA" and "DOTNET" to build the path; any other value leaves the URL
     * without a path.
     */
    private String platform;

    /**
     * Static, so every instance and thread passes the same counter to NetUtils.pick and to each
     * DSFFutureable.
     */
    private static volatile AtomicInteger index = new AtomicInteger(0);

    /**
     * Default serializer for request bodies, the discovery body and response parsing when a caller
     * gives none.
     */
    private Serializer serializer = new JsonSerializer();

    /**
     * Six units of the unit field, so the default read timeout is 6 seconds.
     */
    private final int defaultTimeout = 6;

    private final TimeUnit unit = TimeUnit.SECONDS;

    /**
     * Static map keyed by gsName_sName, filled by getApis with putIfAbsent, so the first URI seen
     * for a service stays. buildUrl reads it for DOTNET paths.
     */
    private static final Map<String, String> dotnetURI = new ConcurrentHashMap<>();

    /**
     * Starting client for every thread; newBuilderClient derives each thread's own client from it.
     */
    private final OkHttpClient sharedClient = new OkHttpClient();

    /**
     * Each calling thread keeps the client built for its own call, so concurrent calls with other
     * timeouts can't replace it between newBuilderClient and the request.
     */
    private final ThreadLocal<OkHttpClient> client = ThreadLocal.withInitial(() -> sharedClient);

    /**
     * Read only by initConfig, where it takes precedence over the DAOKEENV environment variable.
     */
    private String configEnv;

    /**
     * Passed to ServerUtils.getHosts to get control center addresses when hosts is empty.
     */
    private final String registryhost;

    /**
     * When non-empty, these control center addresses are used for discovery instead of
     * registryhost.
     */
    private String[] hosts;

    /**
     * Sent as the cname header on every call and as the CName line of the discovery header.
     */
    private final String cname;

    /** 服务发现兼容性问题 默认值：false */
    private boolean isCompatible;

    /**
     * Reads the response body as text for both success and error results in getResult.
     */
    private ResponseUtils resUtils = new ResponseUtils();

    public boolean isCompatible() {
        return isCompatible;
    }

    /**
     * Takes effect at the next findingEndpoints, which copies it into the Incompatible flag of the
     * request.
     */
    public void setCompatible(boolean isCompatible) {
        this.isCompatible = isCompatible;
    }

    public String getGsName() {
        return gsName;
    }

    public String getsName() {
        return sName;
    }

    public String getVersion() {
        return version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getConfigEnv() {
        return configEnv;
    }

    public void setConfigEnv(String configEnv) {
        this.configEnv = configEnv;
    }

    public String getRegistryhost() {
        return registryhost;
    }

    public String getCname() {
        return cname;
    }

    public String[] getHosts() {
        return hosts;
    }

    /**
     * Used by the next findingEndpoints; an empty or null array falls back to registryhost.
     */
    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    /**
     * The calling thread's client is rebuilt with the new read timeout on every call. OkHttp's
     * newBuilder keeps the connection pool and dispatcher of the client it copies, so rebuilding
     * does not open fresh pools.
     */
    public void newBuilderClient(long timeout, TimeUnit unit) {
        // readTimeout replaces the value carried over from the thread's previous client, so the
        // client keeps only the last timeout set.
        client.set(client.get().newBuilder().readTimeout(timeout, unit).build());
    }

    /** 该map，key为服务的 gsname_sname， value为每个api对应的服务节点的地址 */
    private final Map<String, Map<String, String[]>> endpoints = new ConcurrentHashMap<>();

    /**
     * Keyed by gsName_version; putExcludepoints adds nodes that refused a connection or answered
     * 307, and getIps leaves them out. The getter hands out this live map.
     */
    private final Map<String, List<Endpoint>> exclude_endpoints = new ConcurrentHashMap<>();

    public Map<String, List<Endpoint>> getExclude_endpoints() {
        return exclude_endpoints;
    }

    /** 该map，key为某个子服务组的 gsName + "_" + group, value 为子服务组下所有api（无论有多少个），对应的所有服务提供节点的地址 */
    private final Map<String, List<String>> groupEndpoints = new ConcurrentHashMap<>();

    /**
     * Cached by getHeader after the first successful Version.getVersion call.
     */
    private String pversion;

    /**
     * gsName.toLowerCase makes a null group name throw NullPointerException here.
     */
    HttpService(String gsName, String sName, String version, String registryhost, String cname, boolean isCompatible) {
        this.sName = sName;
        this.version = version;
        this.registryhost = registryhost;
        this.cname = cname;
        this.gsName = gsName.toLowerCase();
        this.isCompatible = isCompatible;
    }

    /**
     * Leaves isCompatible at its default false.
     */
    HttpService(String gsName, String sName, String version, String registryhost, String cname) {
        this.sName = sName;
        this.version = version;
        this.registryhost = registryhost;
        this.cname = cname;
        this.gsName = gsName.toLowerCase();
    }

    /**
     * 按配置环境或环境变量为服务组名加上环境前缀
     */
    @Deprecated
    private String initConfig(String gsName) {
        // configEnv wins over DAOKEENV; when it is set, the environment variable is not read. A
        // prefix is added only when the lowercased value is not in Constants.ENV, so configEnv
        // "Dev2" with "dev2" absent turns "order" into "dev2.order".
        String env = System.getenv("DAOKEENV");
        List<String> envList = Arrays.asList(Constants.ENV);
        if (StringUtils.isNotBlank(configEnv)) {
            if (!envList.contains(configEnv.toLowerCase())) {
                gsName = configEnv.toLowerCase() + "." + gsName;
            }
            return gsName;
        }
        if (StringUtils.isNotBlank(env)) {
            if (!envList.contains(env.toLowerCase())) {
                gsName = env.toLowerCase() + "." + gsName;
            }
        }
        return gsName;
    }

    /**
     * Uses the same three fields as equals, so equal services hash alike; platform, hosts and the
     * endpoint maps play no part.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gsName == null) ? 0 : gsName.hashCode());
        result = prime * result + ((sName == null) ? 0 : sName.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HttpService other = (HttpService) obj;
        if (gsName == null) {
            if (other.gsName != null)
                return false;
        } else if (!gsName.equals(other.gsName))
            return false;
        if (sName == null) {
            if (other.sName != null)
                return false;
        } else if (!sName.equals(other.sName))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    /**
     * Discovery runs only when endpoints has no entry keyed by gsName alone; an entry with that
     * key, empty or not, skips it. Discovery gets this service's own actions list, so found API
     * names land in it.
     */
    public void init() {
        if (endpoints.containsKey(gsName)) {
            Map<String, String[]> map = endpoints.get(gsName);
            if (!map.isEmpty()) {
                return;
            }
        } else {
            findingEndpoints(gsName, sName, version, actions);
        }
    }

    @Override
    public <T> T action(String action, Type type, Map<String, Object> urlParams) {
        // No body, no retries and the 6 second default timeout.
        return action(action, type, null, urlParams, 0, defaultTimeout, unit, serializer);
    }

    /**
     * The check is case-insensitive but the action comes back unchanged, so "GetUser" passes when
     * "getuser" is listed and is still sent as "GetUser" in the path and APIName header.
     */
    private String validCall(String action, Type type) {
        Objects.requireNonNull(action, "调用方法不能空");
        Objects.requireNonNull(type, "返回值类型不能为空");
        if (!actions.contains(action.toLowerCase())) { throw new IllegalStateException(
            gsName + ", " + sName + ", " + version + " 不包含action:'" + action + "'"); }
        return action;
    }

    @Override
    public <T> T action(String action, Type type, Object data, Map<String, Object> urlParams) {
        return action(action, type, data, urlParams, 0, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Map<String, Object> urlParams, int retry) {
        return action(action, type, null, urlParams, retry, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Object data, Map<String, Object> urlParams, int retry) {
        return action(action, type, data, urlParams, retry, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Map<String, Object> urlParams, long timeout, TimeUnit unit) {
        // Only the amount is replaced: timeout 0 with MILLISECONDS becomes a 6 millisecond read
        // timeout, since the given unit is kept.
        return action(action, type, null, urlParams, 0, timeout == 0 ? defaultTimeout : timeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Object obj, Map<String, Object> urlParams, long timeout,
                        TimeUnit unit) {
        return action(action, type, obj, urlParams, 0, timeout == 0 ? defaultTimeout : timeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Object data, Map<String, Object> urlParams, int retry, long timeout,
                        TimeUnit unit) {
        return action(action, type, data, urlParams, retry, timeout == 0 ? defaultTimeout : timeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Object data, Map<String, Object> urlParams, int retry,
                        Serializer serializer) {
        // Custom serializer with the 6 second default timeout.
        return action(action, type, data, urlParams, retry, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> T action(String action, Type type, Object data, Map<String, Object> urlParams, int retry, long timeout,
                        TimeUnit unit, Serializer serializer) {
        // Validation comes first, so an unknown action fails with IllegalStateException before any
        // lookup or network work.
        action = validCall(action, type);
        String ips[] = null;
        String key = gsName + "_" + sName;
        Map<String, String[]> map = endpoints.get(key);
        // With a map for this service but no nodes for the action, the call fails here; with no
        // map at all, ips stays null and goes to getIps unchanged.
        if (!Objects.isNull(map)) {
            ips = map.get(action.toLowerCase());
            if (Objects.isNull(ips) || ips.length == 0) { throw new IllegalStateException("控制中心地址配置有误"); }
        }

        ips = getIps(ips);
        // The thread's client is rebuilt before the first attempt, so all recursive retries of
        // this call share its timeout.
        newBuilderClient(timeout, unit);
        try {
            return httpRequest(action, type, data, urlParams, ips, retry, serializer, 0);
        } catch (Exception e) {
            // Every failure from httpRequest, including a DSFCallException, is logged and wrapped
            // in a new DSFCallException.
            logger.error("call error, gsName:{}, action:{}", gsName, action, e);
            throw new DSFCallException(e);
        }
    }

    /**
     * True once a TCP connection opens; PrintWriter hides write errors, so after connecting the
     * result is true. An unknown host or refused connection gives false, and the socket is closed
     * in finally.
     */
    public boolean isReachable(String host, int port) {
        try {
            InetAddress address = InetAddress.getByName(host);
            Socket socket = new Socket(address, port);
            try (PrintWriter printWriter = new PrintWriter(socket.getOutputStream())) {
                printWriter.println("test connect");
                return true;
            } catch (Exception e2) {
                return false;
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public <T> DSFFutureable<T> asyncAction(String action, Type type, Object data, Map<String, Object> urlParams,
                                            int retry, long timeout, TimeUnit unit, Serializer serializer) {
        // Same lookup as the synchronous action; the timeout is applied later inside
        // asyncHttpRequest.
        action = validCall(action, type);
        String ips[] = null;
        Map<String, String[]> map = endpoints.get(gsName + "_" + sName);
        if (!Objects.isNull(map)) {
            ips = map.get(action.toLowerCase());
            if (Objects.isNull(ips) || ips.length == 0) { throw new IllegalStateException(
                "can not find endpoints for gsName:" + gsName + ", version:" + version); }
        }

        ips = getIps(ips);
        try {
            return asyncHttpRequest(action, type, data, urlParams, ips, serializer, retry, timeout, unit);
        } catch (Exception e) {
            logger.error("async call error, gsName:{}, action:{}", gsName, action, e);
            throw new DSFCallException(e);
        }
    }

    @Override
    public <T> DSFFutureable<T> asyncGroupAction(String action, Type type, Object data, Map<String, Object> urlParams,
                                                 int retry, long timeout, TimeUnit unit, String group) {
        action = validCall(action, type);
        String ips[] = null;
        String key = null;
        // A blank group uses the action's own nodes; otherwise every API of the group shares the
        // nodes stored under gsName_group.
        if (StringUtils.isBlank(group)) {
            key = gsName + "_" + sName;
            Map<String, String[]> map = endpoints.get(key);

            if (!Objects.isNull(map)) {
                ips = map.get(action.toLowerCase());
            }
        } else {
            key = gsName + "_" + group;
            List<String> list = groupEndpoints.get(key);
            if (!Objects.isNull(list) && list.size() > 0) {
                ips = list.toArray(new String[0]);
            } else {
                throw new IllegalStateException("没有读取到group:" + group + "对应的终结点， 请检查分组配置.");
            }
        }
        // Also catches a blank group whose service has no map or no nodes for the action.
        if (Objects.isNull(ips) || ips.length == 0) { throw new IllegalStateException(
            "没有要可用的的终结点，请检查要调用的服务组是否在线"); }

        ips = getIps(ips);
        try {
            return asyncHttpRequest(action, type, data, urlParams, ips, serializer, retry, timeout, unit);
        } catch (Exception e) {
            logger.error("async call error, gsName:{}, action:{}", gsName, action, e);
            throw new DSFCallException(e);
        }
    }

    private String[] getIps(String[] ips) {
        List<Endpoint> list = NetUtils.getEndpoints(ips);
        List<Endpoint> excludeEndpoints = exclude_endpoints.get(gsName + "_" + version);
        if (!Objects.isNull(excludeEndpoints)) {
            // The first check uses raw sizes: 4 nodes and 1 excluded give 3, so filtering runs and
            // 3 nodes remain. 3 nodes and 2 excluded give 1, so all 3 stay. The filtered size is
            // checked again, as excluded entries may not be in the list.
            if (list.size() - excludeEndpoints.size() >= 2) {
                List<Endpoint> fList = list;
                for (Endpoint excludeEndpoint : excludeEndpoints) {
                    fList = fList.stream().filter(point -> !excludeEndpoint.equals(point))
                        .collect(Collectors.toList());
                }
                if (fList.size() >= 2) {
                    list = fList;
                }
            }
            ips = list.stream().map(point -> "http://" + point.getHost() + ":" + point.getPort())
                .collect(Collectors.toList()).toArray(new String[] {});
        }
        return ips;
    }

    @Override
    public <T> DSFFutureable<T> asyncAction(String action, Type type, Object data, Map<String, Object> urlParams) {
        return asyncAction(action, type, data, urlParams, 0, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> DSFFutureable<T> asyncAction(String action, Type type, Object data, Map<String, Object> urlParams,
                                            int retry) {
        return asyncAction(action, type, data, urlParams, retry, defaultTimeout, unit, serializer);
    }

    @Override
    public <T> DSFFutureable<T> asyncAction(String action, Type type, Object data, Map<String, Object> urlParams,
                                            int retry, Serializer serializer) {
        return asyncAction(action, type, data, urlParams, retry, defaultTimeout, unit, serializer);
    }

    /**
     * Media type of every request body, including the empty body sent when there is no data.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Static, so headers added through any instance go on requests of every instance.
     */
    private static Map<String, String> headerValues = new ConcurrentHashMap<>();

    /**
     * putIfAbsent keeps the first value for a name; the return is the value already present, or
     * null when this one was stored.
     */
    public String addHeader(String name, String value) {
        return headerValues.putIfAbsent(name, value);
    }

    /**
     * times is the retry budget and retried the count used so far; the first call passes 0.
     */
    private <T> T httpRequest(String action, Type type, Object data, Map<String, Object> urlParams, String[] ips,
                              int times, Serializer serializer, int retried) throws Exception {
        Endpoint endpoint = NetUtils.pick(index, ips);
        URL url = buildUrl(action, endpoint, urlParams);
        String json = null;
        if (!Objects.isNull(data)) {
            json = serializer.toJson(data);
        }
        Request request = null;
        // Null data or a blank JSON string still sends a POST, with an empty JSON body.
        if (StringUtils.isNotBlank(json)) {
            RequestBody body = RequestBody.create(JSON, json);
            request = new Request.Builder().url(url).post(body).build();
        } else {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, "")).build();
        }
        // These header names differ only in case from the async path; HTTP header names are
        // case-insensitive.
        request = request.newBuilder().addHeader("APIName", action).addHeader("cip", NetUtils.getLocalIp())
            .addHeader("plevel", "5").addHeader("cname", cname).build();
        // Global headers are appended after the fixed ones, so a global header with the same name
        // is sent twice.
        request = getRequest(request);

        Response response = null;
        try {
            response = client.get().newCall(request).execute();
        } catch (Exception e) {
            // A refused connection with two or more endpoints marks the endpoint excluded and
            // recurses with the other endpoints of ips and the same retried count. So connection
            // failures do not use up the retry budget, the next endpoint comes from NetUtils.pick
            // on the shared index, and the call fails once every endpoint has refused.
            if (e instanceof ConnectException) {
                if (ips.length >= 2) {
                    logger.info("当前节点:{} 连接不通， 重试下一个节点", endpoint);
                    putExcludepoints(endpoint);
                    return httpRequest(action, type, data, urlParams, otherIps(ips, endpoint), times, serializer, retried);
                } else {
                    throw new DSFCallException(
                        "服务调用失败， gsName:" + gsName + ", sName:" + sName + "version:" + version + ", action:" + action,
                        e);
                }
            }
            // Any other exception, such as a read timeout, is retried while retries remain, then
            // rethrown.
            if (retried >= times) { throw e; }
            return httpRequest(action, type, data, urlParams, ips, times, serializer, retried + 1);
        }
        if (Objects.isNull(response)) { throw new DSFCallException("response 响应为空, " + buildMessage(action)); }

        return getResult(action, type, data, urlParams, ips, times, serializer, retried, endpoint, response);
    }

    private <T> T getResult(String action, Type type, Object data, Map<String, Object> urlParams, String[] ips,
                            int times, Serializer serializer, int retried, Endpoint endpoint,
                            Response response) throws Exception {
        // The 307 branch and the default branch share the retried counter. In the default branch,
        // times=2 allows up to 3 requests in total (retried 0, 1 and 2) before the error body is
        // read and thrown. The 307 branch excludes the endpoint and increments retried without
        // comparing it to times; it tries the other endpoints of ips, and fails once none is left.
        int code = response.code();
        // The content type must match exactly: "application/json; charset=utf-8" falls to the else
        // branch, which parses JSON too, so only a bare "text/plain" returns the raw text.
        switch (code) {
            case 200:
                String contentType = response.header("content-type");
                if ("application/json".equals(contentType)) {
                    return serializer.serializer(resUtils.getResult(response), type);
                } else if ("text/plain".equals(contentType)) {
                    // Unchecked cast: the body string is returned whatever type was asked for.
                    return (T) resUtils.getResult(response);
                } else {
                    return serializer.serializer(resUtils.getResult(response), type);
                }

            case 307:
                if (ips.length >= 2) {
                    logger.error("code:{},当前节点重定向:{} 加入过滤， 重试下一节点", code, endpoint);
                    putExcludepoints(endpoint);
                    retried = retried + 1;
                    // The response is closed before recursing so its connection is released.
                    response.close();
                    return httpRequest(action, type, data, urlParams, otherIps(ips, endpoint), times, serializer, retried);
                } else {
                    response.body().close();
                    throw new DSFCallException("远程服务调用失败, response code：307, 没有可用节点进行重试，" + buildMessage(action));
                }
            default:
                if (retried < times) {
                    logger.info("要重试的次数：【{}】, 已经重试了: 【{}】次", times, retried);
                    ++retried;
                    response.close();
                    return httpRequest(action, type, data, urlParams, ips, times, serializer, retried);
                } else {
                    // Reading the error body consumes the response before the exception is thrown.
                    String errorMessage = resUtils.getResult(response);
                    logger.error("code :{}, message:{}", code, errorMessage);
                    throw new DSFCallException("远程服务调用失败, response code：" + response.code() + ", errorMsg: " + errorMessage + ","
                                               + buildMessage(action));
                }
        }
    }

    /**
     * Each non-blank global header is appended with addHeader, so existing headers are kept, not
     * replaced.
     */
    private Request getRequest(Request request) {
        Set<String> keys = headerValues.keySet();
        for (String key : keys) {
            String value = headerValues.get(key);
            if (StringUtils.isNotBlank(value)) {
                request = request.newBuilder().addHeader(key, value).build();
            }
        }
        return request;
    }

    /**
     * Adds the group, action and version to error messages.
     */
    private String buildMessage(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("要调用的服务组").append(":").append(gsName).append("，").append("要调用的action").append(":").append(name)
            .append("调用的版本号").append(":").append(version);
        return sb.toString();
    }

    /**
     * ips without the addresses of point, so a failover within one call does not pick it again.
     */
    private String[] otherIps(String[] ips, Endpoint point) {
        // Compares each address as an Endpoint via NetUtils.toEndpoint, so all forms of the same
        // host and port are removed.
        return Arrays.stream(ips).filter(ip -> !point.equals(NetUtils.toEndpoint(ip))).toArray(String[]::new);
    }

    /**
     * The list is created on the first exclusion for gsName_version. Adding has no duplicate
     * check, so a node excluded twice counts twice in the size test in getIps.
     */
    private void putExcludepoints(Endpoint point) {
        String key = gsName + "_" + version;
        List<Endpoint> list = exclude_endpoints.get(key);
        if (Objects.isNull(list)) {
            list = new CopyOnWriteArrayList<>();
            list.add(point);
            exclude_endpoints.put(key, list);
        } else {
            list.add(point);
        }
    }

    /**
     * 异步调用
     */
    private <T> DSFFutureable<T> asyncHttpRequest(String action, Type type, Object data, Map<String, Object> urlParams,
                                                  String[] ips, Serializer serializer, int retry, long timeout,
                                                  TimeUnit unit) throws Exception {
        // The node is chosen from the shared index, just as in the synchronous path.
        Endpoint point = NetUtils.pick(index, ips);
        URL url = buildUrl(action, point, urlParams);
        String json = null;
        if (!Objects.isNull(data)) {
            // A null serializer falls back to the default only when there is data to serialize.
            if (Objects.isNull(serializer)) {
                serializer = this.serializer;
            }
            json = serializer.toJson(data);
        }
        Request request = null;
        if (StringUtils.isNotBlank(json)) {
            RequestBody body = RequestBody.create(JSON, json);
            request = new Request.Builder().url(url).post(body).build();
        } else {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, "")).build();
        }

        request = request.newBuilder().addHeader("APIName", action).addHeader("CIP", NetUtils.getLocalIp())
            .addHeader("Plevel", "5").addHeader("CName", cname).build();

        request = getRequest(request);
        // The thread's client is rebuilt with this call's timeout before it is handed to the
        // callback and used to enqueue.
        newBuilderClient(timeout, unit);

        // One object is both the OkHttp callback and the returned future. It gets the thread's
        // client, a new counter starting at retry, the shared index, the node list and this
        // service.
        DSFFutureable<T> callable = new DSFFutureable<>(type, new AtomicInteger(retry), index, client.get(), urlParams,
            platform, gsName, sName, version, dotnetURI, action, ips, this);
        client.get().newCall(request).enqueue(callable);
        return callable;
    }

    private URL buildUrl(String action, Endpoint point, Map<String, Object> urlParams)
                                                                                       throws MalformedURLException,
                                                                                       UnsupportedEncodingException {
        // The scheme is fixed to http and the host and port come from the chosen node.
        HttpUrl httpUrl = new HttpUrl().schema("http://").host(point.getHost()).port(point.getPort());
        switch (platform) {
            case "JAVA":
                httpUrl.segmentPath("/" + sName + "/" + action);
                break;
            case "DOTNET":
                // Without a discovered URI, gsName "a.b" and sName "Svc" give the path "/a/b/Svc",
                // and the action is not in the path. With a URI, the path is just "/" plus that
                // URI.
                String uri = dotnetURI.get(gsName + "_" + sName);
                if (Objects.isNull(uri)) {
                    uri = gsName.replace(".", "/");
                    httpUrl.segmentPath("/" + uri + "/" + sName);
                } else {
                    httpUrl.segmentPath("/" + uri);
                }
                break;
        }
        // Each entry becomes one query parameter; a null map adds none.
        if (!Objects.isNull(urlParams)) {
            urlParams.forEach((key, value) -> httpUrl.addQueryParameter(key, value));
        }
        return httpUrl.build();
    }

    /**
     * 向控制中心发现服务并解析返回的终结点
     */
    public void findingEndpoints(String gsName, String sName, String version, List<String> actions) {
        /* 发现地址 */
        RouterRequests request = new RouterRequests();
        // One service group, one service and the protocol "Http" make up the request; the APIs are
        // the current actions.
        request.setIncompatible(isCompatible);
        RequestInfo info = new RequestInfo();
        request.getServiceGroups().add(info);
        request.getProtocols().add("Http");
        info.setName(gsName);
        info.setVersion(version);
        RequestServices service = new RequestServices();
        info.getServices().add(service);
        service.setName(sName);
        service.getApis().addAll(actions);
        // The body is the CRLF header block, a blank line, then the JSON request.
        String body = getHeader() + serializer.toJson(request);

        Map<String, String> map = null;
        // 使用配置地址做服务发现
        if (!Objects.isNull(hosts) && hosts.length > 0) {
            map = NetUtils.pickIp(hosts);
        } else {
            map = NetUtils.pickIp(ServerUtils.getHosts(registryhost));
        }

        // The control center address comes from the map NetUtils.pickIp returns; that map is
        // cleared on every failure path.
        String host = map.get("CONTROL_CENTER_IP");
        try {
            ZMQResponse response = utils.request(host, ZmqReqType.SERVICE_FIND, body);
            if (Objects.isNull(response)) {
                map.clear();
                throw new ServiceFindingException("控制中心无响应, 地址:" + host);
            }

            // A non-200 ZMQ code throws IllegalStateException; discovery-level failures throw
            // ServiceNotFoundException.
            if (response.getCode() == 200) {
                // 获取和解析返回报文
                FindingBeans.RouterResponse routerResponse = serializer.serializer(response.getLastFrame(),
                    FindingBeans.RouterResponse.class);
                FindingBeans.ServiceGroup[] groups = routerResponse.getServiceGroups();
                if (groups == null || groups.length <= 0) {
                    throw new ServiceNotFoundException(routerResponse.getMessage() + ", center host is :" + host);
                }
                // Only the first group is read, and platform is set from it before its first
                // result's code is checked.
                FindingBeans.ServiceGroup group = groups[0];
                if (group.getCode() == 200) {
                    platform = group.getPlatform();
                    // 404 and any other non-200 code throw the same ServiceNotFoundException with
                    // the center's message.
                    switch (group.getResult().get(0).getCode()) {
                        case 200:
                            findingResult(gsName, sName, version, actions, group, host);
                            break;
                        case 404:
                            throw new ServiceNotFoundException(
                                                               group.getResult().get(0).getMessage() + ", center host is :"
                                                                                          + host);
                        default:
                            throw new ServiceNotFoundException(
                                                               group.getResult().get(0).getMessage() + ", center host is :"
                                                                                          + host);
                    }
                } else {
                    throw new ServiceNotFoundException(group.getMessage() + ", center host is :" + host);
                }
            } else {
                map.clear();
                throw new IllegalStateException(response.getMessage() + ", center host is :" + host);
            }
        } catch (Exception e) {
            // The catch only logs, clears and rethrows. Precise rethrow keeps the thrown type, so
            // the method needs no throws clause.
            logger.error("finding service error, center host is {}", host, e);
            map.clear();
            throw e;
        }
    }

    /**
     * Checks only the first result: null, an empty list or a non-200 code throws
     * ServiceNotFoundException, and 200 goes on to getApis.
     */
    private void findingResult(String gsName, String sName, String version, List<String> actions,
                               FindingBeans.ServiceGroup group, String host) {
        List<FindingBeans.Result> list = group.getResult();
        if (list != null && list.size() > 0) {
            FindingBeans.Result result = list.get(0);
            if (Objects.isNull(result)) { throw new ServiceNotFoundException(
                "寻址失败, gsName: " + gsName + ", sName: " + sName + ", version: " + version + ", center host is :"
                                                                  + host); }
            switch (result.getCode()) {
                case 200:
                    getApis(gsName, sName, version, actions, group, result, host);
                    break;

                default:
                    throw new ServiceNotFoundException(result.getMessage() + ", center host is :" + host);
            }
        } else {
            throw new ServiceNotFoundException(
                "寻址失败, gsName: " + gsName + ", sName: " + sName + ", version: " + version + ", center host is :" + host);
        }
    }

    /**
     * For each API, builds its node list from the additional endpoints plus the group's endpoints
     * that start with "http", stores it in a fresh map, and rebuilds the tag groups in
     * groupEndpoints.
     */
    private void getApis(String gsName, String sName, String version, List<String> actions,
                         FindingBeans.ServiceGroup group, FindingBeans.Result result, String host) {
        List<FindingBeans.ApiService> services = result.getApis();
        String uri = result.getUri();
        // The URI is stored only the first time for gsName_sName; later discoveries don't replace
        // it.
        if (!Objects.isNull(uri)) {
            dotnetURI.putIfAbsent(gsName + "_" + sName, uri);
        }
        ConcurrentHashMap<String, String[]> versionMap = new ConcurrentHashMap<>();
        // initTags holds the group keys named so far in this response. A group list left from an
        // earlier discovery is emptied the first time its key appears, later APIs add their nodes
        // to the lists of earlier ones, and only groups that no API of the response names are
        // dropped.
        List<String> initTags = new ArrayList<>();
        services.forEach(apiservice -> {
            // Every API gets the same group endpoints from the first result.
            String[] endpoints = group.getResult().get(0).getEndpoints();
            List<String> httpList = new ArrayList<>();
            String api = apiservice.getName().toLowerCase();
            // Extends the caller's list, so later validCall checks accept the newly found APIs.
            if (!actions.contains(api)) {
                actions.add(api);
            }

            List<String> additionalNodes = apiservice.getAdditionalEndpoints();
            if (!Objects.isNull(additionalNodes)) {
                // Additional endpoints are added without the "http" prefix check applied to the
                // group endpoints below.
                httpList.addAll(additionalNodes);
            }

            if (!Objects.isNull(endpoints) && endpoints.length != 0) {
                for (String ip : endpoints) {
                    if (StringUtils.isNotBlank(ip)) {
                        if (ip.startsWith("http")) {
                            httpList.add(ip);
                        }
                    }
                }
            }

            // An API with no nodes gets no entry, so a later action call for it fails with
            // "控制中心地址配置有误".
            if (httpList.size() > 0) {
                versionMap.put(apiservice.getName().toLowerCase(), httpList.toArray(new String[0]));
            }

            List<String> tags = apiservice.getTags();
            String[] serviceTags = group.getResult().get(0).getTags();
            if (!Objects.isNull(tags) && !Objects.isNull(serviceTags)) {
                // The API's own tag list is extended in place with the service-level tags.
                tags.addAll(Arrays.asList(serviceTags));
            }

            if (!Objects.isNull(additionalNodes) && !Objects.isNull(endpoints)) {
                // Extended in place, so tag indexes past the API's own nodes pair with the group
                // endpoints.
                additionalNodes.addAll(Arrays.asList(endpoints));
            }

            /* 处理该服务组的分组数据 */
            if (!Objects.isNull(tags)) {
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    String key = gsName + "_" + tag;
                    /* 该分组对应的可用节点 */
                    List<String> tag_endpoints = groupEndpoints.get(key);
                    // A new list enters groupEndpoints only at the put below, so a new tag with no
                    // paired node is recorded in initTags but gets no map entry.
                    if (Objects.isNull(tag_endpoints)) {
                        tag_endpoints = new CopyOnWriteArrayList<>();
                        initTags.add(key);
                    } else {
                        /* 清理原始数据 */
                        if (!initTags.contains(key)) {
                            tag_endpoints.clear();
                            initTags.add(key);
                        }
                    }

                    // Tag i is paired with additionalNodes entry i, so the two lists are expected
                    // to line up by position. Both lists were extended above (serviceTags appended
                    // to tags, group endpoints appended to additionalNodes), so the pairing covers
                    // the extended lists. A tag with no entry at its position gets no endpoint.
                    if (Objects.isNull(additionalNodes) || i >= additionalNodes.size()) {
                        continue;
                    }
                    String e = additionalNodes.get(i);
                    // Duplicate nodes from several APIs are kept once per group.
                    if (!tag_endpoints.contains(e)) {
                        tag_endpoints.add(e);
                    }
                    groupEndpoints.put(key, tag_endpoints);
                }

                /* 如果该服务的分组少了，需要更新groupEndpoints这个map */
                groupEndpoints.keySet().forEach(groupKey -> {
                    if (!initTags.contains(groupKey)) {
                        groupEndpoints.remove(groupKey);
                    }
                });
            }
        });
        // Replaces the whole action map for gsName_sName, so actions missing from this response
        // lose their nodes.
        endpoints.put(gsName + "_" + sName, versionMap);
    }

    /**
     * Each header line has the form "Name:value\r\n", and a blank line closes the block. An
     * UnknownHostException stops discovery with IllegalStateException.
     */
    private String getHeader() {
        String header = null;
        try {
            StringBuilder sb = new StringBuilder();
            // 消息发送时间
            sb.append("RTime").append(":").append(DateUtils.getZoneTime()).append(CRLN_LINE);
            // 控制中心的Service服务id
            sb.append("SID").append(":").append(ZmqReqType.SERVICE_FIND.port).append(CRLN_LINE);
            // 控制中心的Service服务名
            sb.append("SName").append(":").append(ZmqReqType.SERVICE_FIND.sname).append(CRLN_LINE);
            // 客户端IP
            sb.append("CIP").append(":").append(NetUtils.getLocalIp()).append(CRLN_LINE);
            // 客户端HOST
            sb.append("CHost").append(":").append(InetAddress.getLocalHost().getHostName()).append(CRLN_LINE);
            // 客户端API客户端版本号
            sb.append("CVersion").append(":")
                .append(HeaderUtils.getP().getProperty("dsf.kernel.config.pversion", "2.0.0.0")).append(CRLN_LINE);
            // 客户端平台版本号
            if (Objects.isNull(pversion)) {
                // Version is looked up once; a null result is not cached and leads to
                // IllegalStateException, which the UnknownHostException catch does not handle.
                pversion = Version.getVersion();
            }
            if (Objects.isNull(pversion)) { throw new IllegalStateException("pversion不能为空"); }
            sb.append("PVersion").append(":").append(pversion).append(CRLN_LINE);
            // 客户端名称
            sb.append("CName").append(":").append(cname).append(CRLN_LINE);
            // plevel
            sb.append("PLevel").append(":").append(5).append(CRLN_LINE);
            // Content-Type
            sb.append("Content-Type").append(":").append("application/json; charset=UTF-8").append(CRLN_LINE);
            // The extra CRLF leaves a blank line that ends the header block before the JSON.
            sb.append(CRLN_LINE);
            header = sb.toString();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("本机host解析失败", e);
        }
        return header;
    }

    /**
     * Returns the live map keyed by gsName_sName, not a copy.
     */
    public Map<String, Map<String, String[]>> getEndpoints() {
        return this.endpoints;
    }

    /**
     * Request object for discovery; findingEndpoints serializes it with the JSON serializer after
     * the header block.
     */
    public static class RouterRequests {

        private boolean Incompatible = false;
        private List<RequestInfo> ServiceGroups = new ArrayList<>();
        private List<String> Protocols = new ArrayList<>();

        public List<RequestInfo> getServiceGroups() {
            return ServiceGroups;
        }

        public void setServiceGroups(List<RequestInfo> serviceGroups) {
            ServiceGroups = serviceGroups;
        }

        public List<String> getProtocols() {
            return Protocols;
        }

        public void setProtocols(List<String> protocols) {
            Protocols = protocols;
        }

        public boolean isIncompatible() {
            return Incompatible;
        }

        public void setIncompatible(boolean incompatible) {
            Incompatible = incompatible;
        }
    }

    /**
     * One service group entry of the discovery request: its name, version and requested services.
     */
    private static class RequestInfo {

        /* 版本号 */
        private String Version;

        /* 服务组名称 */
        private String Name;

        /* 服务(接口名) */
        private List<RequestServices> Services = new ArrayList<>();

        public String getVersion() {
            return Version;
        }

        public void setVersion(String version) {
            Version = version;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public List<RequestServices> getServices() {
            return Services;
        }

        public void setServices(List<RequestServices> services) {
            Services = services;
        }
    }

    /**
     * One service of the discovery request with the API names taken from actions.
     */
    private static class RequestServices {

        /* 服务名称 */
        private String Name;
        /* api接口 */
        private List<String> Apis = new ArrayList<>();

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public List<String> getApis() {
            return Apis;
        }

        public void setApis(List<String> apis) {
            Apis = apis;
        }
    }

    /**
     * The live list validCall checks, so adding to it lets more actions pass validation.
     */
    public List<String> getActions() {
        return actions;
    }

    @Override
    public <T> T groupAction(String action, Type type, Map<String, Object> urlParams, String group) {
        return groupAction(action, type, null, urlParams, 0, defaultTimeout, unit, serializer, group);
    }

    @Override
    public <T> T groupAction(String action, Type type, Map<String, Object> urlParams, long timeout, TimeUnit unit,
                             String group) {
        // The timeout passes through unchanged, so 0 reaches OkHttp as a read timeout of 0, which
        // OkHttp treats as no timeout, not as the 6 second default.
        return groupAction(action, type, null, urlParams, 0, timeout, unit, serializer, group);
    }

    @Override
    public <T> T groupAction(String action, Type type, Object data, Map<String, Object> urlParams, int retry,
                             long timeout, TimeUnit unit, String group) {
        return groupAction(action, type, data, urlParams, retry, timeout, unit, serializer, group);
    }

    @Override
    public <T> T groupAction(String action, Type type, Object data, Map<String, Object> urlParams, int retry,
                             long timeout, TimeUnit unit, Serializer serializer, String group) {
        // The synchronous form of asyncGroupAction: same node lookup and errors, then the same
        // retry path as action.
        action = validCall(action, type);
        String ips[] = null;
        String key = null;
        if (StringUtils.isBlank(group)) {
            key = gsName + "_" + sName;
            Map<String, String[]> map = endpoints.get(key);
            if (!Objects.isNull(map)) {
                ips = map.get(action.toLowerCase());
            }
        } else {
            key = gsName + "_" + group;
            List<String> list = groupEndpoints.get(key);
            if (!Objects.isNull(list) && list.size() > 0) {
                ips = list.toArray(new String[0]);
            } else {
                throw new IllegalStateException("没有读取到group:" + group + "对应的终结点， 请检查分组配置.");
            }
        }
        if (Objects.isNull(ips) || ips.length == 0) { throw new IllegalStateException(
            "没有要可用的的终结点，请检查要调用的服务组是否在线"); }

        ips = getIps(ips);
        // The thread's client is rebuilt before the first attempt, so recursive retries share this
        // timeout.
        newBuilderClient(timeout, unit);
        try {
            return httpRequest(action, type, data, urlParams, ips, retry, serializer, 0);
        } catch (Exception e) {
            logger.error("call error, gsName:{}, action:{}", gsName, action, e);
            throw new DSFCallException(e);
        }
    }
}
