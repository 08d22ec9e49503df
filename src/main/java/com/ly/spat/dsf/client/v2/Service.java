package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.serializer.Serializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The overloads differ only in which of body, retry, timeout, serializer and group they take. Each
 * one sends action with urlParams and decodes the reply into type. The sync forms return the
 * decoded value directly. The async forms return a DSFFutureable whose get() blocks until a result
 * arrives and wraps any failure in DSFCallException. The group forms always take the group name as
 * the last argument. The serializer forms let the caller replace JSON decoding.
 */
public interface Service {
    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
   public <T> T action(String action, Type type, Map<String, Object> urlParams);
    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param retry     重试次数
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
   public <T> T action(String action, Type type, Map<String, Object> urlParams, int retry);
    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
   public <T> T action(String action, Type type, Map<String, Object> urlParams,  long timeout, TimeUnit unit);
    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param type      serializer请求T类型
     * @param body      请求体
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
   public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams,  long timeout, TimeUnit unit);
    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param body      请求体
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams);

    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param retry     重试次数
     * @param body      请求体
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams, int retry, long timeout,
                        TimeUnit unit);

    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action    地址
     * @param retry     重试次数
     * @param body      请求体
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams, int retry);

    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action     地址
     * @param retry      重试次数
     * @param serializer 自定义json解析类;
     *                   有默认的serializer为JsonSerializer
     * @param body       请求体
     * @param type       serializer请求T类型
     * @param urlParams  请求地址参数
     * @param timeout    超时时间
     * @param unit       时间类型  例如分钟
     * @param <T>        接收数据类型
     * @return 接收数据类型
     */
    public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams, int retry, long timeout,
                        TimeUnit unit, Serializer serializer);

    /**
     *
     * 真正行为服务调用，既发请求，又解析请求
     * @param action     地址
     * @param body       请求体
     * @param type       serializer请求T类型
     * @param urlParams  请求地址参数
     * @param retry      重试次数
     * @param serializer 自定义json解析类;
     *                   有默认的serializer为JsonSerializer
     * @param <T>        接收数据类型
     * @return 接收数据类型
     */
    public <T> T action(String action, Type type, Object body, Map<String, Object> urlParams, int retry,
                        Serializer serializer);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址
     * @param urlParams 请求地址参数
     * @param type      serializer请求T类型
     * @param group     服务多组名称，必填
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T groupAction(String action, Type type, Map<String, Object> urlParams,
                              String group);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址,
     * @param type      serializer请求T类型
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param urlParams 请求地址参数
     * @param group     服务多组名称，必填
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T groupAction(String action, Type type, Map<String, Object> urlParams,
                              long timeout, TimeUnit unit, String group);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址
     * @param body      请求体,
     * @param type      serializer请求T类型
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param urlParams 请求地址参数
     * @param group     服务多组名称，必填
     * @param retry     重试次数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T groupAction(String action, Type type,Object body, Map<String, Object> urlParams, int retry,
                              long timeout, TimeUnit unit,  String group);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址,
     * @param body      请求体,
     * @param type      serializer请求T类型
     * @param timeout   超时时间
     * @param unit      时间类型  例如分钟
     * @param urlParams 请求地址参数
     * @param group     服务多组名称，必填
     * @param retry     重试次数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
    public <T> T groupAction(String action, Type type,Object body, Map<String, Object> urlParams, int retry,
                              long timeout, TimeUnit unit, Serializer serializer, String group);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址,
     * @param body      请求,
     * @param type      serializer请求T类型
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */

   public <T> DSFFutureable<T> asyncAction(String action, Type type, Object body, Map<String, Object> urlParams);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action    地址,
     * @param body      请求,
     * @param type      serializer请求T类型
     * @param retry     重试次数
     * @param urlParams 请求地址参数
     * @param <T>       接收数据类型
     * @return 接收数据类型
     */
  public <T> DSFFutureable<T> asyncAction(String action, Type type, Object body, Map<String, Object> urlParams, int retry);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action     地址,
     * @param body       请求,
     * @param type       接收数据类型
     * @param retry      重试次数
     * @param serializer 自定义json解析类;
     *                   有默认的serializer为JsonSerializer
     * @param urlParams  请求地址参数
     * @param <T>        接收数据类型
     * @return 接收数据类型
     */
 public <T> DSFFutureable<T> asyncAction(String action, Type type, Object body, Map<String, Object> urlParams, int retry,
                            Serializer serializer);

    /**
     * 真正行为服务调用，既发请求，又解析请求
     *
     * @param action     地址,
     * @param body       请求,
     * @param type       接收数据类型
     * @param retry      重试次数
     * @param timeout    超时时间
     * @param unit       时间类型  例如分钟
     * @param serializer 自定义json解析类;
     *                   有默认的serializer为JsonSerializer
     * @param urlParams  请求地址参数
     * @param <T>        接收数据类型
     * @return 接收数据类型
     */
 public <T> DSFFutureable<T> asyncAction(String action, Type type, Object body, Map<String, Object> urlParams, int retry,
                           long timeout, TimeUnit unit, Serializer serializer);

    /**
     * 根据多组名称、超时时间等调用服务
     *
     * @param action    地址,
     * @param param     请求
     * @param urlParams URL参数
     * @param timeout    请求超时时间
     * @param unit      时间类型  例如毫秒
     * @param type      返回值类型
     * @param retry     重试次数
     * @param group      多组名称
     * @return 请求结果
     */
    public <T> DSFFutureable<T> asyncGroupAction(String action, Type type,Object param, Map<String, Object> urlParams, int retry,
                                  long timeout, TimeUnit unit, String group);
}
