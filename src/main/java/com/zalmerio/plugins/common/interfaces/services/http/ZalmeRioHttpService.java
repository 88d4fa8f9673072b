package com.zalmerio.plugins.common.interfaces.services.http;

/**
 * Sends HTTP requests for plug-ins; the code and text of the last response can be read after.
 */
public interface ZalmeRioHttpService {

	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception;

	public int getResponseCode();

	public String getResponse();
}
