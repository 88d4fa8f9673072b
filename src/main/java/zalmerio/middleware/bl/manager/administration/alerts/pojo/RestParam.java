package zalmerio.middleware.bl.manager.administration.alerts.pojo;

/**
 * A key/value pair of a REST alert: a request parameter or a header.
 */
public class RestParam {

	private String key;
	private String value;

	public RestParam() {
	}

	public RestParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
