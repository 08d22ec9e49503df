/*
 * Turns one okhttp asynchronous call into a blocking result holder that can fail over to other
 * nodes. okhttp calls onResponse or onFailure, and either one builds a FutureTask through getTask
 * and runs it on the future's own executor. That task decodes the body according to the status
 * code, or resends the request synchronously to another endpoint from ips while retry budget
 * remains. get() waits on the latch, which the task releases in its finally block and which
 * failure paths release directly, then reads the task's value or exception. Nodes that fail or
 * redirect are recorded in the HttpService exclusion map shared by all futures with the same
 * gsName and version.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.client.handler.HttpUrl;
import com.ly.spat.dsf.client.utils.ResponseUtils;
import com.ly.spat.dsf.entity.Endpoint;
import com.ly.spat.dsf.exception.DSFCallException;
import com.ly.spat.dsf.utils.NetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步调用，代理所有的请求返回回来的结果
 *
 * @param <T> 结果接收对象
 */
public class DSFFutureable<T> extends AbstractFuture implements Callback {

    private static final Logger logger = LoggerFactory.getLogger(DSFFutureable.class);

    /**
     * Released once, either when the task's call() ends or directly by an onFailure path that
     * gives up before a task exists.
     */
    protected final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Each future owns a single-thread executor, so parsing and resends run on that thread rather
     * than on the okhttp callback thread. It is shut down once its one task is submitted, so its
     * thread ends with the task.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * Assigned by getTask on a callback thread and read by get(); it stays null if a failure path
     * releases the latch before any task is built.
     */
    private FutureTask<T> task;
    private final Type type;
    /**
     * Remaining resend budget supplied by the caller: retryRequest decrements it once per resend,
     * and onFailure or a first 307 may raise it to cover the node list.
     */
    private final AtomicInteger retry;
    /**
     * Passed unchanged to NetUtils.pick on each resend, together with ips, to choose the endpoint.
     */
    private final AtomicInteger index;
    private final OkHttpClient client;
    private final Map<String, Object> urlParams;
    private final String platform;
    private final String gsName;
    private final String sName;
    /**
     * Path overrides for DOTNET services, keyed gsName_sName and read by buildUrl.
     */
    private final Map<String, String> dotnetURI;
    private final String action;
    private final String[] ips;
    private final String version;
    private final HttpService httpService;
    private ResponseUtils resUtils = new ResponseUtils();
    /**
     * Set by the first 307 this future handles, so the budget reset in getResult happens at most
     * once.
     */
    private AtomicBoolean redirected = new AtomicBoolean(false);


    /**
     * @param type        异步回调结果接收对象类型
     * @param retry       重试次数
     * @param index       重试序号
     * @param client      请求客户端
     * @param urlParams   请求参数
     * @param platform    服务平台
     * @param gsName      服务多组名
     * @param sName       服务名
     * @param dotnetURI   .NET服务地址
     * @param action      请求方法
     * @param ips         地址列表
     * @param httpService 服务
     */
    public DSFFutureable(Type type, AtomicInteger retry, AtomicInteger index, OkHttpClient client,
                         Map<String, Object> urlParams, String platform, String gsName, String sName,
                         String version, Map<String, String> dotnetURI, String action, String[] ips, HttpService httpService) {
        this.urlParams = urlParams;
        this.client = client;
        this.index = index;
        this.retry = retry;
        this.type = type;
        this.platform = platform;
        this.gsName = gsName;
        this.sName = sName;
        this.dotnetURI = dotnetURI;
        this.action = action;
        this.ips = ips;
        this.version = version;
        this.httpService = httpService;
    }

