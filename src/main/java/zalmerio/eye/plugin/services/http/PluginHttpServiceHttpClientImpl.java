package zalmerio.eye.plugin.services.http;

import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Sends the HTTP messages of plug-ins with Apache HttpClient.
 */
public class PluginHttpServiceHttpClientImpl implements ZalmeRioHttpService {
	protected static final Logger log = Logger.getLogger(PluginHttpServiceHttpClientImpl.class);

	protected int responseCode = -1;
	protected String response = null;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception {
		CallType callType = messageProperties.getCallType() == null ? CallType.GET : messageProperties.getCallType();
		String url = PluginHttpServiceUrlConnectionImpl.buildUrl(messageProperties.getBaseUrl(), messageProperties.getParams());
		if (log.isDebugEnabled()) {
			log.debug("Sending " + callType + " to " + url);
		}
		HttpRequestBase request;
		switch (callType) {
			case POST:
				request = new HttpPost(url);
				break;
			case PUT:
				request = new HttpPut(url);
				break;
			case DELETE:
				request = new HttpDelete(url);
				break;
			case GET:
			default:
				request = new HttpGet(url);
				break;
		}
		if (messageProperties.getHeaderProperties() != null) {
			for (Map.Entry<String, String> header : messageProperties.getHeaderProperties().entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		String body = PluginHttpServiceUrlConnectionImpl.getBodyText(messageProperties.getMessageBody());
		if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase)request).setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}

		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse httpResponse = client.execute(request);
			try {
				responseCode = httpResponse.getStatusLine().getStatusCode();
				HttpEntity entity = httpResponse.getEntity();
				response = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);

				ZalmeRioHttpResponse result = new ZalmeRioHttpResponse(responseCode, response);
				Map<String, List<String>> headerFields = new LinkedHashMap<String, List<String>>();
				for (Header header : httpResponse.getAllHeaders()) {
					List<String> values = headerFields.get(header.getName());
					if (values == null) {
						values = new ArrayList<String>();
						headerFields.put(header.getName(), values);
					}
					values.add(header.getValue());
				}
				result.setResponseHeaderFields(headerFields);
				return result;
			} finally {
				httpResponse.close();
			}
		} finally {
			client.close();
		}
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getResponse() {
		return response;
	}
}
