package zalmerio.eye.admin.builders.virtual;

import java.util.HashMap;

/**
 * Settings of an audit data transformer: the log types of the audited log and the map from field
 * type to the index of the column that holds it.
 */
public class AuditDataRequest {

	protected HashMap<String, Integer> map = null;

	protected String logTypes = null;

	public AuditDataRequest() {
	}

	public HashMap<String, Integer> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Integer> map) {
		this.map = map;
	}

	public String getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(String logTypes) {
		this.logTypes = logTypes;
	}
}
