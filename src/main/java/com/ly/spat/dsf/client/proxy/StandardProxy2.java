/*
 * Turns calls on a service interface into service calls resolved through a registry. Each call
 * looks up an HttpService through a DSFProxy by registry name, service name and version, and
 * rebuilds its client with the stored timeout. It then hands HttpService.action the action name,
 * the generic return type, the RequestBody argument and the RequestParam arguments as a map. The
 * retry count, timeout and serializer are passed along with them.
 */
package com.ly.spat.dsf.client.proxy;

import com.ly.spat.dsf.annoation.DSFAction;
import com.ly.spat.dsf.annoation.RequestBody;
import com.ly.spat.dsf.annoation.RequestParam;
import com.ly.spat.dsf.client.v2.DSFProxy;
import com.ly.spat.dsf.client.v2.HttpService;
import com.ly.spat.dsf.exception.DSFException;
import com.ly.spat.dsf.serializer.JsonSerializer;
import com.ly.spat.dsf.serializer.Serializer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardProxy2 implements InvocationHandler {

	private static final Logger logger = LoggerFactory.getLogger(StandardProxy2.class);

	private String gsName;

	private String sname;

	private String version;

	private DSFProxy dsfProxy;

	private int retry;
	
	private TimeUnit unit;
	
	/**
	 * The int from the constructors is widened and stored here. The three shorter constructors
	 * leave timeout 0, unit null and retry 0.
	 */
	private long timeout;
	
	/**
	 * JSON by default; only the nine-argument constructor replaces it.
	 */
	private Serializer serializer = new JsonSerializer();
	
	
	public StandardProxy2(Class<?> clazz){

    }

	public StandardProxy2(Class<?> clazz, String gsName, String sname, String version){
		this.gsName = gsName;
		this.sname = sname;
		this.version = version;
	}
	
	public StandardProxy2(Class<?> clazz, String gsName, String sname, String version, DSFProxy dsfProxy){
		this.gsName = gsName;
		this.sname = sname;
		this.version = version;
		this.dsfProxy = dsfProxy;
	}
	
	public StandardProxy2(Class<?> clazz,String gsName, String sname, String version, int timeout, TimeUnit unit,int retry, DSFProxy dsfProxy){
		this.gsName = gsName;
		this.sname = sname;
		this.version = version;
		this.dsfProxy = dsfProxy;
		this.timeout = timeout;
		this.retry = retry;
		this.unit = unit;
	}


	public StandardProxy2(Class<?> clazz,String gsName, String sname, String version, int timeout, TimeUnit unit,int retry, DSFProxy dsfProxy,Serializer serializer){
		this.gsName = gsName;
		this.sname = sname;
		this.version = version;
		this.dsfProxy = dsfProxy;
		this.timeout = timeout;
		this.retry = retry;
		this.unit = unit;
		this.serializer = serializer;
	}

	
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		// equals, hashCode and toString of the proxy itself are answered here, not sent as actions.
		if (method.getDeclaringClass() == Object.class) {
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
		}
		logger.debug("client call gsName:{}, sname:{}, version:{}, action:{}", gsName, sname, version, method.getName());
		// The DSFProxy is created on first use and kept in the field, so later calls on this
		// handler reuse the same one.
		if(Objects.isNull(dsfProxy)) {
			dsfProxy = DSFProxy.newInstance();
		}
		HttpService service = dsfProxy.getService(gsName, sname, version);
		// This runs on every invocation, before the action, so the service client always uses this
		// handler's timeout and unit.
		service.newBuilderClient(timeout,unit);
		
		// Unlike StandardProxy, the parameters are walked even when args is null; a method with no
		// parameters has an empty array, so args is never indexed.
		Parameter[] parameters = method.getParameters();
		int index = 0;
		Map<String , Object> urlParams = new HashMap<>();
		Object body = null;	
		for(Parameter parameter : parameters){
			RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
			RequestBody requestBody = parameter.getAnnotation(RequestBody.class);
			if(requestParam != null){
				// As in StandardProxy, a null @RequestParam argument is sent as an empty query value.
				if(args[index] != null && args[index].getClass().isArray()){
					throw new DSFException("参数是数组，只能用@RequestBody接收.");
				}
				urlParams.put(requestParam.value(), args[index]);
			}
			// The argument is passed as is, and the given serializer encodes it later. If several
			// parameters carry RequestBody, the last one is used.
			if(requestBody != null) {
				body = args[index];
			}
			index++;
		}
		DSFAction action = method.getAnnotation(DSFAction.class);
		if(!Objects.isNull(action)) {
			// The generic return type is passed, so a List<Item> reply is decoded into Items.
			return service.action(action.value(), method.getGenericReturnType(), body, urlParams, retry,timeout,unit,serializer);
		}
		// Without DSFAction, the Java method name is used as the action; for example, a method
		// getUser() calls action getUser.
		return service.action(method.getName(), method.getGenericReturnType(), body, urlParams, retry,timeout,unit,serializer);
	}
}
