package zalmerio.eye.issuetracking.util;

import java.io.Serializable;

/**
 * A file attached to an issue: the name it is attached under and the full path of the file.
 */
public class IssueTrackingAttachment implements Serializable {

	private static final long serialVersionUID = -8167393340961253092L;

	protected String name = null;
	protected String fullPath = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
}
