package zalmerio.eye.plugin.services.http;

import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends the HTTP messages of plug-ins with java.net.HttpURLConnection.
 */
public class PluginHttpServiceUrlConnectionImpl implements ZalmeRioHttpService {
	protected static final Logger log = Logger.getLogger(PluginHttpServiceUrlConnectionImpl.class);

	protected int responseCode = -1;
	protected String response = null;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception {
		CallType callType = messageProperties.getCallType() == null ? CallType.GET : messageProperties.getCallType();
		String url = buildUrl(messageProperties.getBaseUrl(), messageProperties.getParams());
		if (log.isDebugEnabled()) {
			log.debug("Sending " + callType + " to " + url);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try {
			connection.setRequestMethod(callType.name());
			if (messageProperties.getHeaderProperties() != null) {
				for (Map.Entry<String, String> header : messageProperties.getHeaderProperties().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			String body = getBodyText(messageProperties.getMessageBody());
			if (body != null && (callType == CallType.POST || callType == CallType.PUT)) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			}
			responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response = readText(in);

			ZalmeRioHttpResponse result = new ZalmeRioHttpResponse(responseCode, response);
			Map<String, List<String>> headerFields = new LinkedHashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				// the status line stands under a null key
				if (field.getKey() != null) {
					headerFields.put(field.getKey(), field.getValue());
				}
			}
			result.setResponseHeaderFields(headerFields);
			return result;
		} finally {
			connection.disconnect();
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

	/**
	 * The base url with the parameters added as an encoded query string.
	 */
	public static String buildUrl(String baseUrl, Map<String, String> params) throws Exception {
		if (params == null || params.isEmpty()) {
			return baseUrl;
		}
		StringBuilder url = new StringBuilder(baseUrl);
		char separator = baseUrl.indexOf('?') == -1 ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(separator);
			url.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			url.append('=');
			url.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
			separator = '&';
		}
		return url.toString();
	}

	/**
	 * The text of a message body: a JSON value prints itself, text stays as it is.
	 */
	public static String getBodyText(Object messageBody) {
		return messageBody == null ? null : messageBody.toString();
	}

	protected static String readText(InputStream in) throws Exception {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
