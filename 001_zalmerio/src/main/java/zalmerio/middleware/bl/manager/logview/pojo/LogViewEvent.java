package zalmerio.middleware.bl.manager.logview.pojo;

/**
 * One row of the log view: the record's id, its cell values in column order, and whether the
 * record is unparsed.
 */
public class LogViewEvent {

	protected String id;
	protected Object[] data;
	protected boolean unparsed;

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
