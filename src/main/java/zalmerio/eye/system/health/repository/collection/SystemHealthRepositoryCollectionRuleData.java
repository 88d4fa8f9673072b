package zalmerio.eye.system.health.repository.collection;

import java.io.Serializable;

/**
 * Result of one collection rule that failed for a log or a group: the rule type, the severity it
 * raised and the message describing the failure.
 */
public class SystemHealthRepositoryCollectionRuleData implements Serializable {

	private static final long serialVersionUID = 6417052289305781246L;

	protected int type = -1;
	protected int severity = -1;
	protected String message = null;

	public SystemHealthRepositoryCollectionRuleData() {
		super();
	}

	public SystemHealthRepositoryCollectionRuleData(int type, int severity, String message) {
		super();
		this.type = type;
		this.severity = severity;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