    /**
     * 阻塞等待回调结果，
     * 超时 结果为null，抛出异常
     *
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public T get() throws InterruptedException, ExecutionException {
        try {
            // Waits with no time limit; once released, task.get() returns the decoded value or
            // throws ExecutionException carrying the task's failure.
            latch.await();
            return task.get();
        } catch (Exception e) {
            // A NullPointerException here means the latch was released with no task built, as when
            // onFailure gave up before getTask, and it is reported as a response timeout.
            if (e instanceof NullPointerException) {

                throw new DSFCallException("服务响应超时， gsName:" + gsName + ", sName:" + sName
                        + "version:" + version + ", action:" + action);
            } else {
                throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                        + "version:" + version + ", action:" + action, e);
            }

        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // On a connection failure the node is excluded and, if other addresses exist, the request
        // is resent from the task thread.
        if (e instanceof ConnectException) {
            try {
                Endpoint endpoint = new Endpoint(call.request().url().host(), call.request().url().port());
                logger.warn("当前节点:{} 连接异常，重试中", endpoint);
                //排除当前节点
                putExcludepoints(endpoint);
                // With one address or none there is no other node, so the wrapped failure goes to
                // the catch below, which releases the latch and rethrows on the okhttp thread.
                if (ips.length <= 1) {
                    throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                            + "version:" + version + ", action:" + action, e);
                }
                // A call made with no budget still gets one attempt per remaining node: with 4
                // addresses, retry becomes 3.
                if (retry.get() == 0) {
                    retry.set(ips.length - 1);
                }
                // A null response makes the task go straight to retryRequest.
                getTask(call, null);
                service.submit(task);
                // shutdown after submit lets the queued task run and then ends the executor's
                // thread.
                service.shutdown();
            } catch (Exception ex) {
                latch.countDown();
                throw ex;
            }
        } else {
            try {
                // Other IO errors are resent only while budget is left; otherwise the error is
                // rethrown, caught below, wrapped, and the latch is released in the finally block.
                if (retry.get() <= 0) {
                    throw e;
                }
                getTask(call, null);
                service.submit(task);
                service.shutdown();
            } catch (Exception e1) {
                try {
                    throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                            + "version:" + version + ", action:" + action, e);
                } finally {
                    latch.countDown();
                }
            }
        }
    }

    /**
     * Appends the endpoint to the HttpService exclusion list under gsName_version and creates a
     * CopyOnWriteArrayList on first use; the same endpoint may be added more than once.
     */
    private void putExcludepoints(Endpoint point) {
        String key = gsName + "_" + version;
        List<Endpoint> list = httpService.getExclude_endpoints().get(key);
        if (Objects.isNull(list)) {
            list = new CopyOnWriteArrayList<>();
            list.add(point);
            httpService.getExclude_endpoints().put(key, list);
        } else {
            list.add(point);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Decoding runs on this future's executor rather than on the okhttp thread, and get() sees
        // the result once the task releases the latch.
        getTask(call, response);
        service.submit(task);
        service.shutdown();
    }

    /**
     * Wraps the work in a new FutureTask stored in task; a null response means a resend is needed
     * instead of decoding.
     */
    private void getTask(Call call, Response response) {
        task = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    if (Objects.isNull(response)) {
                        if (retry.get() > 0) {
                            return retryRequest(action, urlParams, ips, call);
                        } else {
                            throw new DSFCallException("响应为空， 服务调用失败， gsName:" + gsName + ", sName:" + sName
                                    + "version:" + version + ", action:" + action + "message:");
                        }
                    }


                    return getResult(call, response);

                } finally {
                    // Runs on every exit of call(), whether it returns or throws, so get() never
                    // waits on the latch past the end of the task.
                    latch.countDown();
                }

            }

