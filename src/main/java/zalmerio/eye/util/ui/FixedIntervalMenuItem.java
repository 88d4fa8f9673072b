package zalmerio.eye.util.ui;

/**
 * One item of the fixed intervals (time frame) menu: its id (such as "allData" or "live"), the
 * name shown and the value that the time frame is computed from.
 */
public class FixedIntervalMenuItem {

	protected String id;
	protected String name;
	protected String value;

	public FixedIntervalMenuItem(String id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "{id=" + id + ", name=" + name + ", value=" + value + "}";
	}
}
