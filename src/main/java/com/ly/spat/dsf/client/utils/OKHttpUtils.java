/*
 * Wraps one OkHttpClient per instance, with connect, write and read timeouts in seconds, and sends
 * requests that must answer HTTP 200. The HttpUrl overload builds the URL, chooses GET or JSON
 * POST from the body, and adds caller headers before sending. The Request overload sends the
 * request unchanged.
 */
package com.ly.spat.dsf.client.utils;

import com.ly.spat.dsf.client.handler.HttpUrl;
import com.ly.spat.dsf.exception.DSFCallException;
import com.ly.spat.dsf.utils.NetUtils;
import com.ly.spat.dsf.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OKHttpUtils {

	private OkHttpClient client = new OkHttpClient();

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private int connectTimeout = 3;

	private int requestTimeout = 6;

	private int readTimeout = 6;

	public OKHttpUtils(){
		this(0);
	}

	public OKHttpUtils(int readTimeout){
		// Zero keeps the 6-second default, so new OKHttpUtils() reads for 6 s and new
		// OKHttpUtils(10) for 10 s. The rebuilt client replaces the one made by the field
		// initializer.
		this.readTimeout = readTimeout == 0 ? this.readTimeout : readTimeout;
		client = client.newBuilder()
				.connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.writeTimeout(requestTimeout, TimeUnit.SECONDS)
				.readTimeout(this.readTimeout, TimeUnit.SECONDS).build();
	}

	public Response execute(HttpUrl httpUrl, String body) throws MalformedURLException, UnsupportedEncodingException, IOException{
		URL url = httpUrl.build();
		Request request;
		// A null, empty or blank body sends a GET with no body; anything else is POSTed as UTF-8
		// JSON.
		if (StringUtils.isBlank(body)) {
			request = new Request.Builder().url(url).build();
		} else {
			RequestBody requestBody = RequestBody.create(JSON, body);
			request = new Request.Builder().url(url).post(requestBody).build();
		}
		// The cname header takes DAOKEAPPUK from the environment, or dsf.kernel when that is unset
		// or blank.
		String cName = System.getenv("DAOKEAPPUK");
		if(StringUtils.isBlank(cName)) {
			cName = "dsf.kernel";
		}
		request = request.newBuilder()
				.addHeader("cip", NetUtils.getLocalIp())
				.addHeader("plevel", "5")
				.addHeader("cname", cName)
				.build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
		}catch (Exception e) {
			// Only a ConnectException is turned into a DSFCallException naming the host and port;
			// other failures are rethrown unchanged.
			if(e instanceof ConnectException) {
				throw new DSFCallException("连接 '" + url.getHost() + ":" + url.getPort() + "' 失败，请检查服务是否启动.");
			}else{
				throw e;
			}
		}
		Objects.requireNonNull(response, "response为空, request is :" + request);
		// Any code other than 200 throws, including other 2xx codes. The error body is read into
		// the exception message.
		if (response.code() != 200) {
			throw new IllegalStateException("请求失败，响应码：" + response.code() + ", uri:" + request.url().toString() + " 错误信息:" + response.body().string());
		}
		return response;
	}

	public Response execute(Request request) throws MalformedURLException, UnsupportedEncodingException, IOException{
		Response response = client.newCall(request).execute();
		Objects.requireNonNull(response, "response为空, request is :" + request);
		if (response.code() != 200) {
			throw new IllegalStateException("请求失败，响应码：" + response.code() + ", uri:" + request.url().toString() + " 错误信息:" + response.body().string());
		}
		return response;
	}
}
