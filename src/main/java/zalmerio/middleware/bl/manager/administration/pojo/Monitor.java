package zalmerio.middleware.bl.manager.administration.pojo;

import java.util.Date;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * Row model of a monitor in the administration monitors table: the verifier type, its source (log
 * id or search query), the time of its last execution (null when it never ran), the ids of its
 * sub-monitors for a monitor group and the id of the group it belongs to.
 */
public class Monitor extends PlainModel {

	private static final long serialVersionUID = -5817346029217830143L;

	private String type;
	private String source;
	private Date lastExecution;
	private String[] subMonitors;
	private String parentId;

	public Monitor() {
	}

	public Monitor(String id, String name, String description, String type, Date lastExecution) {
		this(id, name, description, type, null, lastExecution);
	}

	public Monitor(String id, String name, String description, String type, String source, Date lastExecution) {
		super(id, name, description);
		this.type = type;
		this.source = source;
		this.lastExecution = lastExecution;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Date getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(Date lastExecution) {
		this.lastExecution = lastExecution;
	}

	/**
	 * A monitor has children when at least one sub-monitor id is set.
	 */
	public boolean isHasChildren() {
		return subMonitors != null && subMonitors.length > 0;
	}

	public String[] getSubMonitors() {
		return subMonitors;
	}

	public void setSubMonitors(String[] subMonitors) {
		this.subMonitors = subMonitors;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
