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
import org.json.simple.JSONAware;

/**
 * Sends a plug-in's HTTP request through java.net.HttpURLConnection: the query parameters are
 * added to the base url, the headers set, and a body (JSON value or text) written for methods
 * other than GET. The code and content of the last response are kept.
 */
public class PluginHttpServiceUrlConnectionImpl implements ZalmeRioHttpService {

	private static final Logger log = Logger.getLogger(PluginHttpServiceUrlConnectionImpl.class);

	private int responseCode = -1;
	private String response;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception {
		URL url = new URL(createUrl(messageProperties.getBaseUrl(), messageProperties.getParams()));
		CallType callType = messageProperties.getCallType() == null ? CallType.GET : messageProperties.getCallType();

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod(callType.name());
			Map<String, String> headers = messageProperties.getHeaderProperties();
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					con.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			Object body = messageProperties.getMessageBody();
			if (body != null && callType != CallType.GET) {
				String bodyStr = (body instanceof JSONAware) ? ((JSONAware) body).toJSONString() : body.toString();
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(bodyStr.getBytes(StandardCharsets.UTF_8));
				}
			}

			responseCode = con.getResponseCode();
			InputStream in = responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
			response = readContent(in);

			ZalmeRioHttpResponse result = new ZalmeRioHttpResponse(responseCode, response);
			Map<String, List<String>> headerFields = new LinkedHashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> field : con.getHeaderFields().entrySet()) {
				// The status line comes under a null key.
				if (field.getKey() != null) {
					headerFields.put(field.getKey(), field.getValue());
				}
			}
			result.setResponseHeaderFields(headerFields);
			return result;
		} catch (Exception e) {
			log.error("Failed to send plugin http message to " + messageProperties.getBaseUrl(), e);
			throw e;
		} finally {
			con.disconnect();
		}
	}

	protected String createUrl(String baseUrl, Map<String, String> params) throws Exception {
		if (params == null || params.isEmpty()) {
			return baseUrl;
		}
		StringBuilder bldr = new StringBuilder(baseUrl);
		char separator = baseUrl.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			bldr.append(separator);
			bldr.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			bldr.append('=');
			bldr.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
			separator = '&';
		}
		return bldr.toString();
	}

	protected String readContent(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = input.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString(StandardCharsets.UTF_8.name());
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
