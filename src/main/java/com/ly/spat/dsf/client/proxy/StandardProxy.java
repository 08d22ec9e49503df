/*
 * Turns calls on a service interface into HTTP requests to a fixed host and port. The interface's
 * DSFService value and each method's DSFAction value form the path /service/action. RequestParam
 * arguments become query parameters, and a single RequestBody argument is sent as JSON, which
 * makes the request a POST instead of a GET. The reply body is read as text and decoded into the
 * method's return type.
 */
package com.ly.spat.dsf.client.proxy;

import com.ly.spat.dsf.annoation.DSFAction;
import com.ly.spat.dsf.annoation.DSFService;
import com.ly.spat.dsf.annoation.RequestBody;
import com.ly.spat.dsf.annoation.RequestParam;
import com.ly.spat.dsf.client.handler.HttpUrl;
import com.ly.spat.dsf.client.utils.OKHttpUtils;
import com.ly.spat.dsf.client.utils.ResponseUtils;
import com.ly.spat.dsf.context.RequestContext;
import com.ly.spat.dsf.exception.DSFException;
import com.ly.spat.dsf.serializer.JsonSerializer;
import com.ly.spat.dsf.serializer.Serializer;
import com.ly.spat.dsf.utils.GsonUtils;
import com.ly.spat.dsf.utils.StopWatch;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardProxy implements InvocationHandler {

	private static final Logger logger = LoggerFactory.getLogger(StandardProxy.class);
	
	private Class<?> clazz;

	private ResponseUtils resUtils = new ResponseUtils();

	private final Serializer serializer = new JsonSerializer();

	private final OKHttpUtils okUtils = new OKHttpUtils();

	private String ip;
	private int port;
	private String gsName;
	private String version;
	private String serviceName;
	private int TIMEOUT;
	
	public StandardProxy(Class<?> clazz){
		this.clazz = clazz;
	}
	
	public StandardProxy(Class<?> clazz, String ip, int port){
		this.clazz = clazz;
		this.ip = ip;
		this.port = port;
	}
	
	public StandardProxy(Class<?> clazz, String gsName, String version){
		this.clazz = clazz;
		this.gsName = gsName;
		this.version = version;
	}
	

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString of the proxy itself are answered here, not sent as actions.
		if (method.getDeclaringClass() == Object.class) {
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
		}
		StopWatch watch = new StopWatch();
		// 下面是没有注册中心代码
		String serviceName = clazz.getAnnotation(DSFService.class).value();
		init(method, serviceName);
		DSFAction methodContract = method.getAnnotation(DSFAction.class);
		if (methodContract == null) {
			throw new DSFException("missing action name.");
		}
		String path = methodContract.value();
		watch.start();
		HttpUrl httpUrl = new HttpUrl().schema("http://").host(ip).port(port).segmentPath("/" + serviceName + "/" + path);
		String body = "";
		// args is null for a method with no parameters, so no query or body is built and the
		// request goes out as a GET.
		if (args != null) {
			Parameter[] parameters = method.getParameters();
			AtomicBoolean isSingleBody = new AtomicBoolean(false);
			int index = 0;
			for (Parameter parameter : parameters) {
				RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
				RequestBody requestBody = parameter.getAnnotation(RequestBody.class);
				if (requestParam != null) {
					// Arrays cannot be query values, but a null argument is still added and
					// becomes an empty value in the URL.
					if (args[index] != null && args[index].getClass().isArray()) {
						throw new DSFException("参数是数组，只能用@RequestBody接收.");
					}
					httpUrl.addQueryParameter(requestParam.value(), args[index]);
				}
				if (requestBody != null) {
					// getAndSet returns the previous flag, so the first RequestBody passes and any
					// second one throws.
					if (isSingleBody.getAndSet(true)) {
						throw new IllegalStateException("@RequestBody 参数只能有一个");
					}
					// If the JSON comes out blank, OKHttpUtils still sends a GET, since it picks
					// the method from the body text.
					body = serializer.toJson(args[index]);
				}
				index++;
			}
		}
		Response response = okUtils.execute(httpUrl, body);
		// ResponseUtils reads and closes the body, and the text is decoded into the type GsonUtils
		// derives from the method.
		return serializer.serializer(resUtils.getResult(response), GsonUtils.getType(method));
	}

	private RequestContext init(Method method, String sname){

		RequestContext ctx = new RequestContext();
		return ctx;
	}

}
