package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

/**
 * A variable of a monitor group: its id, key, value and description.
 */
public class GroupMonitorVariable {

	private String id;
	private String key;
	private String value;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
