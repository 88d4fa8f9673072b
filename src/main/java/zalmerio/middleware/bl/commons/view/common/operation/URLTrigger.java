package zalmerio.middleware.bl.commons.view.common.operation;

import java.util.Map;

/**
 * Tells the UI to call a URL when the element is used: the URL, the request body (may be null),
 * the HTTP method ("GET", "POST" ...) and an optional notification to raise after the call.
 */
public class URLTrigger implements Trigger {

	protected String url;
	protected Map<String, Object> body;
	protected String method;
	protected NotificationTrigger notification;

	public URLTrigger() {
	}

	public URLTrigger(String url, Map<String, Object> body, String method) {
		this.url = url;
		this.body = body;
		this.method = method;
	}

	public URLTrigger(String url, Map<String, Object> body, String method, NotificationTrigger notification) {
		this(url, body, method);
		this.notification = notification;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, Object> getBody() {
		return body;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public NotificationTrigger getNotification() {
		return notification;
	}

	public void setNotification(NotificationTrigger notification) {
		this.notification = notification;
	}
}
