/*
 * Assembles a LoginInfoRequest through chained setters. Its content comes from a raw value, a
 * stream, a servlet request or form parameters, and build finishes the object. When form
 * parameters are non-empty they take precedence over any raw content.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.callback.LoginInfoRequest;

public class LoginInfoRequestBuilder {

	private static Logger log = Logger.getLogger(LoginInfoRequestBuilder.class);

	/**
	 * Stays true when setLogin is never called.
	 */
	protected boolean login = true;
	protected Object loginContent = null;
	protected Map<String, List<String>> formParams = null;

	public static LoginInfoRequestBuilder builder() {
		return new LoginInfoRequestBuilder();
	}

	public LoginInfoRequestBuilder setLogin(boolean login) {
		this.login = login;
		return this;
	}

	public LoginInfoRequestBuilder setLoginContent(Object loginContent) {
		this.loginContent = loginContent;
		return this;
	}

	public LoginInfoRequestBuilder setLoginContent(InputStream in) throws Exception {
		// Reading line by line normalizes line endings and appends a newline after every line, so
		// "a=1\r\nb=2" becomes "a=1\nb=2\n". The reader uses the platform default charset, and
		// try-with-resources closes the stream afterwards.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {

			StringBuilder input = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				input.append(line).append("\n");
			}
			loginContent = input.toString();
		}
		return this;
	}

	public LoginInfoRequestBuilder updateWithRequest(HttpServletRequest request) throws Exception {

		int contentLength = request.getContentLength();
		// Only a positive declared length triggers a read. A length of 0, or -1 when the length is
		// unknown, sets the content to an empty string without touching the stream.
		if (contentLength > 0) {
			setLoginContent(request.getInputStream());
		} else {
			loginContent = "";
		}
		return this;
	}

	public LoginInfoRequestBuilder setFormParams(Map<String, List<String>> formParams) {
		this.formParams = formParams;
		return this;
	}

	public LoginInfoRequest build() {
		LoginInfoRequest result = new LoginInfoRequest();
		result.setLogin(login);

		// Keys are appended as given and values are URL-encoded, with pairs joined by "&". For
		// user=[a b] and x=[1, 2] the content is "user=a+b&x=1&x=2", in the map's iteration order.
		if (formParams != null && !formParams.isEmpty()) {

			StringBuilder input = new StringBuilder();
			for (Map.Entry<String, List<String>> entry : formParams.entrySet()) {
				String key = entry.getKey();
				for (String value : entry.getValue()) {
					if (input.length() > 0) {
						input.append("&");
					}
					String encodeValue = URLEncoder.encode(value, StandardCharsets.UTF_8);
					input.append(key).append("=").append(encodeValue);
				}
			}

			result.setLoginContent(input.toString());
		} else {
			result.setLoginContent(loginContent);
		}

		return result;
	}

}
