/*
 * Reads a response body as a string, wraps any read failure in DSFCallException, and closes the
 * body even when reading fails.
 */
package com.ly.spat.dsf.client.utils;

import com.ly.spat.dsf.exception.DSFCallException;

import java.util.Objects;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseUtils {

	public String getResult(Response response) {
		ResponseBody body = response.body();
		try {
			return body.string();
		} catch (Exception e) {
			throw new DSFCallException(e);
		} finally {
			if (!Objects.isNull(body)) {
				body.close();
			}
		}
	}
}