            /**
             * 选择下一个节点重发请求
             * @param action
             * @param urlParams
             * @param ips
             * @param call
             * @return
             */
            private T retryRequest(String action, Map<String, Object> urlParams, String[] ips, Call call) {
                logger.info("重试调用 action: {}, 剩余重试次数：{}, ip列表:{}", action, retry.get(), ips);
                // getAndDecrement tests the budget before spending it. With retry 2, the first
                // resend leaves 1; a failure recurses and leaves 0; a second failure then finds 0
                // and throws. So two resends are made.
                if (retry.getAndDecrement() > 0) {
                    Endpoint endpoint = NetUtils.pick(index, ips);
                    try {

                        URL url = buildUrl(action, endpoint, urlParams);
                        Request request = call.request().newBuilder().url(url).build();
                        Call retryCall = client.newCall(request);
                        // Executed synchronously on the executor thread; the response goes through
                        // getResult, which may itself resend.
                        Response response = retryCall.execute();
                        return getResult(retryCall, response);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        if (retry.get() == 0) {
                            throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                                    + "version:" + version + ", action:" + action + "message:", e1);
                        }
                        return retryRequest(action, urlParams, ips, call);
                    }
                } else {
                    throw new IllegalStateException("所有重试次数用完，请求仍未成功--" + " gsName:" + gsName + ", sName:" + sName
                            + "version:" + version + ", action:" + action);

                }
            }

            private T getResult(Call call, Response response) {
                // The status code picks the path: 200 decodes the body, 307 may trigger one
                // failover, and any other code resends while budget remains.
                int code = response.code();

                switch (code) {
                    case 200:
                        try {
                            String contentType = response.header("content-type");
                            // Only an exact "text/plain" returns the raw string. Anything else,
                            // e.g. "application/json; charset=utf-8", is decoded as JSON, and so
                            // is a reply without the header, as on the sync path.
                            if ("application/json".equals(contentType)) {
                                return serializer.serializer(resUtils.getResult(response), type);
                            } else if ("text/plain".equals(contentType)) {
                                return (T) resUtils.getResult(response);
                            } else {
                                return serializer.serializer(resUtils.getResult(response), type);
                            }
                        } catch (Exception e) {
                            // Read and decode failures are wrapped together with the service
                            // coordinates.
                            throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                                    + "version:" + version + ", action:" + action, e);
                        }
                    case 307:
                        // The redirect body is never read, so the response is closed before any
                        // resend.
                        response.close();
                        //307 Temporary Redirect 重定向
                        //判断重试次数是否为0并且ips是否大于0并且只执行一次
                        if (retry.get() == 0 && ips.length > 0 && !redirected.getAndSet(true)) {
                            // The budget covers every address, so a 3-entry list gives three
                            // resends through retryRequest.
                            retry.set(ips.length);
                            Endpoint endpoint = new Endpoint(call.request().url().host(), call.request().url().port());
                            //排除当前节点
                            putExcludepoints(endpoint);
                            return retryRequest(action, urlParams, ips, call);

                        }else {
                            throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                                    + "version:" + version + ", action:" + action +", code:"+ code);
                        }

                    default:
                        // The error body is read once, for both the log line and the failure
                        // message.
                        String message = resUtils.getResult(response);

                        logger.error("gsName:{}, sName:{}, action:{}, version:{}, 服务调用失败-code:{}, messag:{}", gsName, sName, action, version, response.code(), message);
                        if (retry.get() > 0) {
                            return retryRequest(action, urlParams, ips, call);
                        } else {
                            throw new DSFCallException("服务调用失败， gsName:" + gsName + ", sName:" + sName
                                    + "version:" + version + ", action:" + action + "message:" + message);
                        }
                }

            }

            private URL buildUrl(String action, Endpoint point, Map<String, Object> urlParams)
                    throws MalformedURLException, UnsupportedEncodingException {
                // Plain http to the host and port of the picked endpoint.
                HttpUrl httpUrl = new HttpUrl().schema("http://").host(point.getHost()).port(point.getPort());
                switch (platform) {
                    case "JAVA":
                        // JAVA services use the path /sName/action.
                        httpUrl.segmentPath("/" + sName + "/" + action);
                        break;
                    case "DOTNET":
                        // DOTNET ignores action: it uses the path configured for gsName_sName, or
                        // else gsName with dots turned into slashes plus sName, so gsName a.b and
                        // sName S give /a/b/S. Any other platform value adds no path.
                        String uri = dotnetURI.get(gsName + "_" + sName);
                        if (Objects.isNull(uri)) {
                            uri = gsName.replace(".", "/");
                            httpUrl.segmentPath("/" + uri + "/" + sName);
                        } else {
                            httpUrl.segmentPath("/" + uri);
                        }
                        break;
                }
                // Each map entry becomes one query parameter; a null map adds none.
                if (!Objects.isNull(urlParams)) {
                    urlParams.forEach((key, value) -> {
                        httpUrl.addQueryParameter(key, value);
                    });
                }

                return httpUrl.build();
            }

        });
    }
}
