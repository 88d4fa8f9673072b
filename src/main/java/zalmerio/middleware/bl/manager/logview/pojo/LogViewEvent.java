package zalmerio.middleware.bl.manager.logview.pojo;

/**
 * One row of the log view: the record's id, its column values and whether it is unparsed.
 */
public class LogViewEvent {

	protected String id;
	protected Object[] data;
	protected boolean unparsed = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object[] getData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}

	public boolean isUnparsed() {
		return unparsed;
	}

	public void setUnparsed(boolean unparsed) {
		this.unparsed = unparsed;
	}
}
